/*
 * Unity player activity base that exposes public methods to start the SDK, return the hot-so mount
 * directory and report script exceptions. LowSdk_InitSdk gathers the device id, the strap solution
 * settings and the raw JSON kept by LowSdkEnvir into one Param and returns it as a JSON string.
 * The LowSdkEnvir SetUp methods therefore need to have run beforehand, or their fields come out
 * empty.
 */
package com.telvetro.lowsdk;

import android.os.Bundle;
import android.util.Log;

import com.telvetro.hotso.HotSoResolver;
import com.telvetro.support.DeviceHelper;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayerActivity;

public abstract class LowSdkMainActivityAbstract extends UnityPlayerActivity {
    private static final String TAG = LowSdkMainActivityAbstract.class.getSimpleName();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public String LowSdk_InitSdk() {
        Log.d(TAG, "LowSdk_InitSdk()");
        // Gson leaves out null fields by default, so a holder whose SetUp never ran drops its key
        // from the returned JSON instead of writing null.
        LowSdkEnvir.Param param = new LowSdkEnvir.Param();
        param.DeviceId = DeviceHelper.GetDeviceId();
        param.StrapSlnIndex = LowSdkStrapSlnHelper.GetOrReadIndex();
        param.GmMode = LowSdkStrapSlnHelper.GetOrReadGmMode();
        param.OverwriteTokenMode = LowSdkStrapSlnHelper.GetOrReadOverwriteTokenMode();
        param.NeedEnterDebugConsole = LowSdkStrapSlnHelper.IsNeedEnterDebugConsole();
        param.ReviewSpyFlag = LowSdkStrapSlnHelper.IsReviewSpyFlag();
        param.ProductJsonSrc = LowSdkEnvir.Product.getRecJsonSrc();
        param.ChannelJsonSrc = LowSdkEnvir.Channel.getRecJsonSrc();
        param.JointJsonSrc = LowSdkEnvir.Joint.getRecJsonSrc();
        param.ExtJsonSrc = LowSdkEnvir.Ext.getRecJsonSrc();
        param.DomainEntryVarJsonSrc = LowSdkEnvir.DomainEntryVar.getRecJsonSrc();
        param.DomainJsonSrc = LowSdkEnvir.Domain.getRecJsonSrc();
        // The DLL info JSON comes from the hot-so mount, not from LowSdkEnvir.
        param.DllInfoListJsonSrc = HotSoResolver.Self().GetDllInfoJsonSrc_InMnt();
        return new Gson().toJson(param);
    }

    public String LowSdk_GetHotSoMntDir() { return HotSoResolver.Self().GetMntDir(); }

    // Logs the Unity-side exception and rethrows it on a separate thread.
    public void LowSdk_HandleSystemException(String strCondition, String strStackTrace, String strOther) {
        final String finalStr = "_Unity_Layer_Exception_: ----------------------------------------------\n"
                                + "strCondition: " + strCondition
                                + "\n"
                                + "strStackTrace: \n"
                                + "----------------------------------------------\n"
                                + strStackTrace
                                + "\n"
                                + "----------------------------------------------";
        // Throwing on a fresh thread makes the exception uncaught there, so it goes to that
        // thread's uncaught-exception handler, which on Android by default ends the process; the
        // caller returns as soon as start is called.
        new Thread(new Runnable() {
            @Override public void run() {
                Log.e("UnityExceptionWrapper", finalStr);
                throw new RuntimeException(finalStr);
            }
        }
        ).start();
    }
}
