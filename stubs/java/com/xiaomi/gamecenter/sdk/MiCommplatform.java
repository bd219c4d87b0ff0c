/*
 * Stand-in for the channel game SDK (sign-in, exit dialog, billing); see README. Answers come on
 * the main thread, as the real SDK's do: sign-in gives an account of this stand-in's own, the exit
 * dialog answers "exit", and billing always answers unpaid.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    public static final int CODE_EXIT = 10001;
    public static final int CODE_PAY_FAILED = -18003;

    private static final MiCommplatform INSTANCE = new MiCommplatform();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void onUserAgreed(Context context) {
        Log.i(TAG, "onUserAgreed");
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString(), "玩家" + uid.substring(0, 4)));
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(CODE_EXIT);
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay order " + buyInfo.getCpOrderId() + ", amount " + buyInfo.getAmount());
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(CODE_PAY_FAILED);
            }
        });
    }
}
