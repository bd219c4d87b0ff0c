/*
 * Runs a one-permission runtime request for an Activity and reports the outcome through
 * IResultListener.AfterResult. TryGrabPermission either confirms an already granted permission
 * through ReVerify, or records the RequestInfo in requestInfoMap and asks the system; the Activity
 * must forward its onRequestPermissionsResult here so the recorded request can finish. A denial or
 * a failed ReVerify goes to HandlePermissionForbid, which reports false or shows a dialog that can
 * open the app's settings page. The pending map and the cached dialog are the state these steps
 * share.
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

import java.util.HashMap;

public class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * Used for permission checks and requests, to build and size the dialog, and to start the
     * settings screen.
     */
    private Activity activity;
    public PermissionUtils(Activity activity)
    {
        this.activity = activity;
    }
    /**
     * ReVerify runs only when the permission already reads as granted, and throwing from it counts
     * as a denial; BeforeShowSystemPermissionSettingDialog runs just before the settings screen
     * starts; AfterResult carries the final outcome.
     */
    public static interface IResultListener{
        public void ReVerify()throws Exception;
        public void BeforeShowSystemPermissionSettingDialog();
        public void AfterResult(int iRequestCode,String strPermissionId,boolean bPassFlag);
    }
    /**
     * The request code also keys the pending map; the three texts are used only when
     * bShowSystemSettingDialog is true and a denial builds the dialog.
     */
    public static class RequestInfo
    {
        private int                 iRequestCode;
        private String              strPermissionId;
        private IResultListener resultListener;
        private boolean bShowSystemSettingDialog;
        private String strSettingButtonText;
        private String strCancelButtonText;
        private String strMessageTxt;

        /**
         * Leaves message and both button texts null, so a dialog built from it has no negative
         * button.
         */
        public RequestInfo(int iRequestCode,String strPermissionId,IResultListener resultListener,boolean bShowSystemSettingDialog){
            this(iRequestCode,strPermissionId,resultListener,bShowSystemSettingDialog,null,null,null);
        }
        public RequestInfo(int iRequestCode,String strPermissionId,IResultListener resultListener,boolean bShowSystemSettingDialog,String strSettingButtonText,String strCancelButtonText,String strMessageTxt)
        {
            this.iRequestCode = iRequestCode;
            this.strPermissionId = strPermissionId;
            this.resultListener = resultListener;
            this.bShowSystemSettingDialog = bShowSystemSettingDialog;
            this.strSettingButtonText = strSettingButtonText;
            this.strCancelButtonText = strCancelButtonText;
            this.strMessageTxt = strMessageTxt;
        }
        public int getRequestCode() {
            return iRequestCode;
        }
        public String getPermissionId() {
            return strPermissionId;
        }
    }

    /**
     * Below API 23 (M) permissions are granted at install time, so nothing is asked at runtime.
     */
    public boolean CheckPermission(String strPermissionId)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        else
        {
            return PackageManager.PERMISSION_GRANTED == activity.checkSelfPermission(strPermissionId);
        }
    }

    /**
     * Pending requests by request code; reusing a code before its result arrives replaces the
     * earlier RequestInfo, whose listener then gets no callback from here.
     */
    private HashMap<Integer,RequestInfo> requestInfoMap = new HashMap<>();
    public synchronized void TryGrabPermission(RequestInfo requestInfo)
    {
        boolean bCheckPermissionPassFlag = CheckPermission(requestInfo.strPermissionId);

        if(false==bCheckPermissionPassFlag)
        {

            // Recorded before asking so onRequestPermissionsResult can find it.
            requestInfoMap.put(requestInfo.iRequestCode,requestInfo);
            // CheckPermission already returns true below M, and requestPermissions exists only
            // from M.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                throw new RuntimeException("不应该来到这里，是在CheckPermission函数里面判断的。");
            }
            activity.requestPermissions(new String[]{requestInfo.strPermissionId},
                    requestInfo.iRequestCode);
        }
        else
        {
            // ReVerify lets the caller prove access actually works; any exception is logged and
            // handled like a denial.
            boolean bReVerifyPermissonsOk = false;
            try
            {
                requestInfo.resultListener.ReVerify();
                bReVerifyPermissonsOk = true;
            }
            catch (Exception e)
            {
                Log.e(TAG,"ReVerify Fail, message: "+e.getMessage());
            }
            if(true==bReVerifyPermissonsOk)
            {
                Log.d(TAG,"AfterResult @ TryGrabPermission, bReVerifyPermissonsOk: "+bReVerifyPermissonsOk);
                requestInfo.resultListener.AfterResult(requestInfo.iRequestCode,requestInfo.strPermissionId,bReVerifyPermissonsOk);
            }
            else
            {
                HandlePermissionForbid(requestInfo);
            }
        }
    }

    /**
     * Codes not in the map belong to other requests and are ignored. Only one-permission results
     * are accepted, matching the single-element array TryGrabPermission sends; other shapes throw.
     */
    public void onRequestPermissionsResult(int iRequestCode, String[] permissions, int[] grantResults)
    {
        if(requestInfoMap.containsKey(iRequestCode)==false){return;}
        if(permissions.length != grantResults.length){throw new RuntimeException("不应该来到这里: permissions.length: "+permissions.length+", grantResults.length: "+grantResults.length);}
        if(permissions.length != 1){throw new RuntimeException("不应该来到这里: permissions.length: "+permissions.length);}
        // Removing the entry frees the code for reuse and makes a repeated callback a no-op.
        RequestInfo requestInfo = requestInfoMap.remove(iRequestCode);
        boolean bPassFlag = (PackageManager.PERMISSION_GRANTED==grantResults[0]);
        if(false==bPassFlag)
        {
            HandlePermissionForbid(requestInfo);
        }
        else
        {
            Log.d(TAG,"AfterResult @ onRequestPermissionsResult, bPassFlag: "+bPassFlag);
            requestInfo.resultListener.AfterResult(requestInfo.iRequestCode,requestInfo.strPermissionId,bPassFlag);
        }
    }

    /**
     * Shared by both denial paths: shows the settings dialog or reports false at once.
     */
    private void HandlePermissionForbid(RequestInfo requestInfo)
    {
        if(true==requestInfo.bShowSystemSettingDialog)
        {
            showSystemPermissionSettingDialog(requestInfo);
        }
        else
        {
            requestInfo.resultListener.AfterResult(requestInfo.iRequestCode,requestInfo.strPermissionId,false);
        }
    }

    /**
     * Built once and reused while non-null, so a later denial shows the same dialog, whose buttons
     * still act on the RequestInfo it was built with; cancelPermissionDialog clears it so the next
     * denial builds anew.
     */
    private AlertDialog mPermissionDialog;
    private void showSystemPermissionSettingDialog(final RequestInfo requestInfo) {
        final String packageName = activity.getPackageName();
        if (mPermissionDialog == null) {
            // Not cancelable, so only its buttons close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(requestInfo.strMessageTxt)
                    .setCancelable(false)
                    .setPositiveButton(requestInfo.strSettingButtonText, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();

                            // A "package:" URI with ACTION_APPLICATION_DETAILS_SETTINGS opens this
                            // app's detail page in system settings; this button reports no
                            // AfterResult.
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            requestInfo.resultListener.BeforeShowSystemPermissionSettingDialog();
                            activity.startActivity(intent);

                        }
                    });
            // Without a cancel text there is no negative button, and the settings button is the
            // only way out.
            if(!StringHelper.IsNullOrEmpty(requestInfo.strCancelButtonText))
            {
                builder.setNegativeButton(requestInfo.strCancelButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelPermissionDialog();
                        requestInfo.resultListener.AfterResult(requestInfo.iRequestCode,requestInfo.strPermissionId,false);
                    }
                });
            }

            mPermissionDialog = builder.create();
        }
        mPermissionDialog.show();
        //使dialog占满宽度
        Window window = mPermissionDialog.getWindow();
        Display d = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Example: a display 1080 px wide gives a dialog width of 1026 px.
        lp.width = (int) (d.getWidth() * 0.95); // 宽度设置为屏幕的0.95
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    /**
     * Nulling the field makes the next showSystemPermissionSettingDialog build a dialog from the
     * current request.
     */
    private void cancelPermissionDialog() {
        if(mPermissionDialog != null)
        {
            mPermissionDialog.cancel();
            mPermissionDialog = null;
        }
    }
}
