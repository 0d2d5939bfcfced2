package com.briremex.libmisc;

import java.security.SecureRandom;

/** Random values for names of files and folders. */
public class RandomUtils {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtils() {
    }

    /** Generates a string of <i>len</i> random letters and digits, safe in a file name.
     *
     * @param len The desired length of the returned string
     * @return <i>len</i> random characters
     */
    public static String randomString(int len) {
        StringBuilder result = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            result.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return result.toString();
    }
}
