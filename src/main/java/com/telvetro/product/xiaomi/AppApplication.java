/*
 * Application entry point that adds nothing to the base class's onCreate.
 */
package com.telvetro.product.xiaomi;

import com.telvetro.ace.AceApplicationAbstract;

public class AppApplication extends AceApplicationAbstract {
    private static final String TAG = AppApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
