/*
 * Checks that a string is non-null and holds at least one non-whitespace character.
 */
package com.obvizo.v2.core.common.utils;

public final class Utils {

    private Utils() {
    }

    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
