/*
 * Shifts each character of a string by an amount taken from a repeating key, wrapping within fixed
 * character ranges; decrypting reverses the shift. Shift walks the characters and picks the range,
 * and CharLoopShift does the wrap. KeyMode works on letters and digits, and ValueMode on most
 * printable ASCII. Characters outside every range of the chosen mode pass through unchanged.
 */
package com.telvetro.jean;

public class AlphabetEndec {

    private static String Shift(
            String plain
            , String key
            , String[] scopeArray
            , boolean isEncrypt) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            char charToEncrypt = plain.charAt(i);

            {
                // The shift is the key character's code, with the key reused cyclically; an empty
                // key with non-empty input throws ArithmeticException from the modulo.
                int char_shift = key.charAt(i % key.length());
                char char_result = 0;

                for (String scope : scopeArray) {
                    char left = scope.charAt(0);
                    char right = scope.charAt(1);
                    // Only the first range that contains the character is used.
                    if (charToEncrypt >= left && charToEncrypt <= right) {
                        //使用秘钥的字符 '[n]'  P 换 C 的时,向右移动value次 , C 换 P 的时候,向左移动value次
                        if (!isEncrypt) {
                            char_shift = -char_shift;
                        }

                        char_result = CharLoopShift(charToEncrypt, left, right, char_shift);
                        break;
                    }
                }

                // 0 means no range matched; no range includes code 0, so a real result is never 0.
                if (0 != char_result) {
                    charToEncrypt = char_result;
                }
            }

            b.append(charToEncrypt);
        }

        return b.toString();
    }

    private static char CharLoopShift(char char_pass, char char_limit_left, char char_limit_right, int char_shift) {
        // Example: 'a' (97) with key 'b' (98) in a..z gives 195, minus 26 three times gives 117,
        // 'u'. Decrypting: 117 - 98 = 19, plus 26 three times gives 97, 'a' again.
        int char_n = char_pass + char_shift;
        int range = char_limit_right - char_limit_left + 1;

        if (char_shift > 0) {
            while (char_n > char_limit_right) { // 循环区间移动
                char_n -= range;
            }
        } else {
            while (char_n < char_limit_left) { // 循环区间移动
                char_n += range;
            }
        }

        return (char) char_n;
    }

    public static class KeyMode {
        private final static String[] SCOPE_ARRAY = new String[] {
                "az" // 小写 [ 97, 122]
                , "AZ" // 大写 [ 65,  90]
                , "09" // 数字 [ 48,  57]
        };

        public static String Encrypt(String plain, String key) {
            return Shift(
                    plain
                    , key
                    , SCOPE_ARRAY
                    , true);
        }

        public static String Decrypt(String cipher, String key) {
            return Shift(
                    cipher
                    , key
                    , SCOPE_ARRAY
                    , false);
        }
    }

    public static class ValueMode {
        /**
         * The gaps at codes 34, 39 and 92 (double quote, single quote and backslash) leave those
         * characters unchanged.
         */
        private final static String[] SCOPE_ARRAY = new String[] {
                " !" //      [ 32,  33]
                , "#&" // [ 35,  38]
                , "([" // [ 40,  91]
                , "]~" // [ 93, 126]
        };

        public static String Encrypt(String plain, String key) {
            return Shift(
                    plain
                    , key
                    , SCOPE_ARRAY
                    , true);
        }

        public static String Decrypt(String cipher, String key) {
            return Shift(
                    cipher
                    , key
                    , SCOPE_ARRAY
                    , false);
        }
    }
}
