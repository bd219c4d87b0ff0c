/*
 * Holds the SDK's configuration records as static state, with one nested holder per record kind,
 * each keeping both the raw JSON text and the object Gson parses from it. Channel, Joint, Product
 * and Ext read their JSON from manifest metadata through MetaDataHelper, while DomainEntryVar and
 * Domain take it from the caller. Each SetUp stores the raw string before parsing, so
 * getRecJsonSrc returns the new text even when parsing then throws, and getRec stays null until a
 * SetUp succeeds. Product and Domain pick one URL entry from their lists using the index that
 * LowSdkStrapSlnHelper reads from shared preferences.
 */
package com.telvetro.lowsdk;

import com.telvetro.hotgo.VerInfo;
import com.telvetro.jean.android.MetaDataHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

public class LowSdkEnvir {
    /**
     * Data bag filled by LowSdkMainActivityAbstract.LowSdk_InitSdk and serialized with Gson, so
     * the field names become the JSON keys and renaming a field changes the output.
     */
    static class Param {
        public String DeviceId;
        public int StrapSlnIndex;
        public boolean GmMode;
        public boolean OverwriteTokenMode;
        public boolean NeedEnterDebugConsole;
        public boolean ReviewSpyFlag;
        public String ProductJsonSrc;
        public String ChannelJsonSrc;
        public String JointJsonSrc;
        public String ExtJsonSrc;
        public String DomainEntryVarJsonSrc;
        public String DomainJsonSrc;

        public String DllInfoListJsonSrc;
    }

    public static class Channel {
        public static class Rec {
            public String LowSdkChannelId;
            public int DisableGuestCs;
        }

        /**
         * Assigned only at the end of SetUp, so it stays null until SetUp has run without
         * throwing.
         */
        private static Rec rec;
        public static final Rec getRec() { return rec; }

        private static String strRecJsonSrc;

        public static String getRecJsonSrc() { return strRecJsonSrc; }

        private static final String MDK = "lowsdk_envir_channel_json_src";

        /**
         * Gson.fromJson returns null for null or empty input, so the check turns a missing
         * metadata entry into a JsonParseException; any earlier rec is then kept, while
         * strRecJsonSrc already holds the new text.
         */
        public static final void SetUp() {
            strRecJsonSrc = MetaDataHelper.GetString_WithAlphabetEndec(MDK);
            Rec rec = new Gson().fromJson(strRecJsonSrc, Rec.class);
            if (rec == null) throw new JsonParseException("rec == null");
            Channel.rec = rec;
        }
    }

    public static class Joint {
        public static class Rec {
            public String LowSdkJointId;
            public String JointChannelId;
            public String JointProductId;
            public String PackageName;

            /**
             * Separator for the express strings; ids "a", "b" and "c" give channel express "a~b"
             * and product express "a~b~c", and a null id appears as "null" through string
             * concatenation.
             */
            private static final String EXPRESS_SP = "~";

            public String GetJointChannelExpress() {
                return LowSdkJointId + EXPRESS_SP + JointChannelId;
            }

            /**
             * Built on the channel express, so both strings share the same leading part.
             */
            public String GetJointProductExpress() {
                return GetJointChannelExpress() + EXPRESS_SP + JointProductId;
            }
        }

        private static Rec rec;
        public static final Rec getRec() { return rec; }

        private static String strRecJsonSrc;

        public static String getRecJsonSrc() { return strRecJsonSrc; }

        private static final String MDK = "lowsdk_envir_joint_json_src";

        public static final void SetUp() {
            strRecJsonSrc = MetaDataHelper.GetString_WithAlphabetEndec(MDK);
            Rec rec = new Gson().fromJson(strRecJsonSrc, Rec.class);
            if (rec == null) throw new JsonParseException("rec == null");
            Joint.rec = rec;
        }
    }

    public static class Product {
        public static class Rec {
            public String LowSdkProductId;
            public String BuildTimeVersion;
            public String ImplyDomainId;
            public ArrayList<Url> UrlList;

            public static class Url {
                @Deprecated
                public String ImplyIp;

                private static final int DATA_VERSION = 2;

                public String GetWebDataRootUrl() { return GetHttpRootUrl() + "/data/v" + DATA_VERSION; }

                public String GetPortForwardRootUrl() { return GetHttpRootUrl() + "/port-forward"; }

                public String GetHttpRootUrl() { return "http://" + ImplyIp; }
            }

            /**
             * Parses BuildTimeVersion again on every call; nothing is cached.
             */
            public final VerInfo GetBuildTimeVerInfo() { return VerInfo.Parse(BuildTimeVersion); }

            public final Url GetUrl() {
                // An out-of-range stored index is clamped to 0; for example, stored index 3 with
                // two entries returns entry 0. An empty list still makes get(0) throw
                // IndexOutOfBoundsException.
                int index = LowSdkStrapSlnHelper.GetOrReadIndex_WithClamp(UrlList.size());
                return UrlList.get(index);
            }
        }

        private static Rec rec;
        public static final Rec getRec() { return rec; }

        private static String strRecJsonSrc;

        public static String getRecJsonSrc() { return strRecJsonSrc; }

        private static final String TAG = Product.class.getSimpleName();
        private static final String MDK = "lowsdk_envir_product_json_src";

        public static final void SetUp() {
            strRecJsonSrc = MetaDataHelper.GetString_WithAlphabetEndec(MDK);
            Rec rec = new Gson().fromJson(strRecJsonSrc, Rec.class);
            if (rec == null) throw new JsonParseException("rec == null");
            Product.rec = rec;
        }
    }

    public static class DomainEntryVar {
        public static class Rec {
            public static class Entry {
                /**
                 * Snake-case names match the JSON keys directly, because Gson maps keys by field
                 * name.
                 */
                public String domain_id;
                public int default_flag;
            }

            public ArrayList<Entry> entry_list;
        }

        private static Rec rec;
        public static final Rec getRec() { return rec; }

        private static String strRecJsonSrc;

        public static String getRecJsonSrc() { return strRecJsonSrc; }

        private static final String TAG = DomainEntryVar.class.getSimpleName();

        /**
         * Unlike the metadata-backed holders, the JSON text comes from the caller.
         */
        public static final void SetUp(String src) {
            strRecJsonSrc = src;
            Rec rec = new Gson().fromJson(strRecJsonSrc, Rec.class);
            if (rec == null) throw new JsonParseException("rec == null");
            DomainEntryVar.rec = rec;
        }
    }

    public static class Domain {
        public static class Rec {
            public String LowSdkDomainId = null;
            /**
             * Rec has a no-argument constructor, so Gson runs these initializers, and a JSON that
             * omits the key leaves an empty list rather than null.
             */
            public ArrayList<Url> InjectionUrlList = new ArrayList<Url>();

            public static class Url {
                public String WebServerUrl;
                public String LogicServerNetCmdUrl;
                public String SupportServerNetCmdUrl;
                public String LogicServerPureHttpUrl;
                public String SupportServerPureHttpUrl;
                public String BbsServerUrl;
                public String AssetBundleServerUrl;
            }

            public final Url GetInjectionUrl() {
                // Uses the same clamped index as Product, so both lists are indexed by one shared
                // strap setting.
                int index = LowSdkStrapSlnHelper.GetOrReadIndex_WithClamp(InjectionUrlList.size());
                return InjectionUrlList.get(index);
            }
        }

        private static Rec rec;
        public static final Rec getRec() { return rec; }

        private static String strRecJsonSrc;

        public static String getRecJsonSrc() { return strRecJsonSrc; }

        private static final String TAG = Domain.class.getSimpleName();

        public static final void SetUp(String src) {
            strRecJsonSrc = src;
            Rec rec = new Gson().fromJson(strRecJsonSrc, Rec.class);
            if (rec == null) throw new JsonParseException("rec == null");
            Domain.rec = rec;
        }
    }

    public static class Ext {
        /**
         * Has no fields, so Gson ignores every key; SetUp still needs non-empty JSON such as "{}",
         * and only the raw text is used downstream.
         */
        public static class Rec {
        }

        private static Rec rec;
        public static final Rec getRec() { return rec; }

        private static String strRecJsonSrc;

        public static String getRecJsonSrc() { return strRecJsonSrc; }

        private static final String MDK = "lowsdk_envir_ext_json_src";

        public static final void SetUp() {
            strRecJsonSrc = MetaDataHelper.GetString_WithAlphabetEndec(MDK);
            Rec rec = new Gson().fromJson(strRecJsonSrc, Rec.class);
            if (rec == null) throw new JsonParseException("rec == null");
            Ext.rec = rec;
        }
    }
}
