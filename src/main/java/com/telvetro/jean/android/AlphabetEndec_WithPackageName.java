/*
 * Fixes the key for every AlphabetEndec call to the value Md5Helper.md5 gives for the app's
 * package name, so callers pass only the text. ValueMode and KeyMode each forward to the
 * AlphabetEndec mode of the same name.
 */
package com.telvetro.jean.android;

import com.telvetro.jean.AlphabetEndec;
import com.telvetro.jean.Md5Helper;

public class AlphabetEndec_WithPackageName
{
    /**
     * Computed once, when the class is initialized, so ApplicationHelper.getApp() must already
     * return the application when either nested class is first used.
     */
    private static final String ENDEC_KEY = Md5Helper.md5(ApplicationHelper.getApp().getPackageName());
    public static class ValueMode
    {
        public static String Encrypt(String srcTxt)
        {
            return AlphabetEndec.ValueMode.Encrypt(srcTxt,ENDEC_KEY);
        }
        public static String Decrypt(String srcCode)
        {
            return AlphabetEndec.ValueMode.Decrypt(srcCode,ENDEC_KEY);
        }
    }
    public static class KeyMode
    {
        public static String Encrypt(String srcTxt)
        {
            return AlphabetEndec.KeyMode.Encrypt(srcTxt,ENDEC_KEY);
        }
        public static String Decrypt(String srcCode)
        {
            return AlphabetEndec.KeyMode.Decrypt(srcCode, ENDEC_KEY);
        }
    }
}
