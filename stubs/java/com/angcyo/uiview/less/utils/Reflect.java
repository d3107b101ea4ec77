// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Reflect {

    /** Copies the values of same-named, same-typed fields from {@code from} to {@code to}. */
    public static void fill(Object from, Object to) {
        if (from == null || to == null) {
            return;
        }
        for (Class<?> cls = from.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field source : cls.getDeclaredFields()) {
                if (Modifier.isStatic(source.getModifiers())) {
                    continue;
                }
                Field target = findField(to.getClass(), source.getName());
                if (target == null || Modifier.isStatic(target.getModifiers()) || Modifier.isFinal(target.getModifiers())
                        || !target.getType().isAssignableFrom(source.getType())) {
                    continue;
                }
                try {
                    source.setAccessible(true);
                    target.setAccessible(true);
                    target.set(to, source.get(from));
                } catch (IllegalAccessException ignored) {
                    // not accessible: skipped
                }
            }
        }
    }

    private static Field findField(Class<?> cls, String name) {
        for (; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            try {
                return cls.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}
