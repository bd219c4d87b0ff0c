/*
 * Trampoline activity that turns its launch action into a target action, starts an activity for it
 * and finishes at once.
 */
package com.telvetro.ace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.telvetro.jean.StringHelper;

public class AceShotcutProxyActivity extends Activity {

    private static final String TAG = AceShotcutProxyActivity.class.getSimpleName();
    private static final String PROXY_ACTION_PREFIX = "AceShotcutProxy.";
    private static final String PROXY_ACTION_DEFAULT_CORE = "ACE_SHORTCUT_DEFAULT";

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.i(TAG, "onCreate(Bundle savedInstanceState, PersistableBundle persistentState)");
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        String strProxyAction = this.getIntent().getAction();
        Log.d(TAG, "strProxyAction: " + strProxyAction);

        String strTargetFullAction;
        // Mapping examples: no action gives the full default-core action; "AceShotcutProxy.X.Y"
        // becomes "X.Y"; any other action is forwarded unchanged.
        if (true == StringHelper.IsNullOrEmpty(strProxyAction)) {
            strTargetFullAction = AceSplashActivityAbstract.MakeFullAction(PROXY_ACTION_DEFAULT_CORE);
        } else if (true == strProxyAction.startsWith(PROXY_ACTION_PREFIX)) {
            strTargetFullAction = strProxyAction.substring(PROXY_ACTION_PREFIX.length());
        } else {
            strTargetFullAction = strProxyAction;
        }

        Log.d(TAG, "strTargetFullAction: " + strTargetFullAction);

        // An implicit intent with only the action set, so the system resolves the target from
        // intent filters.
        Intent target = new Intent(strTargetFullAction);
        startActivity(target);
        // Finishing keeps the proxy out of the back stack.
        finish();
    }
}
