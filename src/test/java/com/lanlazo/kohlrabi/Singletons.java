package com.lanlazo.kohlrabi;

import java.lang.reflect.Field;

/** The app's singletons outlive a test's application and database file: tests drop them first. */
public final class Singletons {
    private Singletons() {
    }

    public static void drop(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
