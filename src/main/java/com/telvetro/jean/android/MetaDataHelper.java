/*
 * Reads meta-data values from the app's own manifest entry, either by plain name or by an
 * AlphabetEndec-encoded name whose value is encoded too.
 */
package com.telvetro.jean.android;

import android.content.Context;
import android.content.pm.PackageManager;

public class MetaDataHelper {
    public static String GetString(String strKey)
    {
        Context app = ApplicationHelper.getApp();
        try
        {
            // A missing key, an absent meta-data bundle or an unknown package all land in the
            // catch and give null; non-string values come back through toString.
            return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.get(strKey).toString();
        }
        catch (Exception e)
        {
            // 取不到时返回null
        }
        return null;
    }

    public static String GetString_WithAlphabetEndec(String strKey)
    {
        // The name is encoded with KeyMode, and a found value is decoded with ValueMode, both
        // under the package-derived key.
        strKey = AlphabetEndec_WithPackageName.KeyMode.Encrypt(strKey);
        String strEncryptedValue = GetString(strKey);
        if(strEncryptedValue==null){return null;}
        return AlphabetEndec_WithPackageName.ValueMode.Decrypt(strEncryptedValue);
    }
}
