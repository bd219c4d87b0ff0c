/*
 * Plain holder for two values assigned to the app.
 */
package com.telvetro.product.xiaomi;

public class CpConfig {
        /** CP分配的APPID */
        public String app_id;
        /** CP分配的键值 */
        public String app_key;
}
