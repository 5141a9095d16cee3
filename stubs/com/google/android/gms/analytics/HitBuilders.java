/*
 * Stand-in for Google Analytics' HitBuilders (play-services-analytics), which is not served from
 * Maven Central. Written for this project: a hit is a map of measurement-protocol parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static final class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder set(String key, String value) {
            hit.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static final class ScreenViewBuilder {
        /**
         * Sets no fields here; Google Analytics' ScreenViewBuilder also offers set for custom
         * parameters.
         */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
