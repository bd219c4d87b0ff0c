package com.telvetro.jean.android;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.provider.Settings;

/**
 * Process-wide access to the running Application and a few device labels.
 */
public class ApplicationHelper {
    /**
     * Found through the framework's ActivityThread, so nothing needs to register it.
     */
    @SuppressLint("PrivateApi")
    public static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running Application", e);
        }
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getModelLabel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsLabel() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
