/*
 * Wraps the Ace layer's dealings with the device: values kept in the ace_prefs file through
 * SharedPrefsHelper's WithDes pair, plus intents that relaunch this app, open a uri, launch or
 * install another app, or check whether a package is installed. Every method is static and keeps
 * no state. The app-wide calls reach the Application through ApplicationHelper.getApp(), while the
 * launching calls start activities from the caller's Activity.
 */
package com.telvetro.ace;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.jean.android.SharedPrefsHelper;

import java.io.File;

/**
 * The Ace layer's prefs file and its dealings with other apps.
 */
class AceUtils {
    private static final String TAG = AceUtils.class.getSimpleName();

    private static final String PREFS_FILE_NAME = "ace_prefs";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = "." + AceFileProvider.class.getSimpleName();

    /**
     * Both prefs calls use the one file, so all keys share one namespace. The raw stored entry
     * does not contain the plain value.
     */
    static void SetSharedPrefs_WithDes(String strKey, String strValue) {
        SharedPrefsHelper.SetSharedPrefs_WithDes(PREFS_FILE_NAME, strKey, strValue);
    }

    static String GetSharedPrefs_WithDes(String strKey) {
        return SharedPrefsHelper.GetSharedPrefs_WithDes(PREFS_FILE_NAME, strKey);
    }

    /**
     * Starts the launcher activity again in a new task, then ends this process.
     */
    static void RestartThisApp() {
        Context app = ApplicationHelper.getApp();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // NEW_TASK is needed because the start comes from the Application context, not an
        // Activity. CLEAR_TASK drops the old task's activities, so the relaunch begins at the
        // launcher activity alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(intent);
        // The start is requested before the kill, so the relaunch runs in a fresh process in which
        // every static cache is built again.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * False when no installed app handles the uri.
     */
    static boolean TryStartExternalApp_ByUri(Activity activity, String strUri) {
        try {
            // Only ActivityNotFoundException turns into false; any other exception from
            // startActivity reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUri)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "TryStartExternalApp_ByUri: " + e);
            return false;
        }
    }

    static void StartExternalApp_ByPackageName(Activity activity, String strPackageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(strPackageName);
        // A package that is not installed, or has no launcher activity, gives a null intent. That
        // case is logged and dropped, and the caller gets no signal.
        if (intent == null) {
            Log.w(TAG, "no launch intent for " + strPackageName);
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Hands the apk to the package installer through AceFileProvider's content uri. False when the
     * file is missing or nothing can install it.
     */
    static boolean TryInstallApk(Activity activity, String strApkPathName) {
        File apk = new File(strApkPathName);
        // isFile() is false for a missing path and for a directory, so both return false before
        // any uri is made.
        if (!apk.isFile()) {
            Log.w(TAG, "TryInstallApk: no file " + strApkPathName);
            return false;
        }
        try {
            Uri uri = AceFileProvider.getUriForFile(activity, activity.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME_TYPE);
            // READ_URI_PERMISSION lets the installer read a content uri that this app's provider
            // owns.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            Log.w(TAG, "TryInstallApk: " + e);
            return false;
        }
    }

    static boolean IsAppInstalled(String strPackageName) {
        try {
            // Flag 0 asks for no extra details; the only thing that matters is whether the lookup
            // throws NameNotFoundException.
            ApplicationHelper.getApp().getPackageManager().getPackageInfo(strPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
