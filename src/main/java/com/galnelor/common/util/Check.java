/*
 * Argument guards that throw IllegalArgumentException naming the offending parameter;
 * argumentNotEmpty rejects both null and a zero-length string, while a whitespace-only string
 * passes.
 */
package com.galnelor.common.util;

public class Check {
    public static void argumentNotNull(Object argument, String name) {
        if (argument == null) {
            throw new IllegalArgumentException("Argument '" + name + "' may not be null.");
        }
    }

    public static void argumentNotEmpty(String argument, String name) {
        if (argument == null || argument.length() == 0) {
            throw new IllegalArgumentException("Argument '" + name + "' may not be null or empty string.");
        }
    }
}
