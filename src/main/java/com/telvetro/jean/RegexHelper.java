package com.telvetro.jean;

import java.util.regex.Pattern;

public class RegexHelper {
    /**
     * A pattern that matches the text literally, e.g. for String.split("|").
     */
    public static String Escape(String literal) {
        return Pattern.quote(literal);
    }
}
