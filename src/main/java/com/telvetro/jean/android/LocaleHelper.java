/*
 * Compares only the default locale's language; both constants carry "zh", so any Chinese locale
 * matches whatever its country.
 */
package com.telvetro.jean.android;

import java.util.Locale;

public class LocaleHelper
{
    public static boolean IsSimplifiedChineseRegion()
    {
        return
                Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                || Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }
}
