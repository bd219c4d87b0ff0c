/*
 * Builds club paths by joining a base directory, chosen by storage type, with "DotSearchGame" and
 * an optional subfolder. For example, INTERNAL_FILES with the app files directory F gives
 * F/DotSearchGame/System from GetSystemDir.
 */
package com.telvetro.support;

import android.os.Environment;
import android.util.Log;

import com.telvetro.jean.android.ApplicationHelper;

public class ClubHelper {
    private static final String TAG = ClubHelper.class.getSimpleName();
    private static String CLUB_DIR = "DotSearchGame";
    private static final String CLUB_SHARE_SUB_DIR = "Share";
    private static final String CLUB_SYSTEM_SUB_DIR = "System";
    private static final String CLUB_TEMP_SUB_DIR = "Temp";

    /**
     * The default branch logs an error and recurses with EXTERNAL_STORAGE. That constant has its
     * own case, so the recursion ends after one step.
     */
    public static String GetFsDir(Type type) {
        final String rootDir;
        switch (type) {
            case INTERNAL_FILES:
                rootDir = ApplicationHelper.getApp().getFilesDir().getAbsolutePath();
                break;
            case EXTERNAL_FILES:
                // Passing null selects the base external files directory rather than a typed
                // subdirectory.
                rootDir = ApplicationHelper.getApp().getExternalFilesDir(null).getAbsolutePath();
                break;
            case EXTERNAL_STORAGE:
                rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                break;
            default:
                Log.e(TAG, "未知的类型: " + type);
                rootDir = GetFsDir(Type.EXTERNAL_STORAGE);
                break;
        }
        return rootDir;
    }

    /**
     * Paths are joined with "/" as plain strings; nothing here creates the directories.
     */
    public static String GetClubRootDir(Type type) {
        String fsDir = GetFsDir(type);
        return fsDir + "/" + CLUB_DIR;
    }

    public static String GetShareDir(Type type) {
        String root = GetClubRootDir(type);
        return root + "/" + CLUB_SHARE_SUB_DIR;
    }

    public static String GetSystemDir(Type type) {
        String root = GetClubRootDir(type);
        return root + "/" + CLUB_SYSTEM_SUB_DIR;
    }

    public static String GetTempDir(Type type) {
        String root = GetClubRootDir(type);
        return root + "/" + CLUB_TEMP_SUB_DIR;
    }

    // -------------------------------------------------------------------------------------

    public enum Type {
        /** 应用内部私有目录 (getFilesDir) */
        INTERNAL_FILES,
        /** 外部私有目录 (getExternalFilesDir) */
        EXTERNAL_FILES,
        /** 外部共享存储根目录 */
        EXTERNAL_STORAGE,

    }
}
