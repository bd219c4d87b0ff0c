/*
 * Base application class that enforces fixed simple names on SDK-derived classes, then sets up
 * crash reporting, the LowSdk environments and MultiDex. The name check runs first in onCreate, so
 * a misnamed subclass fails before any setup happens.
 */
package com.telvetro.ace;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.telvetro.jean.Box;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;

public class AceApplicationAbstract extends MultiDexApplication {

    private static final String TAG = AceApplicationAbstract.class.getSimpleName();
    /**
     * Pairs each SDK base class with the exact simple name its subclasses must use.
     */
    private static ArrayList<Box.B2<Class<?>, String>> ACE_SDK_FIXED_CLASS_NAME_MAP = new ArrayList<>();

    static {
        ACE_SDK_FIXED_CLASS_NAME_MAP.add(new Box.B2<>(AceApplicationAbstract.class, "AppApplication"));
        ACE_SDK_FIXED_CLASS_NAME_MAP.add(new Box.B2<>(AceSplashActivityAbstract.class, "SplashActivity"));
        ACE_SDK_FIXED_CLASS_NAME_MAP.add(new Box.B2<>(AceMainActivityAbstract.class, "MainActivity"));
    }

    /**
     * Takes the first listed base the class is assignable to and demands its name. For example, a
     * subclass of AceSplashActivityAbstract must be named SplashActivity, and
     * AceApplicationAbstract itself fails because its own name differs.
     */
    static void CheckDerivedClassFixedName(Class<?> deriveCls) {
        for (Box.B2<Class<?>, String> superClassFixedName : ACE_SDK_FIXED_CLASS_NAME_MAP) {
            if (false == superClassFixedName.a.isAssignableFrom(deriveCls)) {
                continue;
            }


            if (false == deriveCls.getSimpleName().equals(superClassFixedName.b)) {
                throw new IllegalArgumentException("不符合AceSdk规范的类名。 deriveCls: "
                        + deriveCls + " from supper class: " + superClassFixedName.a.getSimpleName());
            }
            return;
        }
        throw new IllegalArgumentException("没有派生自AceSdk的基类");
    }

    @Override
    public void onCreate() {

        CheckDerivedClassFixedName(getClass());

        super.onCreate();

        // Crash reporting starts here unless the channel config sets this flag to exactly 1.
        if (1 != AceMdc.C().init_bugly_after_agree_privacy_agreement) {
            CrashReport.initCrashReport(getApplicationContext());
        }

        LowSdkEnvir.Product.SetUp();
        LowSdkEnvir.Channel.SetUp();
        LowSdkEnvir.Joint.SetUp();
        LowSdkEnvir.Ext.SetUp();

        SetUpFileProvider();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    private void SetUpFileProvider() {
    }

}
