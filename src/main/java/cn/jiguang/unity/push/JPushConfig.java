/*
 * Constants shared by the push classes: source ids that JPushActoin.OnUserOpenNotify switches on,
 * and key names found in the push extras JSON.
 */
package cn.jiguang.unity.push;

class JPushConfig {

    /// 推送系列前缀
    public static final String PUSH_SYSTEM_KEY = "system_push_";

    /// 推送来源
    public static final int PUSH_SRC_ID_APP = 1;
    /**
     * BBS pushes carry a url; OnUserOpenNotify returns true for them only when it opened in the
     * uni web view.
     */
    public static final int PUSH_SRC_ID_BBS = 10;
    /**
     * Equals the JPushExtraSrc field name that Gson fills by name; a missing key leaves 0, which
     * matches neither id.
     */
    public static final String PUSH_SRC_ID_NAME = "push_src_id";

    /**======================================================================  APP  BEGIN  =======================================================================*/
    public static final String PUSH_ALERT_TEMPLETE = "push_alert_templete";

    /**======================================================================     BBS  BEGIN  =======================================================================*/
    public static final String PUSH_URL_NAME = "url";
    /**======================================================================     BBS  END    =======================================================================*/

}
