/*
 * Adds an int push_alert_templete field to the push extras model, named like
 * JPushConfig.PUSH_ALERT_TEMPLETE.
 */
package cn.jiguang.unity.push;

class JPushExtraSrc_SystemPush extends JPushExtraSrc {
    private int push_alert_templete;

    public int getPush_alert_templete() {
        return push_alert_templete;
    }

    public void setPush_alert_templete(int push_alert_templete) {
        this.push_alert_templete = push_alert_templete;
    }
}
