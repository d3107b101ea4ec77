// Replacement for com.angcyo.ble.HEX (not served): written from the callers (IJBle, DeviceBean, SetAllFragment).
package com.angcyo.ble;

public class HEX {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Two upper-case hex digits per byte, no separator: {0x1E} gives "1E". */
    public static String hexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return sb.toString();
    }

    /** Puts sep between each 2-character group: "AABBCC" and ':' give "AA:BB:CC". */
    public static String formatHex(String hex, char sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }

    /** A zero-filled frame of the given length with hexBytes[i] parsed into byte i. */
    public static byte[] cmd(int length, String... hexBytes) {
        byte[] out = new byte[length];
        for (int i = 0; i < hexBytes.length && i < length; i++) {
            out[i] = (byte) Integer.parseInt(hexBytes[i], 16);
        }
        return out;
    }

    /** count bytes of src from start. */
    public static byte[] subBytes(byte[] src, int start, int count) {
        byte[] out = new byte[count];
        System.arraycopy(src, start, out, 0, count);
        return out;
    }
}
