/*
 * Null-tolerant emptiness tests and a builder for zero-padded format patterns.
 */
package com.telvetro.jean;

public class StringHelper {

    public static final String BR="----------------------------------------------";

    public static boolean IsNullOrWhite(String Str)
    {
        if(Str==null)
        {
            return true;
        }

        // trim removes only characters up to U+0020, so other Unicode spaces count as content.
        return Str.trim().isEmpty();
    }

    public static boolean IsNullOrEmpty(String Str)
    {
        if(Str==null)
        {
            return true;
        }

        return Str.isEmpty();
    }

	public static String MakeIntegerAlignPattern(final int iCharCount)
	{
		// 5 gives "%05d", so String.format with 42 yields "00042".
		return "%0"+iCharCount+"d";
	}
}
