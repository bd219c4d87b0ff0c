/*
 * Persists and caches a strap solution index and two debug flags in the "lowsdk_prefs"
 * shared-preferences file through SharedPrefsHelper, and reports two further flags. Each persisted
 * value is read once into a static nullable cache on the first Get and served from memory
 * afterwards. Save updates the cache and writes only when the value changes. A missing or empty
 * stored string falls back to index 0 or false. The debug console flag depends on whether a marker
 * file exists, and the review flag lives only in memory.
 */
package com.telvetro.lowsdk;

import android.util.Log;

import com.telvetro.jean.StringHelper;
import com.telvetro.jean.android.SharedPrefsHelper;
import com.telvetro.support.ClubHelper;

import java.io.File;

public class LowSdkStrapSlnHelper {
    /**
     * The log tag is taken from StringHelper, so this class's warnings appear under that name.
     */
    private static final String TAG = StringHelper.class.getSimpleName();

    /**
     * Index used when no value is stored.
     */
    public static final int FORMAL_STRAP_SLN_INDEX = 0;

    private static final String PREFS_FILE_NAME = "lowsdk_prefs";

    /**
     * The constant names, through toString, are the preference keys, so renaming a constant leaves
     * stored values unreachable.
     */
    private enum EnSharedPrefsKey {
        STRAP_SLN_INDEX,
        DEBUG_WHOISYOURDADDY,
        DEBUG_OVER_WRITE_TOKEN,
    }

    private static final String ENTER_DEBUG_FILE_NAME = "enter_debug.jdb";

    /**
     * Null means not yet read; the first GetOrReadIndex or SaveIndex fills it.
     */
    private static Integer _iStrapSlnIndexCache = null;

    public static void SaveIndex(int iIndex) {
        // Skips the write when the cache already holds this value; on the first call the cache is
        // null, so the value is written even if storage already matches.
        if (_iStrapSlnIndexCache != null && iIndex == _iStrapSlnIndexCache) return;

        _iStrapSlnIndexCache = iIndex;
        SetSharedPrefs_WithDes(EnSharedPrefsKey.STRAP_SLN_INDEX.toString(), String.valueOf(_iStrapSlnIndexCache));
    }

    public static int GetOrReadIndex() {
        if (_iStrapSlnIndexCache == null) {
            String strTemp = GetSharedPrefs_WithDes(EnSharedPrefsKey.STRAP_SLN_INDEX.toString());
            if (StringHelper.IsNullOrEmpty(strTemp)) {
                _iStrapSlnIndexCache = FORMAL_STRAP_SLN_INDEX;
            } else {
                // A non-numeric stored string makes parseInt throw NumberFormatException, and the
                // cache stays null, so the next call reads storage again.
                _iStrapSlnIndexCache = Integer.parseInt(strTemp);
            }
        }

        return _iStrapSlnIndexCache;
    }

    /**
     * Replaces an out-of-range index with 0 without touching the stored or cached index; stored 5
     * with iTotal 3 returns 0 and logs a warning, and iTotal 0 also returns 0.
     */
    public static final int GetOrReadIndex_WithClamp(int iTotal) {
        int iIndex = GetOrReadIndex();
        if (iIndex >= iTotal || iIndex < 0) {
            Log.w(TAG, "iIndex Out of Range: " + iIndex);
            iIndex = 0;
        }

        return iIndex;
    }

    private static Boolean _bGmModeCache = null;

    public static final void SaveGmMode(boolean bGmMode) {
        if (_bGmModeCache != null && bGmMode == _bGmModeCache) return;

        _bGmModeCache = bGmMode;
        SetSharedPrefs_WithDes(EnSharedPrefsKey.DEBUG_WHOISYOURDADDY.toString(), String.valueOf(_bGmModeCache));
    }

    public static final boolean GetOrReadGmMode() {
        if (_bGmModeCache == null) {
            String strTemp = GetSharedPrefs_WithDes(EnSharedPrefsKey.DEBUG_WHOISYOURDADDY.toString());
            if (StringHelper.IsNullOrEmpty(strTemp)) {
                _bGmModeCache = false;
            } else {
                // parseBoolean is true only for "true" in any letter case; any other stored text
                // reads as false.
                _bGmModeCache = Boolean.parseBoolean(strTemp);
            }
        }

        return _bGmModeCache;
    }

    private static Boolean _bOverwriteTokenModeCache = null;

    public static final void SaveOverwriteTokenMode(boolean bOverwriteTokenMode) {
        if (_bOverwriteTokenModeCache != null && bOverwriteTokenMode == _bOverwriteTokenModeCache) return;

        _bOverwriteTokenModeCache = bOverwriteTokenMode;
        SetSharedPrefs_WithDes(EnSharedPrefsKey.DEBUG_OVER_WRITE_TOKEN.toString(), String.valueOf(_bOverwriteTokenModeCache));
    }

    public static final boolean GetOrReadOverwriteTokenMode() {
        if (_bOverwriteTokenModeCache == null) {
            String strTemp = GetSharedPrefs_WithDes(EnSharedPrefsKey.DEBUG_OVER_WRITE_TOKEN.toString());
            if (StringHelper.IsNullOrEmpty(strTemp)) {
                _bOverwriteTokenModeCache = false;
            } else {
                _bOverwriteTokenModeCache = Boolean.parseBoolean(strTemp);
            }
        }

        return _bOverwriteTokenModeCache;
    }

    /**
     * Checks external storage first and falls back to the internal files directory only if
     * building that path throws; nothing is cached, so every call checks the file system.
     */
    public static boolean IsNeedEnterDebugConsole() {
        String strFilePath;
        try {
            strFilePath = ClubHelper.GetSystemDir(ClubHelper.Type.EXTERNAL_STORAGE) + "/" + ENTER_DEBUG_FILE_NAME;
            return new File(strFilePath).exists();
        } catch (Exception ex) {
            Log.d(TAG, "IsNeedEnterDebugConsole: try InternalClientData");
            strFilePath = ClubHelper.GetSystemDir(ClubHelper.Type.INTERNAL_FILES) + "/" + ENTER_DEBUG_FILE_NAME;
            return new File(strFilePath).exists();
        }
    }

    /**
     * Not persisted, so it reads false after each process start until SetReviewSpyFlag is called.
     */
    private static boolean bReviewSpyFlag;

    public static void SetReviewSpyFlag(boolean bReviewSpyFlag) { LowSdkStrapSlnHelper.bReviewSpyFlag = bReviewSpyFlag; }

    public static boolean IsReviewSpyFlag() { return bReviewSpyFlag; }

    /**
     * All keys share one preferences file, and every value is stored as a string.
     */
    private static void SetSharedPrefs_WithDes(String strKey, String strValue) {
        SharedPrefsHelper.SetSharedPrefs_WithDes(PREFS_FILE_NAME, strKey, strValue);
    }

    private static String GetSharedPrefs_WithDes(String strKey) { return SharedPrefsHelper.GetSharedPrefs_WithDes(PREFS_FILE_NAME, strKey); }
}
