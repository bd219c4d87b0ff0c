/*
 * Model that Gson parses push extras into, giving OnUserOpenNotify the source id.
 */
package cn.jiguang.unity.push;

class JPushExtraSrc {
    private int push_src_id;

    public int getPush_src_id() {
        return push_src_id;
    }

    public void setPush_src_id(int push_src_id) {
        this.push_src_id = push_src_id;
    }
}
