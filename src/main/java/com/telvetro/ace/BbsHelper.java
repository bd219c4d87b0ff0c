/*
 * Opens the forum welcome page for the stored forum email. It builds a query URL from two stored
 * values. The URL is sent to Unity when a Unity activity is current and to an external browser
 * otherwise. It returns which path was taken, or BBS_NAME_EMPTY with a toast when no email is
 * stored.
 */
package com.telvetro.ace;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.telvetro.acesdk.R;
import com.telvetro.jean.Do;
import com.telvetro.jean.StringHelper;
import com.unity3d.player.UnityPlayer;

public class BbsHelper {
  /**
   * This is the same text as PREFS_FIELD_BBS_EMAIL, but here it is used as a query parameter name,
   * not as a preference key.
   */
  private static final String WELCOME_BBS_EMAIL = "bbs_email";
  private static final String WELCOME_RE_URL = "re_url";
  private final static String PREFS_FIELD_WELCOME_URL = "welcome_url";
  private static final String PREFS_FIELD_BBS_EMAIL = "bbs_email";
  private static final String TYPE_OPEN_BBS_URL = "type_open_bbs_url";

  private static final String TAG = BbsHelper.class.getSimpleName();

  public enum OpenBbsUrlWelcomeUrlResult {
    BBS_NAME_EMPTY,
    OPEN_IN_UNI_WEB_VIEW,
    OPEN_IN_EXTERNAL_BROWER,
  };

  public static OpenBbsUrlWelcomeUrlResult OpenBbsUrlWelcomeUrl(Context context) {
    return OpenBbsUrlWelcomeUrl(context, null);
  }
  public static OpenBbsUrlWelcomeUrlResult OpenBbsUrlWelcomeUrl(final Context context, Do.R0<String> reUrlGetCb) {
    String strBbsEmail = AceUtils.GetSharedPrefs_WithDes(PREFS_FIELD_BBS_EMAIL);
    String strWelcomeUrl = AceUtils.GetSharedPrefs_WithDes(PREFS_FIELD_WELCOME_URL);
    // id不存在，则未创建用户
    if (StringHelper.IsNullOrEmpty(strBbsEmail)) {
      Log.d(TAG, "strBbsName.isEmpty() == true");
      Toast.makeText(context, R.string.ace_bbs_need_create_role, Toast.LENGTH_SHORT).show();

      return OpenBbsUrlWelcomeUrlResult.BBS_NAME_EMPTY;
    }

    String reUrl = reUrlGetCb == null ? "" : Uri.encode(reUrlGetCb.Do());
    String strWelcomeQuery = strWelcomeUrl + "?"
      + WELCOME_BBS_EMAIL + "=" + Uri.encode(strBbsEmail)
      + "&"
      + WELCOME_RE_URL +"=" + reUrl;

    Log.d(TAG, "strWelcomeQuery: " + strWelcomeQuery);
    // 跳轉論壇
    if (UnityPlayer.currentActivity != null) {
      Log.d(TAG, "Open in UniWebView");
      NtuHelper.SendMessage_ToUnity(TYPE_OPEN_BBS_URL, strWelcomeQuery);
      return OpenBbsUrlWelcomeUrlResult.OPEN_IN_UNI_WEB_VIEW;
    } else {
      Log.d(TAG, "Open in External Browser");
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(strWelcomeQuery));
      // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(intent);

      return OpenBbsUrlWelcomeUrlResult.OPEN_IN_EXTERNAL_BROWER;
    }
  }
}
