/*
 * Converts numbers and strings to uppercase hexadecimal text, with no leading zeros or separators.
 */
package com.renvoro.moxibustion.tts;

public class Util {
    private static String toHexUtil(int n) {
        String rt = "";
        switch (n) {
            case 10:
                rt += ("A");
                break;
            case 11:
                rt += ("B");
                break;
            case 12:
                rt += ("C");
                break;
            case 13:
                rt += ("D");
                break;
            case 14:
                rt += ("E");
                break;
            case 15:
                rt += ("F");
                break;
            default:
                rt += ("" + n);
        }
        return rt;
    }

    /**
     * Builds digits recursively from the most significant end: 255 gives toHex(15) = "F" plus "F",
     * so "FF"; values under 16 give a single digit.
     */
    public static String toHex(int n) {
        StringBuilder sb = new StringBuilder();
        if (n / 16 == 0) {
            return toHexUtil(n);

        } else {
            String upperDigits = toHex(n / 16);
            int lastDigit = n % 16;
            sb.append(upperDigits).append(toHexUtil(lastDigit));
        }
        return sb.toString();
    }

    public static String parseAscii(String str) {
        StringBuilder sb = new StringBuilder();
        // Bytes come from the platform default charset.
        byte[] bs = str.getBytes();
        for (int i = 0; i < bs.length; i++) {
            // Masking to 0-255 keeps the bytes of non-ASCII characters positive; digits are
            // appended with no padding, so byte 65 gives "41" but byte 10 gives "A".
            sb.append(toHex(bs[i] & 0xFF));
        }
        return sb.toString();
    }

}
