package cn.jiguang.unity.push;

import android.content.Context;
import android.content.Intent;

import com.telvetro.ace.AceSplashActivityAbstract;
import com.telvetro.ace.BbsHelper;
import com.telvetro.jean.Do;
import com.google.gson.Gson;

public class JPushActoin {
    private static final String TAG = JPushActoin.class.getSimpleName();
    static final private String ACE_JPUSH_ACTOIN_CORE = "ACE_JPUSH_ACTOIN";

    /**
     * Returns true only when the notification is handled here. An app push always starts the
     * action; a BBS push counts only if it opened in the uni web view. A missing push_src_id
     * parses as 0 and returns false, as do empty or malformed extras.
     */
    public static boolean OnUserOpenNotify(Context context, final String extras) {
        JPushExtraSrc src;
        try {
            src = new Gson().fromJson(extras, JPushExtraSrc.class);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (src == null) return false;
        switch (src.getPush_src_id()) {
            case JPushConfig.PUSH_SRC_ID_APP: {
                String action = AceSplashActivityAbstract.MakeFullAction(JPushActoin.ACE_JPUSH_ACTOIN_CORE);
                Intent i = new Intent(action);
                // The push SDK hands over a non-Activity context, which needs NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                return true;
            }
            case JPushConfig.PUSH_SRC_ID_BBS: {
                if (BbsHelper.OpenBbsUrlWelcomeUrl(context, new Do.R0<String>() {
                    @Override
                    public String Do() {
                        // A malformed BBS payload yields an empty URL instead of throwing.
                        try {
                            return new Gson().fromJson(extras, JPushExtraSrc_Bbs.class).getUrl();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return "";
                    }
                }) == BbsHelper.OpenBbsUrlWelcomeUrlResult.OPEN_IN_UNI_WEB_VIEW)
                    return true;
                // Any other open result falls through to false.
                break;
            }
        }
        return false;
    }
}
