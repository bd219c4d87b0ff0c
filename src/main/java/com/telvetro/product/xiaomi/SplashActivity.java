/*
 * Splash screen that reports the SDK as ready at once, uses -1 as the background resource id, and
 * forwards to MainActivity.
 */
package com.telvetro.product.xiaomi;

import android.app.Activity;

import com.telvetro.ace.AceSplashActivityAbstract;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

@SuppressWarnings("all")
public class SplashActivity extends AceSplashActivityAbstract {

    @Override
    protected int GetSplashBgResId() {
        return -1;
    }

    @Override
    protected boolean IsChannelSdkAsyncInitReady() {
        return true;
    }

    @Override
    protected <T extends Activity> Class<T> GetForwardActivityClass() {
        return (Class<T>) MainActivity.class;
    }

    @Override
    protected void AfterGrabPermissionOk() {

    }

    /**
     * Records user consent with MiCommplatform once the privacy agreement is accepted.
     */
    @Override
    protected void AfterAgreePrivacyAgreement() {
        MiCommplatform.getInstance().onUserAgreed(this);
    }
}
