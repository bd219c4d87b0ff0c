/*
 * Bridges a Unity game and a channel SDK layered under this Android activity. Unity calls the
 * public Ace_ methods, which either answer at once (storage dirs, prefs, disk stats, permission
 * checks, OS settings) or store a pending request in a cur* field and pass it to an abstract On*
 * hook that a subclass implements. When the subclass is done it calls the matching Report* method.
 * That method copies data from the pending request into the ack, serializes it with Gson, sends it
 * to the bound Unity object with UnityPlayer.UnitySendMessage, and clears the pending request.
 * Ace_Bind supplies the target object name, and Back key presses are swallowed until it is set.
 * Permission results and new screenshots reach Unity through NtuHelper messages tagged with type
 * strings.
 */
package com.telvetro.ace;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.telvetro.acesdk.R;
import com.telvetro.jean.Do;
import com.telvetro.jean.android.DiskTool;
import com.telvetro.jean.android.MetaDataHelper;
import com.telvetro.jean.android.PermissionUtils;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.lowsdk.LowSdkMainActivityAbstract;
import com.telvetro.support.ClubHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the channel behaviour through the abstract hooks. For each started login,
 * logout, exit or pay request they are expected to call the matching Report method once, since
 * that call clears the pending request field.
 */
public abstract class AceMainActivityAbstract extends LowSdkMainActivityAbstract implements ScreenShotHandler.IListener {
    private static final String TAG = AceMainActivityAbstract.class.getSimpleName();

    /**
     * Built by the subclass in AsyncBuildFancyShowInfoList and serialized by Gson as an array of
     * objects keyed by these field names, so renaming a field changes the JSON that Unity
     * receives.
     */
    public static class FancyShowInfo {
        public String fancy_id;
        public long price_micro;
        public String currency;
        public String currency_and_price;
    }

    /**
     * Parsed from Unity's JSON by Ace_SubmitGameConfig. Gson matches fields by name, so a key
     * missing from the JSON leaves an object field null or a number field 0.
     */
    protected static class GameConfig {
        public VarRec var_rec;   // maybe null;
        public ChannelRec channel_rec;

        public static class VarRec {
        }

        /**
         * Gson fills each int from the JSON key of the same name and leaves it at 0 when the key
         * is absent. Subclasses read these through getGameConfig.
         */
        public static class ChannelRec {
            public int review_show_sensitive_art_from_version;
            public int review_hide_five_star_from_version;
            public int review_hide_sensitive_menu_from_version;
            public int review_show_anti_addiction_from_version;
            public int review_hide_escape_sandbox_from_version;
            public int review_need_check_dpool_forbid_lowsdk_validation_from_version;
        }
    }

    /**
     * Type tags passed as the first argument of NtuHelper.SendMessage_ToUnity, so the receiver can
     * tell a permission result from a screenshot notice.
     */
    private static final String NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION
            = "NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION";
    private static final String NTU_TYPE_NEW_SCREENSHOT
            = "NTU_TYPE_NEW_SCREENSHOT";
    /**
     * Method names invoked on the bound Unity object by UnitySendMessage. They must match the
     * receiving methods on the Unity side exactly, or the acks are not delivered.
     */
    private static final String ACE_ACK_LOGIN_FN = "AceAck_Login";
    private static final String ACE_ACK_LOGOUT_FN = "AceAck_Logout";
    private static final String ACE_ACK_EXIT_FN = "AceAck_Exit";
    private static final String ACE_ACK_PAY_FN = "AceAck_Pay";
    /**
     * Fallback prefixes for ids that have no map entry. For example, "CAMERA" becomes
     * "android.permission.CAMERA" and "FOO" becomes "android.settings.FOO".
     */
    private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";
    private static final String ANDROID_SETTINGS_ACTION_PREFIX = "android.settings.";

    /**
     * The enum names double as the string ids Unity passes, because toString() on a constant
     * returns its name, e.g. "RECORD_AUDIO".
     */
    private enum EnLowSdkPermission {
        WRITE_EXTERNAL_STORAGE,
        READ_PHONE_STATE,
        RECORD_AUDIO,
    }
    /**
     * Filled once when the class loads. Lookups go from Unity id to Android id, and AfterResult
     * below searches the values to go back the other way.
     */
    private static HashMap<String,String> lowSdkPermissionMap = new HashMap<String, String>();
    static {
        lowSdkPermissionMap.put(EnLowSdkPermission.WRITE_EXTERNAL_STORAGE.toString(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
        lowSdkPermissionMap.put(EnLowSdkPermission.READ_PHONE_STATE.toString(),Manifest.permission.READ_PHONE_STATE);
        lowSdkPermissionMap.put(EnLowSdkPermission.RECORD_AUDIO.toString(),Manifest.permission.RECORD_AUDIO);
    }


    /**
     * Same naming scheme as the permission enum: a constant's name is the id Unity sends to
     * Ace_OpenOsSetting.
     */
    private enum EnLowSdkOsSetting {
        SETTINGS,
        ACCESSIBILITY_SETTINGS,
        ADD_ACCOUNT,
        WIFI_SETTINGS,
        APN_SETTINGS,
        APPLICATION_DEVELOPMENT_SETTINGS,
        APPLICATION_SETTINGS,
        MANAGE_ALL_APPLICATIONS_SETTINGS,
        MANAGE_APPLICATIONS_SETTINGS,
        BLUETOOTH_SETTINGS,
        DATA_ROAMING_SETTINGS,
        DEVICE_INFO_SETTINGS,
        DISPLAY_SETTINGS,
        CAST_SETTINGS,
        INPUT_METHOD_SETTINGS,
        INPUT_METHOD_SUBTYPE_SETTINGS,
        INTERNAL_STORAGE_SETTINGS,
        MEMORY_CARD_SETTINGS,
        LOCALE_SETTINGS,
        LOCATION_SOURCE_SETTINGS,
        NETWORK_OPERATOR_SETTINGS,
        NFCSHARING_SETTINGS,
        NFC_SETTINGS,
        PRIVACY_SETTINGS,
        QUICK_LAUNCH_SETTINGS,
        SEARCH_SETTINGS,
        SECURITY_SETTINGS,
        SOUND_SETTINGS,
        SYNC_SETTINGS,
        USER_DICTIONARY_SETTINGS,
        WIFI_IP_SETTINGS,
    }
    /**
     * Maps each EnLowSdkOsSetting name to its Settings.ACTION_* intent action. Ids not listed fall
     * back to the prefix rule.
     */
    private static HashMap<String,String> lowsdkOsSettingIdMap;
    static  {
        lowsdkOsSettingIdMap = new HashMap<String,String>();
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SETTINGS.toString(),Settings.ACTION_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.ACCESSIBILITY_SETTINGS.toString(),Settings.ACTION_ACCESSIBILITY_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.ADD_ACCOUNT.toString(),Settings.ACTION_ADD_ACCOUNT);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.WIFI_SETTINGS.toString(),Settings.ACTION_WIFI_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.APN_SETTINGS.toString(),Settings.ACTION_APN_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.APPLICATION_DEVELOPMENT_SETTINGS.toString(),Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.APPLICATION_SETTINGS.toString(),Settings.ACTION_APPLICATION_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.MANAGE_ALL_APPLICATIONS_SETTINGS.toString(),Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.MANAGE_APPLICATIONS_SETTINGS.toString(),Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.BLUETOOTH_SETTINGS.toString(),Settings.ACTION_BLUETOOTH_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.DATA_ROAMING_SETTINGS.toString(),Settings.ACTION_DATA_ROAMING_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.DEVICE_INFO_SETTINGS.toString(),Settings.ACTION_DEVICE_INFO_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.DISPLAY_SETTINGS.toString(),Settings.ACTION_DISPLAY_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.CAST_SETTINGS.toString(),Settings.ACTION_CAST_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.INPUT_METHOD_SETTINGS.toString(),Settings.ACTION_INPUT_METHOD_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.INPUT_METHOD_SUBTYPE_SETTINGS.toString(),Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.INTERNAL_STORAGE_SETTINGS.toString(),Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.MEMORY_CARD_SETTINGS.toString(),Settings.ACTION_MEMORY_CARD_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.LOCALE_SETTINGS.toString(),Settings.ACTION_LOCALE_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.LOCATION_SOURCE_SETTINGS.toString(),Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.NETWORK_OPERATOR_SETTINGS.toString(),Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.NFCSHARING_SETTINGS.toString(),Settings.ACTION_NFCSHARING_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.NFC_SETTINGS.toString(),Settings.ACTION_NFC_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.PRIVACY_SETTINGS.toString(),Settings.ACTION_PRIVACY_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.QUICK_LAUNCH_SETTINGS.toString(),Settings.ACTION_QUICK_LAUNCH_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SEARCH_SETTINGS.toString(),Settings.ACTION_SEARCH_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SECURITY_SETTINGS.toString(),Settings.ACTION_SECURITY_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SOUND_SETTINGS.toString(),Settings.ACTION_SOUND_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SYNC_SETTINGS.toString(),Settings.ACTION_SYNC_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.USER_DICTIONARY_SETTINGS.toString(),Settings.ACTION_USER_DICTIONARY_SETTINGS);
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.WIFI_IP_SETTINGS.toString(),Settings.ACTION_WIFI_IP_SETTINGS);
    }

    /**
     * Created in onCreate and told about teardown in onDestroy, so it is null before onCreate
     * runs.
     */
    private ScreenShotHandler screenShotHandler;
    private PermissionUtils permissionUtils;

    /**
     * Null until Ace_Bind and again after Ace_UnBind. Every ack is sent to this object, and while
     * it is null onKeyDown and onKeyUp swallow Back.
     */
    private String strGameObjectName = null;
    private GameConfig gameConfig = null;
    /**
     * Each pending request is set when Unity starts it and cleared by its Report method. Starting
     * a second one before the ack only logs a warning and replaces the first, so the single ack
     * carries the newer request's data.
     */
    private AceCmd.ReqLogin curCmdReqLogin = null;
    private AceCmd.ReqLogout curCmdReqLogout = null;
    private AceCmd.ReqExit curCmdReqExit = null;
    /**
     * Null while an AsyncBuildFancyShowInfoList call is in progress or after it returned no list.
     * Otherwise it holds the JSON array from the last completed callback.
     */
    private String strFancyShowInfoJsonArraySrc = null;
    private AceCmd.ReqPay curCmdReqPay = null;
    /**
     * False until a subclass calls SetMeetAntiAddictionCondition. Unity reads it through
     * Ace_IsMeetAntiAddictionCondition.
     */
    private boolean bMeetAntiAddictionCondition = false;

//-------------------------------生命周期区------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");

        // Runs with the concrete runtime subclass before super.onCreate, so the check happens
        // ahead of the base activity's own setup.
        AceApplicationAbstract.CheckDerivedClassFixedName(getClass());

        super.onCreate(savedInstanceState);

        // Both storage stat lines only go to the log for diagnostics; nothing here keeps the
        // results.
        Log.i(TAG, "Internal DiskStatInfo: " + DiskTool.QueryStorage_AsCompressNumber(Environment.getDataDirectory().getPath()));
        Log.i(TAG, "External DiskStatInfo: " + DiskTool.QueryStorage_AsCompressNumber(Environment.getExternalStorageDirectory().getPath()));

        // The activity is passed both as host and as ScreenShotHandler.IListener, which is how
        // OnNewScreenShot below gets called.
        screenShotHandler = new ScreenShotHandler(this,this);
        // Must exist before onRequestPermissionsResult forwards results to it or any Ace_
        // permission method runs.
        permissionUtils = new PermissionUtils(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Depends on onCreate having created the handler.
        screenShotHandler.WhenHostActivityDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the event, so the base class never handles Back until Unity has
        // bound an object. onKeyUp applies the same rule, so neither half of the key press gets
        // through.
        if (strGameObjectName == null
                && keyCode == KeyEvent.KEYCODE_BACK
                ){
            Log.d(TAG, "onKeyDown().Back deny before binding.");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (strGameObjectName == null
                && keyCode == KeyEvent.KEYCODE_BACK
                ){
            Log.d(TAG, "onKeyUp().Back deny before binding.");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

//-------------------------------子类必须实现的回调接口抽象方法区-----------------

    protected abstract void OnReqLogin(AceCmd.ReqLogin cmdReqLogin);

    protected abstract boolean IsChannelSupportLogout();

    protected abstract void OnReqLogout(AceCmd.ReqLogout cmdReqLogout);

    protected abstract boolean IsChannelSupportExitDialog();

    protected abstract void OnReqExit(AceCmd.ReqExit cmdReqExit);

    /**
     * The subclass must eventually invoke the callback with a list, or with null to leave the JSON
     * result null; Ace_PrepareFancyShowInfoMap relies on that call to fill the result.
     */
    protected abstract void AsyncBuildFancyShowInfoList(List<String> fancy_id_list, Do.V1<List<FancyShowInfo>> iCallbackWithFancyShowInfoList);

    protected abstract void OnReqPay(AceCmd.ReqPay cmdReqPay);

    protected abstract void OnSubmitRoleData(AceCmd.SubmitRoleData cmdSubmitRoleData);

//-------------------------------dll接口部分(子孙类不必再实现)-----------------------------------------

    public String Ace_GetClubRootDir(int iType) {
		ClubHelper.Type type = ClubHelper.Type.EXTERNAL_STORAGE;
		if (iType >= 0 && iType < ClubHelper.Type.values().length) {
			type = ClubHelper.Type.values()[iType];
		} else {
			Log.e(TAG, "未知的类型: " + iType);
		}
		return ClubHelper.GetClubRootDir(type);
	}
    
    /**
     * Only records the name; nothing checks that such a Unity object exists. Later acks are sent
     * to it.
     */
    public void Ace_Bind(final String strGameObjectName) {
        Log.d(TAG, "Ace_Bind().strGameObjectName: " + strGameObjectName);
        this.strGameObjectName = strGameObjectName;
    }

    public void Ace_UnBind() {
        Log.d(TAG, "Ace_UnBind()");
        strGameObjectName = null;
    }

    public String Ace_GetMetaDataString(String strKey) {
        return MetaDataHelper.GetString(strKey);
    }

    public void Ace_ShowOsToast(String strMessage) {
        Log.d(TAG, "strMessage: " + strMessage);
        Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
    }

    public void Ace_SetSharedPrefs(String strKey, String strValue) {
        AceUtils.SetSharedPrefs_WithDes(strKey, strValue);
    }

    public String Ace_GetSharedPrefs(String strKey) {
        return AceUtils.GetSharedPrefs_WithDes(strKey);
    }

    public void Ace_RestartThisApp() {
        Log.d(TAG, "Ace_RestartThisApp()");
        AceUtils.RestartThisApp();
    }

    public boolean Ace_TryStartExternalApp_ByUri(String strUri) {
        Log.d(TAG, "Ace_TryStartExternalApp_ByUri().strUri: " + strUri);
        return AceUtils.TryStartExternalApp_ByUri(this, strUri);
    }

    public void Ace_StartExternalApp_ByPackageName(String strPackageName) {
        Log.d(TAG, "Ace_StartExternalApp_ByPackageName().strPackageName: " + strPackageName);
        AceUtils.StartExternalApp_ByPackageName(this, strPackageName);
    }

    public boolean Ace_TryInstallApk(String strApkPathName) {
        Log.d(TAG, "Ace_TryInstallApk().strApkPathName: " + strApkPathName);
        return AceUtils.TryInstallApk(this, strApkPathName);
    }

    public boolean Ace_IsAppInstalled(String strPackageName) {
        Log.d(TAG, "Ace_IsAppInstalled().strPackageName: " + strPackageName);
        return AceUtils.IsAppInstalled(strPackageName);
    }

    public String Ace_GetDiskStat(String strPath) {
        return DiskTool.QueryStorage_AsCompressNumber(strPath);
    }

    /**
     * Null until Ace_SubmitGameConfig has run, and even then var_rec may be null.
     */
    protected GameConfig getGameConfig() {
        return gameConfig;
    }

    public void Ace_SubmitGameConfig(String strGameConfigJsonSrc) {
        // Each call replaces the whole config. Malformed JSON makes Gson throw a
        // JsonSyntaxException to the caller, and the previous config stays in place.
        gameConfig = new Gson().fromJson(strGameConfigJsonSrc, GameConfig.class);
    }
    
    public void Ace_Login(String custom_params) {
        Log.d(TAG, "Ace_Login().strCustomParams: " + custom_params);
        // Only a warning: the older pending login is dropped, and its ack will carry this call's
        // custom_params.
        if (curCmdReqLogin != null)
            Log.w(TAG, "Ace_Login().Prev Command is not return.");
        curCmdReqLogin = new AceCmd.ReqLogin();
        curCmdReqLogin.custom_params = custom_params;
        OnReqLogin(curCmdReqLogin);
    }

    // 这两个用户通道标识都有可能是null,牢记
    private String strChannelUserId;
    /**
     * Both are written only by a successful ReportAckLogin and cleared only by ReportAckExit, so a
     * logout ack leaves them unchanged.
     */
    private String strChannelToken;

    protected String getChannelUserId() {
        return strChannelUserId;
    }

    protected String getChannelToken() {
        return strChannelToken;
    }

    protected void ReportAckLogin(AceCmd.AckLogin ackLogin) {
        // Null when the ack arrives with no pending login, for example when a subclass reports a
        // second time.
        ackLogin.custom_params = curCmdReqLogin == null ? null : curCmdReqLogin.custom_params;
        if (ackLogin.login_success) {
            // On success, ackLogin.userinfo must already be set, since its joint ids are filled in
            // here and its channel ids are copied into the fields above.
            ackLogin.userinfo.joint_channel_id = LowSdkEnvir.Joint.getRec().JointChannelId;
            ackLogin.userinfo.joint_product_id = LowSdkEnvir.Joint.getRec().JointProductId;
            // 记录玩家用户身份标识
            strChannelUserId = ackLogin.userinfo.channel_user_id;
            strChannelToken = ackLogin.userinfo.channel_token;
        }
        String strAckJsonSrc = new Gson().toJson(ackLogin);
        Log.d(TAG, "ReportAckLogin().strAckJsonSrc: " + strAckJsonSrc);
        UnityPlayer.UnitySendMessage(strGameObjectName, ACE_ACK_LOGIN_FN, strAckJsonSrc);

        // Cleared after sending, so the next Ace_Login starts without the overlap warning.
        curCmdReqLogin = null;
    }
    
    public void Ace_Logout(String custom_params) {
        Log.d(TAG, "Ace_Logout().strCustomParams: " + custom_params);
        if (curCmdReqLogout != null)
            Log.w(TAG, "Ace_Logout().Prev Command is not return.");
        curCmdReqLogout = new AceCmd.ReqLogout();
        curCmdReqLogout.custom_params = custom_params;
        // When the channel has no logout, a toast is shown and a failed ack goes out at once. That
        // ack clears curCmdReqLogout, and OnReqLogout is never called.
        if (!IsChannelSupportLogout()) {
            Toast.makeText(this, R.string.ace_main_not_support_logout, Toast.LENGTH_SHORT).show();
            AceCmd.AckLogout ackLogout = new AceCmd.AckLogout();
            ackLogout.logout_success = false;
            ReportAckLogout(ackLogout);
            return;
        }
        OnReqLogout(curCmdReqLogout);
    }

    protected void ReportAckLogout(AceCmd.AckLogout ackLogout) {
        ackLogout.custom_params = curCmdReqLogout == null ? null : curCmdReqLogout.custom_params;
        String strAckJsonSrc = new Gson().toJson(ackLogout);
        Log.d(TAG, "ReportAckLogout().strAckJsonSrc: " + strAckJsonSrc);
        UnityPlayer.UnitySendMessage(strGameObjectName, ACE_ACK_LOGOUT_FN, strAckJsonSrc);

        curCmdReqLogout = null;
    }

    public void Ace_Exit() {
        Log.d(TAG, "Ace_Exit()");
        if (curCmdReqExit != null)
            Log.w(TAG, "Ace_Exit().Prev Command is not return.");
        // Without an exit dialog the ack is sent at once with a fresh AckExit, and curCmdReqExit
        // is never set; with a dialog the subclass reports later.
        if (IsChannelSupportExitDialog()) {
            curCmdReqExit = new AceCmd.ReqExit();
            OnReqExit(curCmdReqExit);
        } else {
            ReportAckExit(new AceCmd.AckExit());
        }
    }

    protected void ReportAckExit(AceCmd.AckExit ackExit) {
        // Overwrites any value the subclass set, so the ack always reflects the current channel
        // support.
        ackExit.channel_support_exit_dialog = IsChannelSupportExitDialog();
        String strAckJsonSrc = new Gson().toJson(ackExit);
        // 清空玩家用户身份标识
        if (ackExit.exit_success || !ackExit.channel_support_exit_dialog) {
            strChannelUserId = null;
            strChannelToken = null;
        }
        Log.d(TAG, "ReportAckExit().strAckJsonSrc: " + strAckJsonSrc);
        UnityPlayer.UnitySendMessage(strGameObjectName, ACE_ACK_EXIT_FN, strAckJsonSrc);

        curCmdReqExit = null;
    }

    /**
     * The input is a JSON string array such as ["a","b"], parsed into a List<String> and passed to
     * the subclass.
     */
    public void Ace_PrepareFancyShowInfoMap(String fancy_id_list_json_array_src) {
        List<String> fancy_id_list
                = new Gson().fromJson(
                        fancy_id_list_json_array_src,
                        new TypeToken<ArrayList<String>>(){}.getType());

        // Cleared before the async build starts, so Ace_GetFancyShowInfoJsonArraySrc returns null
        // until the callback stores a result.
        strFancyShowInfoJsonArraySrc = null;
        AsyncBuildFancyShowInfoList(fancy_id_list, new Do.V1<List<FancyShowInfo>>() {
            @Override
            public void Do(List<FancyShowInfo> fancyShowInfoList) {
                if (fancyShowInfoList == null) {
                    strFancyShowInfoJsonArraySrc = null;
                } else {
                    strFancyShowInfoJsonArraySrc = new Gson().toJson(fancyShowInfoList);
                }
            }
        });
    }

    /**
     * Returns the polled result: null while a build is pending or after a null list; otherwise the
     * Gson array of FancyShowInfo objects.
     */
    public String Ace_GetFancyShowInfoJsonArraySrc() {
        return strFancyShowInfoJsonArraySrc;
    }

    public void Ace_Pay(
			String strFancyId
			, int iItemTotalPricePenny
			, String strItemName
			, int iItemCount
			, String call_back_info
			, String strLowSdkCallBackUrlRoot
	) {
        Log.d(TAG, "Ace_Pay(): "
                + "strFancyId: " + strFancyId
                + ", iItemTotalPricePenny: " + iItemTotalPricePenny
                + ", strItemName: " + strItemName
                + ", iItemCount: " + iItemCount
				+ ", strCallBackInfo: " + call_back_info
				+ ", strLowSdkCallBackUrlRoot: " + strLowSdkCallBackUrlRoot
                );
        // Same overlap rule as login: the earlier pay request is replaced, so its ack would carry
        // this request's fancy_id.
        if (curCmdReqPay != null)
            Log.w(TAG, "Ace_Pay().Prev Command is not return.");
        curCmdReqPay = new AceCmd.ReqPay();
        curCmdReqPay.fancy_id = strFancyId;
        curCmdReqPay.item_total_price_penny = iItemTotalPricePenny;
        curCmdReqPay.item_name = strItemName;
        curCmdReqPay.item_count = iItemCount;
        curCmdReqPay.call_back_info = call_back_info;

        OnReqPay(curCmdReqPay);
    }

    /**
     * Joins the logic server root and three joint ids with slashes. For example, root "R" with ids
     * 1, 2 and 3 yields "R/1/2/3".
     */
    protected String GetJointPayCallBackUrl() {
        return LowSdkEnvir.Domain.getRec().GetInjectionUrl().LogicServerPureHttpUrl
                + "/" + LowSdkEnvir.Joint.getRec().LowSdkJointId
                + "/" + LowSdkEnvir.Joint.getRec().JointChannelId
                + "/" + LowSdkEnvir.Joint.getRec().JointProductId;
    }

    /**
     * Subclasses read the pending pay here while handling OnReqPay. It returns null once
     * ReportAckPay has run.
     */
    protected AceCmd.ReqPay GetCurCmdReqPay() {
        return curCmdReqPay;
    }

    protected void ReportAckPay(AceCmd.AckPay ackPay) {
        // Call only while a pay request is pending, because fancy_id is copied from curCmdReqPay.
        ackPay.fancy_id = curCmdReqPay.fancy_id;
        String strAckJsonSrc = new Gson().toJson(ackPay);
        Log.d(TAG, "ReportAckPay().strAckJsonSrc: " + strAckJsonSrc);
        UnityPlayer.UnitySendMessage(strGameObjectName, ACE_ACK_PAY_FN, strAckJsonSrc);

        curCmdReqPay = null;
    }
    
    /**
     * Fire-and-forget: nothing pending is stored and no ack is sent back to Unity; the values are
     * just copied into a SubmitRoleData and passed to the subclass.
     */
    public void Ace_SubmitRoleData(
    		String strEventId
    		, String strRoleId
    		, String strRoleName
    		, long lRoleCreateTsms
    		, int iRoleLevel
    		, int iServerId
    		, String strServerName
    		, int iGoldRemain
    		, int iVipLevel
    		, String strUnionName
    		) {
    	AceCmd.SubmitRoleData cmdSubmitRoleData = new AceCmd.SubmitRoleData();
    	cmdSubmitRoleData.strEventId = strEventId;
    	cmdSubmitRoleData.strRoleId = strRoleId;
    	cmdSubmitRoleData.strRoleName = strRoleName;
    	cmdSubmitRoleData.lRoleCreateTsms = lRoleCreateTsms;
    	cmdSubmitRoleData.iRoleLevel = iRoleLevel;
    	cmdSubmitRoleData.iServerId = iServerId;
    	cmdSubmitRoleData.strServerName = strServerName;
    	cmdSubmitRoleData.iGoldRemain = iGoldRemain;
    	cmdSubmitRoleData.iVipLevel = iVipLevel;
    	cmdSubmitRoleData.strUnionName = strUnionName;
    	
    	OnSubmitRoleData(cmdSubmitRoleData);
    }

    /**
     * Reports only what a subclass last passed to SetMeetAntiAddictionCondition; false by default.
     */
    public boolean Ace_IsMeetAntiAddictionCondition() {
        return this.bMeetAntiAddictionCondition;
    }

    protected void SetMeetAntiAddictionCondition(boolean bMeetAntiAddictionCondition) {
        this.bMeetAntiAddictionCondition = bMeetAntiAddictionCondition;
    }

//------------------------------ScreenShotHandler.IListener接口实现----------------------------------------

    @Override
    public void OnNewScreenShot(String strFilePath, long lTimestamp) {
        // The timestamp is sent as its decimal string because every message part is a String.
        NtuHelper.SendMessage_ToUnity(NTU_TYPE_NEW_SCREENSHOT
                , strFilePath
                , String.valueOf(lTimestamp)
        );
    }

//------------------------------权限与系统设置----------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class gets the result first; the forward below lets PermissionUtils finish the
        // request it started in Ace_TryAsyncGrabPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "requestCode: "+requestCode+", permissions: "+new Gson().toJson(permissions)+", grantResults: "+new Gson().toJson(grantResults));
        // 这是个基于Activity结果回调, 一定要回调到来
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A listed id maps to its Manifest constant, e.g. "READ_PHONE_STATE". An unlisted one gets the
     * prefix, e.g. "CAMERA" becomes "android.permission.CAMERA".
     */
    private String GetAndroidPermissionId_FromLowSdkPermissionId(String strLowSdkPermissionId) {
        String strAndroidPermissionId = lowSdkPermissionMap.get(strLowSdkPermissionId);
        if (strAndroidPermissionId == null)
            strAndroidPermissionId = ANDROID_PERMISSION_PREFIX + strLowSdkPermissionId;
        return strAndroidPermissionId;
    }

    public void Ace_TryAsyncGrabPermission(final int iRequestCode, final String strLowSdkPermissionId) {
        // The request is posted to the UI thread, so this method returns before anything is asked.
        // The outcome comes back later through permissionResultListener with the same
        // iRequestCode.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String strAndroidPermissionId = GetAndroidPermissionId_FromLowSdkPermissionId(strLowSdkPermissionId);
                Log.d(TAG, "iRequestCode: "+iRequestCode+", strAndroidPermissionId: "+strAndroidPermissionId+", strLowSdkPermissionId: "+strLowSdkPermissionId);
                permissionUtils.TryGrabPermission(new PermissionUtils.RequestInfo(
                        iRequestCode
                        , strAndroidPermissionId
                        , permissionResultListener
                        , false
                ));
            }
        });
    }

    /**
     * Unlike the grab, this check runs on the caller's thread and returns at once.
     */
    public boolean Ace_CheckPermission(String strLowSdkPermissionId) {
        String strAndroidPermissionId = GetAndroidPermissionId_FromLowSdkPermissionId(strLowSdkPermissionId);
        return permissionUtils.CheckPermission(strAndroidPermissionId);
    }

    public void Ace_OpenOsSetting(final String strLowSdkOsSettingId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same lookup with fallback: "WIFI_SETTINGS" maps to
                // Settings.ACTION_WIFI_SETTINGS, while an unknown "FOO" becomes
                // "android.settings.FOO". If no activity handles the action, the
                // ActivityNotFoundException is logged and not thrown.
                String strAndroidSettingId = lowsdkOsSettingIdMap.get(strLowSdkOsSettingId);
                if (strAndroidSettingId == null)
                    strAndroidSettingId = ANDROID_SETTINGS_ACTION_PREFIX + strLowSdkOsSettingId;
                Log.d(TAG, "strAndroidSettingId: "+strAndroidSettingId+", strLowSdkOsSettingId: "+strLowSdkOsSettingId);
                Intent intent = new Intent(strAndroidSettingId);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Ace_OpenOsSetting: " + e);
                }
            }
        });
    }

    public void Ace_OpenAppDetailSetting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A "package:" URI naming this app's package selects this app's own details
                // screen.
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Ace_OpenAppDetailSetting: " + e);
                }
            }
        });
    }

    /**
     * Turns the Android permission id back into the id Unity used: first by searching the map's
     * values, otherwise by removing the prefix. For example, "android.permission.CAMERA" comes
     * back as "CAMERA".
     */
    private PermissionUtils.IResultListener permissionResultListener
            = new PermissionUtils.IResultListener() {
        @Override
        public void AfterResult(int iRequestCode, String strAndroidPermissionId, boolean bPassFlag) {
            Log.d(TAG, "iRequestCode: "+iRequestCode+", strPermissionId: "+strAndroidPermissionId+", bPassFlag: "+bPassFlag);
            String strLowSdkPermissionId = null;
            for (Map.Entry<String, String> entry : lowSdkPermissionMap.entrySet()) {
                if (entry.getValue().equals(strAndroidPermissionId)) {
                    strLowSdkPermissionId = entry.getKey();
                    break;
                }
            }
            if (strLowSdkPermissionId == null) {
                // String.replace removes every occurrence of the prefix, not only a leading one.
                strLowSdkPermissionId = strAndroidPermissionId.replace(ANDROID_PERMISSION_PREFIX,"");
            }
            // Sends four strings: the type tag, the request code, the Unity-side id, and "true" or
            // "false".
            NtuHelper.SendMessage_ToUnity(
                    NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION
                    , String.valueOf(iRequestCode)
                    , strLowSdkPermissionId
                    , String.valueOf(bPassFlag)
                    );
        }
        // An exception thrown here would leave the listener and propagate to whatever
        // PermissionUtils code invoked it.
        @Override
        public void BeforeShowSystemPermissionSettingDialog() {
            // 不需要弹出系统设置对话框,所以这句不该运行
           throw new RuntimeException("不应该来到这里");
        }
        @Override
        public void ReVerify() throws Exception {
            //不检测
        }
    };

}
