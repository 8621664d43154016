/*
 * Builds random identifiers, drawing each character independently from 62 letters and digits with
 * one shared generator.
 */
package com.soltator.util;

import java.util.Random;

public class StringUtils {

    private static final String ID_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    /**
     * A random id of letters and digits, of the given length.
     */
    public static String makeRandomId(int length) {
        StringBuilder id = new StringBuilder(length);
        // A length of zero skips the loop and gives an empty string.
        for (int i = 0; i < length; i++) {
            id.append(ID_CHARACTERS.charAt(RANDOM.nextInt(ID_CHARACTERS.length())));
        }
        return id.toString();
    }
}
