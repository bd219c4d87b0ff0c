/*
 * Requests optional permissions one at a time, each under a request code the caller chooses, and
 * reports each result through IPermissionsResult. A permission already granted, which below API 23
 * means every permission, is reported at once. Otherwise the code is stored in requestCodeSet, and
 * the activity's forwarded result is matched against it, then removed.
 */
package com.telvetro.jean.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;

/**
 * 本工具类用于可选的权限，比如可以有可以没有的情形。
 */
public class OptionalPermissionUtils {
    private static final String TAG = OptionalPermissionUtils.class.getSimpleName();

    private Activity activity;
    private IPermissionsResult permissionsResult;
    /**
     * Request codes still awaiting a result. A duplicate code collapses into one entry.
     */
    private HashSet<Integer> requestCodeSet = new HashSet<>();

    public OptionalPermissionUtils(Activity activity, IPermissionsResult permissionsResult){
        this.activity = activity;
        this.permissionsResult = permissionsResult;
    }

    private boolean CheckPermission(String permission){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The callback may fire synchronously, or later once the activity forwards the result.
     */
    public void TryGrabPermission(int requestCode, String permission) {
        if (CheckPermission(permission)) {
            permissionsResult.AfterPermissonsResult(requestCode, permission, true);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                throw new RuntimeException("不应该来到这里，是在"
                        + "CheckPermission函数里面判断的。");
            }

            String[] permissionArray = new String[]{
                    permission
            };
            // Recorded before the request so the asynchronous result is recognised.
            requestCodeSet.add(requestCode);
            activity.requestPermissions(permissionArray, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes not issued by TryGrabPermission are ignored.
        if (!requestCodeSet.contains(requestCode)) {
            return;
        }

        if (permissions.length != grantResults.length) {
            throw new RuntimeException("不应该来到这里: permissions.length: "
                    + permissions.length + ", grantResults.length: "
                    + grantResults.length);
        }
        // Each request carries exactly one permission, so any other count throws.
        if(permissions.length != 1) {
            throw new RuntimeException("不应该来到这里: permissions.length: "
                    + permissions.length);
        }

        String permission = permissions[0];
        boolean isPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // Removed before the callback, so a repeat result for this code is ignored.
        requestCodeSet.remove(requestCode);
        permissionsResult.AfterPermissonsResult(requestCode, permission, isPermissionGranted);
    }

    public interface IPermissionsResult {
        void AfterPermissonsResult(int requestCode, String permission, boolean isSucceed);
    }
}
