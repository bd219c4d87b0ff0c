/*
 * Tracks payments from request to confirmed order and reports them to a joint callback server. A
 * ReqPay is stored in a per-fancy_id history. Once the channel order id is known, the latest
 * request becomes an Order keyed by that id, which is persisted, serialized to JSON, encrypted and
 * posted. Only a SUCCESS reply removes the stored order; anything else leaves it for FlushAllOrder
 * to resend. Storage names include the strap solution index and the channel user id, so each user
 * and slot keeps separate records.
 */
package com.telvetro.ace;

import android.util.Log;

import com.telvetro.jean.DesUtil;
import com.telvetro.jean.Do;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.jean.StringHelper;
import com.telvetro.jean.android.PrefsMap;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.google.gson.Gson;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AceEspn {

    private static final String TAG = AceEspn.class.getSimpleName();
    private static final int HTTP_TIME_OUT_SEC = 6;

    private static final String REQUEST_PREFS_FILE_NAME_TEMPLATE = "ace_espn2_request_%d_%s";
    private static final String ORDER_PREFS_FILE_NAME_TEMPLATE = "ace_espn2_order_%d_%s";
    private static final String ESPN_API_URL_TEMPLATE = "{0}:{1}/";
    private PrefsMap<ReqPayHistory> requestListMap;
    private PrefsMap<Order> orderMap;

    private AceMainActivityAbstract mainActivity;

    /**
     * Requires a logged-in channel user; e.g. index 2 and user "u7" give the storage names
     * ace_espn2_request_2_u7 and ace_espn2_order_2_u7.
     */
    public AceEspn(AceMainActivityAbstract activity) {

        this.mainActivity = activity;

        int iStrapSlnIndex = LowSdkStrapSlnHelper.GetOrReadIndex();

        String channelUserId = mainActivity.getChannelUserId();
        if (StringHelper.IsNullOrEmpty(channelUserId)) {
            throw new RuntimeException("在Login成功之后创建" + getClass().getSimpleName());
        }

        String strRequestPrefsName = String.format(REQUEST_PREFS_FILE_NAME_TEMPLATE, iStrapSlnIndex, channelUserId);
        String strOrderPrefsName = String.format(ORDER_PREFS_FILE_NAME_TEMPLATE, iStrapSlnIndex, channelUserId);

        this.requestListMap = new PrefsMap<>(strRequestPrefsName, ReqPayHistory.class);
        this.orderMap = new PrefsMap<>(strOrderPrefsName, Order.class);
    }

    /**
     * Returns a fresh empty history when none is stored; it is only persisted once a caller puts
     * it back.
     */
    private ReqPayHistory getRequireHistory(String strFancyId) {
        ReqPayHistory requestList = this.requestListMap.Get(strFancyId);
        if (requestList == null) {
            requestList = new ReqPayHistory();
        }
        return requestList;
    }

    /**
     * Appends to the end, so when one fancy id has repeated requests, the newest one is the one
     * later turned into an order.
     */
    public void PutRequire(AceCmd.ReqPay reqPay) {
        ReqPayHistory requestList = getRequireHistory(reqPay.fancy_id);
        requestList.list.addLast(reqPay);
        this.requestListMap.Put(reqPay.fancy_id, requestList);
    }

    public AceCmd.ReqPay GetRequire(String strFancyId) {
        ReqPayHistory requestList = getRequireHistory(strFancyId);
        if (0 == requestList.list.size()) {
            return null;
        }
        return requestList.list.getLast();
    }

    /**
     * Pops the newest entry and writes the shortened list back, leaving an empty list stored when
     * it was the last one.
     */
    private boolean RemoveRequire(String strFancyId) {
        ReqPayHistory requestList = getRequireHistory(strFancyId);
        if (0 == requestList.list.size()) {
            return false;
        }
        requestList.list.removeLast();

        this.requestListMap.Put(strFancyId, requestList);

        return true;
    }

    /**
     * Returns false with no side effects when no request is pending. Otherwise the request leaves
     * the history before the order is stored and posted. In non-retry mode a successful post
     * reports AckPay to the activity.
     */
    public boolean TransformRequire_ToOrder_AndFlush(String strFancyId, String strChannelOrderId, String strChannelOrderExtInfo, boolean bRetryMode) {
        AceCmd.ReqPay reqPay = GetRequire(strFancyId);
        if (reqPay == null) {
            return false;
        }

        RemoveRequire(strFancyId);

        Order order = new Order(new Order.ChannelOrder(strChannelOrderId, strChannelOrderExtInfo), reqPay);
        this.PutAndFlushOrder(order, bRetryMode);

        return true;
    }

    private void PutAndFlushOrder(Order order, boolean bRetryMode) {
        this.orderMap.Put(order.channel_order.id, order);
        FlushOrder(order.channel_order.id, bRetryMode);
    }

    public Order GetOrder(String strChannelOrderId) {
        return this.orderMap.Get(strChannelOrderId);
    }

    /**
     * Re-posts every stored order in retry mode, so successes are removed without reporting AckPay
     * again.
     */
    public void FlushAllOrder() {
        for (String strChannelOrderId : this.orderMap.GetKeySet()) {
            FlushOrder(strChannelOrderId, true);
        }
    }

    /**
     * The order is read back from storage, so it must have been put first.
     */
    private void FlushOrder(final String channelOrderId, final boolean retryMode) {

        String plainText = ToReqText(GetOrder(channelOrderId));
        String strUrl = this.mainActivity.GetJointPayCallBackUrl();

        Log.d(TAG, "strUrl: " + strUrl);

        String encryptedText;
        try {
            // Any cryptography failure is rethrown unchecked, before any request is sent.
            encryptedText = DesUtil.encrypt_FromPlainText_ToEncryptedBase64(plainText, ESPN_API_URL_TEMPLATE);
        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }

        // [!!超时策略]
        HttpClientHelper.Post_PlainText(strUrl, encryptedText, new Do.V1<String>() {

            @Override
            public synchronized void Do(String ack_text) {
                boolean bOrderDone = false;
                do {
                    // A null reply counts as failure and keeps the order for a later retry.
                    if (ack_text == null) {
                        break;
                    }

                    if (!FromAckText(ack_text)) {
                        break;
                    }

                    if (false == retryMode) {
                        AceCmd.AckPay ackPay = new AceCmd.AckPay();
                        ackPay.pay_success = true;
                        mainActivity.ReportAckPay(ackPay);
                    }

                    bOrderDone = true;
                } while (false);

                if (bOrderDone) {
                    orderMap.Remove(channelOrderId);
                }
            }
        }, new HttpClientHelper.ReqOption().ChangeTimeOutMs(1000L * HTTP_TIME_OUT_SEC));
    }

    private String ToReqText(Order order) {
        return new Gson().toJson(order);
    }

    /**
     * Compares case-insensitively with the name SUCCESS, so "success" and "Success" pass, while
     * "fail" and "pending" keep the order.
     */
    private boolean FromAckText(String strAckText) {
        // ack_text: "success", "fail", "pending"
        if (strAckText.equalsIgnoreCase(AceEspn.RET.SUCCESS.toString())) {
            return true;
        }
        return false;
    }

    static class Order {

        public AceCmd.ReqPay req_pay = new AceCmd.ReqPay();

        static class ChannelOrder {

            public String id;
            public String ext_info;

            @Deprecated
            public ChannelOrder() {
            }

            ChannelOrder(String strId, String strExtInfo) {
                this.id = strId;
                this.ext_info = strExtInfo;
            }
        }

        public ChannelOrder channel_order = new ChannelOrder();

        /**
         * The no-arg constructor keeps channel_order and req_pay as empty objects instead of null.
         */
        @Deprecated
        public Order() {
        }

        Order(ChannelOrder channelOrder, AceCmd.ReqPay reqPay) {
            this.channel_order = channelOrder;
            this.req_pay = reqPay;
        }

    }

    /**
     * Stored as one value per fancy id; the end of the list holds the newest request.
     */
    static class ReqPayHistory {

        public LinkedList<AceCmd.ReqPay> list = new LinkedList<>();
    }

    private enum RET {
        SUCCESS,
        FAIL,
        PENDING
    }
}
