package cn.jiguang.unity.push;

/**
 * A BBS push: the page to open comes under the url key (JPushConfig.PUSH_URL_NAME).
 */
class JPushExtraSrc_Bbs extends JPushExtraSrc {
    private String url;

    public String getUrl() {
        return url;
    }
}
