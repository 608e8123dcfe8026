/*
 * The print method has an empty body, so every call does nothing.
 */
package com.valsavan.luciddream.utils;

public class DebugUtils {
    private static final boolean SHOW = false;
    public static void print(String tag, String message) {
    }
}
