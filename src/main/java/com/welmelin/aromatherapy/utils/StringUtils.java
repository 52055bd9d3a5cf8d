package com.welmelin.aromatherapy.utils;

public class StringUtils {

    /**
     * The first len bytes as two-digit upper-case hex joined by single spaces, e.g. "FF 59 00".
     */
    public static String byte2HexStr(byte[] b, int len) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) builder.append(' ');
            builder.append(String.format("%02X", b[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * The low 8 bits as exactly 8 characters, most significant first: 127 gives "01111111".
     */
    public static String int2Binary(int i) {
        String s = Integer.toBinaryString((i & 0xFF) | 0x100);
        return s.substring(1);
    }

    /**
     * Both numbers zero-padded to two digits, joined and parsed: 8 and 5 give 805.
     */
    public static int intAddString(int a, int b) {
        return Integer.parseInt(String.format("%02d%02d", a, b));
    }
}
