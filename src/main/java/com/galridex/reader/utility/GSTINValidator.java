/*
 * Validates a GSTIN in two steps. A regular expression fixes the shape of all 15 characters, then
 * a weighted sum over the first 14 must yield the 15th as its check character.
 */
package com.galridex.reader.utility;

import java.util.regex.Pattern;

/**
 * Checks an Indian GST identification number: 2-digit state code, 10-character PAN, entity
 * number, 'Z', and a check character computed with the GSTIN mod-36 checksum.
 */
public class GSTINValidator {

    private static final String CODE_POINTS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Pattern GSTIN_PATTERN =
            Pattern.compile("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]");

    public static boolean validGSTIN(String gstin) {
        if (gstin == null || !GSTIN_PATTERN.matcher(gstin).matches()) {
            return false;
        }
        // Characters alternate factors 1 and 2 from the left; each product adds its mod-36 digits.
        int sum = 0;
        // Each character's value is its index in CODE_POINTS. For example, 'Z' at an odd position
        // is 35 × 2 = 70, which adds 70/36 + 70%36 = 1 + 34 = 35 to the sum.
        for (int i = 0; i < 14; i++) {
            int product = CODE_POINTS.indexOf(gstin.charAt(i)) * (i % 2 == 0 ? 1 : 2);
            sum += product / 36 + product % 36;
        }
        // The outer % 36 maps a sum divisible by 36 to index 0, that is '0', instead of index 36,
        // which is out of range.
        return gstin.charAt(14) == CODE_POINTS.charAt((36 - sum % 36) % 36);
    }
}
