/*
 * Stand-in for Google+'s Person (play-services-plus), which is not served from Maven Central.
 * Written for this project: the profile fields GoogleProfilePreference reads.
 */
package com.google.android.gms.plus.model.people;

public interface Person {
    Image getImage();

    String getDisplayName();

    interface Image {
        String getUrl();
    }
}
