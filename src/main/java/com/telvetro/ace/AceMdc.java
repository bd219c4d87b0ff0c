/*
 * Lazily loads channel settings from JSON held in manifest meta-data, decoded by MetaDataHelper
 * and parsed with Gson. Each accessor loads on its first call and returns the cached object
 * afterward.
 */
package com.telvetro.ace;

import com.telvetro.jean.android.MetaDataHelper;
import com.google.gson.Gson;

public class AceMdc {

    private static Channel channelCache;
    private static ChannelOpen channelOpenCache;
    private static Object channelProductConfigCache;
    private static final String CHANNEL_JSON_SRC_FN = "mdc_channel_json_src";
    private static final String CHANNEL_OPEN_JSON_SRC_FN = "mdc_channel_open_json_src";
    private static final String CHANNEL_PRODUCT_CONFIG_JSON_SRC_FN = "mdc_channel_product_config_json_src";

    /**
     * Parses the meta-data string under the given key into an instance of cls.
     */
    private static <T> T Load(Class<T> cls, String jsonCfgSrcMetaDataKey) {
        String strJsonSrc = MetaDataHelper.GetString_WithAlphabetEndec(jsonCfgSrcMetaDataKey);
        return new Gson().fromJson(strJsonSrc, cls);
    }

    static ChannelOpen O() {
        if (channelOpenCache == null) {
            channelOpenCache = Load(ChannelOpen.class, CHANNEL_OPEN_JSON_SRC_FN);
        }
        return channelOpenCache;
    }

    static Channel C() {
        if (channelCache == null) {
            channelCache = Load(Channel.class, CHANNEL_JSON_SRC_FN);
        }
        return channelCache;
    }

    /**
     * The first call fixes the cached object; later calls return it cast unchecked to whatever
     * type the caller names, whatever class they pass.
     */
    public static <T> T CpConfig(Class<T> cls) {
        if (channelProductConfigCache == null) {
            channelProductConfigCache = Load(cls, CHANNEL_PRODUCT_CONFIG_JSON_SRC_FN);
        }
        return (T) channelProductConfigCache;
    }

    static class Channel {

        public String lowsdk_channel_id;

        public int privacy_dialog_use_wrap_content;
        /**
         * Compared with 1 in AceApplicationAbstract.onCreate; any other value starts crash
         * reporting when the application is created.
         */
        public int init_bugly_after_agree_privacy_agreement;
        public int retry_grab_permission_delay_sec;
        public int retry_grab_permission_interval_sec;
        public int must_grab_permission_at_splash_activity;
    }

    static class ChannelOpen {

        public String privacy_agreement_url;
        public String privacy_agreement_url_en;
        public String user_agreement_url;
        public String user_agreement_url_en;
    }
}
