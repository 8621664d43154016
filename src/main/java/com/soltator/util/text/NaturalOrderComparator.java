package com.soltator.util.text;

import java.util.Comparator;

/**
 * Compares strings character by character, except that runs of digits compare by their value, so
 * "row2" sorts before "row10". Strings that differ only in leading zeros fall back to plain order.
 */
public class NaturalOrderComparator implements Comparator<String> {

    public int compare(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
                int endA = endOfDigits(a, i), endB = endOfDigits(b, j);
                // Leading zeros are skipped; then the longer run is the larger number, and runs of
                // equal length compare digit by digit.
                String digitsA = a.substring(i, endA).replaceFirst("^0+", "");
                String digitsB = b.substring(j, endB).replaceFirst("^0+", "");
                int result = digitsA.length() != digitsB.length() ? digitsA.length() - digitsB.length() : digitsA.compareTo(digitsB);
                if (result != 0) return result;
                i = endA;
                j = endB;
            } else {
                if (a.charAt(i) != b.charAt(j)) return a.charAt(i) - b.charAt(j);
                i++;
                j++;
            }
        }
        if (i < a.length() || j < b.length()) return (a.length() - i) - (b.length() - j);
        return a.compareTo(b);
    }

    private static int endOfDigits(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        return end;
    }
}
