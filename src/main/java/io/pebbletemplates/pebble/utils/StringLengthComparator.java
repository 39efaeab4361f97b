/*
 * Orders strings through one shared instance; strings of equal length compare as equal, with no
 * further tie-breaking.
 */
package io.pebbletemplates.pebble.utils;

import java.util.Comparator;

/**
 * Compares strings by their length (longest first)
 *
 */
public class StringLengthComparator implements Comparator<String> {

    public static StringLengthComparator INSTANCE = new StringLengthComparator();

    private StringLengthComparator() {
    }

    @Override
    public int compare(String o1, String o2) {
        // Lengths are never negative, so this subtraction cannot overflow; "abc" against "a" gives
        // 1 - 3 = -2, placing "abc" first.
        return o2.length() - o1.length();
    }
}
