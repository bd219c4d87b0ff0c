/*
 * Runs a shortcut action made of the SDK action prefix plus a core name; only the open-BBS core is
 * handled, and other cores are ignored.
 */
package com.telvetro.ace;

import android.app.Activity;

class AceShortCutAction {

    private static final String TAG = AceShortCutAction.class.getSimpleName();
    private static final String SHORT_CUT_OPEN_BBS_CORE = "ACE_SHORTCUT_OPEN_BBS";


    static void TryHandleAction(Activity activity, String strFullAction) {
        // Null becomes empty so the prefix test cannot throw.
        if (strFullAction == null) {
            strFullAction = "";
        }

        String strPrefix = AceSplashActivityAbstract.MakeActionPrefix();
        if (false == strFullAction.startsWith(strPrefix)) {
            return;
        }

        String strActionCore = strFullAction.substring(strPrefix.length());
        switch (strActionCore) {
            case SHORT_CUT_OPEN_BBS_CORE: {
                TryOpenBbsAction(activity);
                break;
            }
        }
    }

    /**
     * The activity is closed only when the page opened in an external browser.
     */
    private static void TryOpenBbsAction(Activity activity) {
        BbsHelper.OpenBbsUrlWelcomeUrlResult result = BbsHelper.OpenBbsUrlWelcomeUrl(activity);
        if (result == BbsHelper.OpenBbsUrlWelcomeUrlResult.OPEN_IN_EXTERNAL_BROWER) {
            activity.finish();
        }
    }
}
