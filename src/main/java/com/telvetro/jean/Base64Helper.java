package com.telvetro.jean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 text, one line, with padding. Decode ignores line breaks and reports malformed
 * text as IOException.
 */
public class Base64Helper {
    public static String Encode(byte[] data) {
        return new String(Base64.getEncoder().encode(data), StandardCharsets.US_ASCII);
    }

    public static byte[] Decode(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
