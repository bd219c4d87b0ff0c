/*
 * Serializes a request object to JSON with Gson, DES-encrypts it to Base64 under a fixed key, and
 * posts it as plain text through HttpClientHelper, returning the Thread that helper gives back.
 * When the reply arrives, the callback decrypts it with the same key, parses the JSON into the
 * caller's ack class, and hands the result, which may be null, to the caller's action. Request and
 * ack types extend the empty ReqAbstract and AckAbstract bases so that Post's generic bounds
 * accept them. Every ack inherits the ret status field, checked against RET_OK or RET_UNKNOWN.
 */
package com.telvetro.ace;

import android.util.Log;

import com.telvetro.jean.DesUtil;
import com.telvetro.jean.Do;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.jean.ParseMalformationException;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

 class HttpCmd {
    ////////////////////////////////////////////////////////////////////////////////
    //MESSAGES
    public static final String HTTP_CMD_ReqDeviceMsg = HttpCmd.SEGMENT_HTTP_CMD_PREFIX + ReqDeviceMsg.class.getSimpleName();
    public static final String HTTP_CMD_ReqTempActive = HttpCmd.SEGMENT_HTTP_CMD_PREFIX + ReqTempActive.class.getSimpleName();

    // ACK.ret
    public static final int RET_OK = 0;        // 正常
    public static final int RET_UNKNOWN = 1;    // 未知错误


    ////////////////////////////////////////////////////////////////////////////////
    //DEFS
    private static final String TAG = HttpCmd.class.getSimpleName();
    private static final String SEGMENT_HTTP_CMD_PREFIX = "http-cmd-";
    /**
     * The same key string encrypts requests and decrypts acks, so the server must use the matching
     * key.
     */
    private static final String HTTP_CMD_DES_KEY = "HTTP_CMD_DES_KEY";


    ////////////////////////////////////////////////////////////////////////////////
    //METHODS
    static abstract class ReqAbstract {
    }

    /**
     * Base of every ack; ret carries the server status, RET_OK (0) on success.
     */
    abstract static class AckAbstract {
        public int ret;
    }

    /**
     * Delegates to the five-argument Post with a default option whose proxy cache is disabled.
     */
    public static <R extends ReqAbstract, A extends AckAbstract> Thread Post(
            String url, final R req, final Class<A> ackClass, final Do.V1<A> ackAction) {
        HttpClientHelper.ReqOption reqOption = new HttpClientHelper.ReqOption().ChangeDisableProxyCache(true);
        return Post(url, req, ackClass, ackAction, reqOption);
    }

    public static <R extends ReqAbstract, A extends AckAbstract> Thread Post(
            String url, final R req, final Class<A> ackClass, final Do.V1<A> ackAction, HttpClientHelper.ReqOption reqOption) {
        String strReq = new Gson().toJson(req);

        String strEncryptedReq;
        try {
            // Any cipher setup or padding failure is rethrown unchecked below, so Post fails on
            // the caller's thread before anything is sent.
            strEncryptedReq = DesUtil.encrypt_FromPlainText_ToEncryptedBase64(strReq, HTTP_CMD_DES_KEY);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        return HttpClientHelper.Post_PlainText(url, strEncryptedReq, new Do.V1<String>() {
            @Override
            public void Do(String strEncryptedAck) {
                A ack;
                // A null reply is treated as "no ack" rather than an error; ackAction still runs
                // and receives null.
                if (strEncryptedAck == null) {
                    ack = null;
                } else {
                    try {
                        String strAck = DesUtil.decrypt_FromEncryptedBase64_ToPlainText(strEncryptedAck, HTTP_CMD_DES_KEY);
                        // Gson returns null for an empty decrypted body, which takes the same null
                        // path as a missing reply.
                        ack = new Gson().fromJson(strAck, ackClass);
                    } catch (IOException | NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
                        // A decrypt or decode failure is thrown from the callback, so ackAction is
                        // not called in that case.
                        throw new ParseMalformationException(e);
                    }
                }

                // The log names the ack class so the failing command can be identified; callers
                // must still handle a null ack.
                if (ack == null) {
                    Log.e(HttpCmd.TAG, "(" + ackClass.getSimpleName() + ")ack == null");
                }

                ackAction.Do(ack);
            }
        }, reqOption);
    }


    ////////////////////////////////////////////////////////////////////////////////
    //REQUEST DEFINITIONS
    public static class ReqDeviceMsg extends ReqAbstract {
        public String tempActiveId;
        public String deviceId;
        public int buildTimeVersionAppCode;   // app编译时版本号
        public int buildTimeVersionDllCode;     // dll编译时版本号
        public int runtimeVersionAppCode;   // app运行时版本号
        public int runtimeVersionDllCode;     // dll运行时版本号
        public String model; // 机器型号
        public String os;           // 操作系统版本
        public String jointChannelExpress;          // 联运包ID
    }

    /**
     * These fields are package-private, but Gson serializes them anyway, using the field names as
     * JSON keys.
     */
    public static class ReqTempActive extends ReqAbstract {
        String tempActiveId;
        String buildTimeVersion;
        String model; // 机器型号
        String os;           // 操作系统版本
        String jointChannelExpress;          // 联运包ID
    }


    ////////////////////////////////////////////////////////////////////////////////
    //ACK DEFINITION
    public static class AckDeviceMsg extends AckAbstract {
        String formerTempActiveId; // 以前用的一次性激活ID
        boolean reviewSpyFlag;
    }

    /**
     * Carries only the inherited ret status.
     */
    public static class AckTempActive extends AckAbstract {

    }
}
