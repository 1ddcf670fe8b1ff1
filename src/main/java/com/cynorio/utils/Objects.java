/*
 * Null-tolerant equality: two nulls are equal, otherwise a.equals decides.
 */
package com.cynorio.utils;

/**
 * java.util.Objects.equals, which needs API 19.
 */
public class Objects {

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
