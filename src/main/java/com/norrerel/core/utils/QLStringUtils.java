/*
 * Treats null and a zero-length string alike as empty; a string of spaces is not empty.
 */
package com.norrerel.core.utils;

public class QLStringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
