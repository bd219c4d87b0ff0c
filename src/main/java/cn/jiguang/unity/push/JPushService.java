/*
 * Extends JCommonService and adds nothing beyond a log tag constant.
 */
package cn.jiguang.unity.push;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
    private static final String TAG = JPushService.class.getSimpleName();
}
