/*
 * Handles a fixed set of runtime permissions as all-or-nothing. TryGrabPermissions either requests
 * the permissions or, when every one is already granted, calls the callback's ReVerifyPermissons
 * and then AfterAllPermissonsPass. The activity must forward its permission results to
 * onRequestPermissionsResult, which passes only when every entry is granted. A denial, or a
 * re-verification that throws, goes to HandleHasPermissionDismiss. That shows a cached dialog that
 * opens this app's system settings page, or reports AfterAnyPermissonsForbit through an optional
 * cancel button.
 */
package com.telvetro.jean.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.telvetro.jean.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本工具类用于已知的权限数组，不夹杂可选权限的情形。
 */
public class NecessaryPermissionUtils {

    private static final String TAG = NecessaryPermissionUtils.class.getSimpleName();
    //用于动态申请的请求码
    private static final int REQUEST_CODE = 100;
    //申请失败的时候是否需要跳转到系统的权限设置页面
    private static final boolean showSystemSetting = true;
    //授权失败后用于确定授权按钮文字的Text
    private String strSettingButtonText;
    /**
     * A null or blank value means the dialog gets no cancel button.
     */
    private String strCancelButtonText;
    /**
     * Body text of the settings dialog.
     */
    private String strMessageTxt;

    private Activity activity;
    /**
     * Receives every outcome: re-verification, full success, the settings jump and refusal.
     */
    private ITotalPermissionsResult totalPermissionsResult;

    public NecessaryPermissionUtils(
            Activity activity,
            ITotalPermissionsResult totalPermissionsResult,
            String strSettingButtonText,
            String strCancelButtonText,
            String strMessageTxt){
        this.activity = activity;
        this.totalPermissionsResult = totalPermissionsResult;
        this.strSettingButtonText = strSettingButtonText;
        this.strCancelButtonText = strCancelButtonText;
        this.strMessageTxt = strMessageTxt;
    }

    /**
     * 检查一组权限中未授权的权限
     * @param permissions 一组权限
     * @return 未授权的权限
     */
    private List<String> CheckPermissions(String[] permissions){
        // Keeps input order and duplicates. An empty input array gives an empty list, which
        // TryGrabPermissions treats as all granted.
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length;  i++){
            if(!CheckPermission(permissions[i])){
                permissionList.add(permissions[i]);
            }
        }
        return permissionList;
    }

    /**
     * Below API 23 permissions are granted at install, so every permission counts as granted
     * there.
     */
    private boolean CheckPermission(String permission){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void TryGrabPermissions(String[] permissions) {
        if (CheckPermissions(permissions).size() > 0) {
            // CheckPermission reports true for everything below API 23, so a non-empty missing
            // list implies API 23 or later. This guard also keeps requestPermissions, which exists
            // only from API 23, off older devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                throw new RuntimeException("不应该来到这里，是在"
                        + "CheckPermission函数里面判断的。");
            }

            // Requests the whole array, not only the missing entries; the answer arrives later
            // through onRequestPermissionsResult.
            activity.requestPermissions(permissions, REQUEST_CODE);
        } else {
            // Only a normal return from ReVerifyPermissons counts as success. Any thrown Exception
            // is logged and handled like a denial.
            boolean hasReVerifySucceedFlag = false;
            try {
                totalPermissionsResult.ReVerifyPermissons();
                hasReVerifySucceedFlag = true;
            } catch (Exception e) {
                Log.e(TAG, "ReVerifyPermissons Fail, message: " + e.getMessage());
            }
            if(hasReVerifySucceedFlag) {
                totalPermissionsResult.AfterAllPermissonsPass();
            }else{
                HandleHasPermissionDismiss();
            }
        }
    }

    /**
     * Results with any other request code are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (REQUEST_CODE != requestCode) {
            return;
        }

        // Mismatched lengths throw instead of reading past either array.
        if (permissions.length != grantResults.length) {
            throw new RuntimeException("不应该来到这里: permissions.length: "
                    + permissions.length + ", grantResults.length: "
                    + grantResults.length);
        }

        // One denial is enough: for example, results {GRANTED, DENIED} take the dismiss path. An
        // empty result array skips the loop and counts as all granted.
        boolean hasPermissionDismiss = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                hasPermissionDismiss = true;
            }
        }

        //如果有权限没有被允许
        if (hasPermissionDismiss) {
            HandleHasPermissionDismiss();
        } else {
            //具体业务逻辑的处理
            totalPermissionsResult.AfterAllPermissonsPass();
        }
    }

    /**
     * showSystemSetting is the constant true, so the else branch never runs.
     * AfterAnyPermissonsForbit is then reached only through the dialog's cancel button.
     */
    private void HandleHasPermissionDismiss(){
        boolean needSystemSettingToGrab = false;

        if(showSystemSetting){
            needSystemSettingToGrab = true;
        }else{
            totalPermissionsResult.AfterAnyPermissonsForbit();
        }

        if(needSystemSettingToGrab){
            showSystemPermissionsSettingDialog(this.activity, strSettingButtonText, strCancelButtonText, strMessageTxt);
        }
    }

    private void showSystemPermissionsSettingDialog(final Activity activity,
                                                    String settingButtonText,
                                                    String cancelButtonText,
                                                    String messageTxt) {
        // Final so the anonymous click listener can capture it.
        final String packageName = activity.getPackageName();

        // The dialog is built only when no cached one exists. Repeat calls before a button press
        // reuse it, and the text arguments of those calls are then ignored.
        if (mPermissionDialog == null) {
            AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(activity)
                    .setMessage(messageTxt)
                    .setCancelable(false)
                    .setPositiveButton(settingButtonText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling first also clears the cache, so the next showing
                                    // rebuilds the dialog.
                                    cancelPermissionDialog();

                                    // The "package:" scheme with this app's package name targets
                                    // its application details settings page.
                                    Uri packageURI = Uri.parse("package:" + packageName);
                                    //注意就是"package",不用改成自己的包名
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    // The callback runs before startActivity launches the settings
                                    // screen.
                                    totalPermissionsResult.BeforeShowSystemPermissionsSettingDialog();
                                    activity.startActivity(intent);
                                }
                            }
                    );

            // With setCancelable(false) and no cancel button, opening settings is the only way to
            // close the dialog.
            if(!StringHelper.IsNullOrWhite(cancelButtonText)){
                dialogBuilder.setNegativeButton(cancelButtonText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelPermissionDialog();
                                totalPermissionsResult.AfterAnyPermissonsForbit();
                            }
                        }
                );
            }

            mPermissionDialog = dialogBuilder.create();
        }
        // Window attributes are adjusted after show(). For example, a display 1080 pixels wide
        // gives a dialog width of (int)(1080*0.95) = 1026.
        mPermissionDialog.show();

        Window dialogWindow = mPermissionDialog.getWindow();
        Display d = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * 0.95);
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
    }

    /**
     * Cached dialog; it stays non-null from creation until a button press cancels it.
     */
    private AlertDialog mPermissionDialog;
    /**
     * Safe to call when nothing is cached. Nulling the field makes the next call to
     * showSystemPermissionsSettingDialog build a fresh dialog.
     */
    private void cancelPermissionDialog() {
        if(mPermissionDialog != null) {
            mPermissionDialog.cancel();
            mPermissionDialog = null;
        }
    }

    /**
     * ReVerifyPermissons signals failure by throwing; any Exception sends the flow to the dismiss
     * path.
     */
    public interface ITotalPermissionsResult {
        void ReVerifyPermissons() throws Exception;
        void AfterAllPermissonsPass();
        void BeforeShowSystemPermissionsSettingDialog();
        void AfterAnyPermissonsForbit();
    }

}
