/*
 * Plain data carriers for channel SDK commands: request and acknowledgement pairs for login,
 * logout, exit and payment, plus a role-data report. They hold fields only; AceEspn stores ReqPay
 * in payment histories and sends AckPay with pay_success set.
 */
package com.telvetro.ace;

public class AceCmd {

    public static class AckLogin {

        public static class UserInfo {

            public String channel_user_id;
            public String channel_user_show_name;
            public String channel_token;
            /**
             * Defaults to an empty string, so unset extension data is never null on a new
             * UserInfo.
             */
            public String channel_ext = "";

            String joint_product_id;
            String joint_channel_id;
        }

        public boolean login_success;
        /**
         * Created eagerly so callers can fill user fields without a null check.
         */
        public UserInfo userinfo = new UserInfo();
        String custom_params;
    }

    public static class ReqLogin {
        String custom_params;
    }

    public static class AckLogout {

        public boolean logout_success;
        String custom_params;
    }

    public static class ReqLogout {

        String custom_params;
    }

    public static class AckExit {

        public boolean exit_success;
        boolean channel_support_exit_dialog;
    }

    public static class ReqExit {

    }

    public static class AckPay {

        public boolean pay_success;
        String fancy_id;
    }

    public static class ReqPay {

        /**
         * Key under which AceEspn files this request in its pending history.
         */
        public String fancy_id;
        public String call_back_info;
        public int item_total_price_penny; // 分为单位
        public String item_name;
        public int item_count;
    }

    public static class SubmitRoleData {

        public static final String EXT_DATA_ENTER_SERVER = "enterServer";
        public static final String EXT_DATA_CREATE_ROLE = "createRole";
        public static final String EXT_DATA_LEVEL_UP = "levelUp";
        public static final String EXT_DATA_EXIT_SERVER = "exitServer";

        public String strEventId;
        public String strRoleId;
        public String strRoleName;
        public int iRoleLevel;
        public int iVipLevel;
        public String strServerName;
        public int iServerId;
        public int iGoldRemain;
        public String strUnionName;
        public long lRoleCreateTsms;
    }
}
