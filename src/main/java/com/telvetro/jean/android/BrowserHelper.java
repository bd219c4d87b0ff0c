package com.telvetro.jean.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserHelper {
    /**
     * Hands the url to whatever app views it, normally the browser.
     */
    public static void OpenUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
