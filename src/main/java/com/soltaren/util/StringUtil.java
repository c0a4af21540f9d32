package com.soltaren.util;

public class StringUtil {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * @return two hex digits for each byte, without separators
     */
    public static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX.charAt((bytes[i] >> 4) & 0xF));
            sb.append(HEX.charAt(bytes[i] & 0xF));
        }
        return sb.toString();
    }
}
