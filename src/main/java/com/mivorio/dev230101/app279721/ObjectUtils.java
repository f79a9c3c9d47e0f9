package com.mivorio.dev230101.app279721;

/**
 * Small helpers for comparing objects.
 */
public class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equal(Object a, Object b) {
        // With a non-null a, a's own equals decides, including against null.
        return (a == null) ? (b == null) : a.equals(b);
    }
}
