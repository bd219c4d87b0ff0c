/*
 * Bridges the base activity's login, pay and exit requests to MiCommplatform and turns the SDK's
 * callbacks back into AceCmd acks. OnReqLogin passes this activity as the listener, so
 * finishLoginProcess receives the result and saves the session that OnReqExit later requires.
 * OnReqPay routes its result to finishPayProcess in the same way. Logout is reported as
 * unsupported and throws if it is requested.
 */
package com.telvetro.product.xiaomi;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.telvetro.ace.AceCmd;
import com.telvetro.ace.AceMainActivityAbstract;
import com.telvetro.jean.Do;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.List;

public class MainActivity extends AceMainActivityAbstract implements OnLoginProcessListener, OnPayProcessListener {
	private static final String TAG = "MiGameSDK";
	private String session;
	/**
	 * This field is static, so the last successful account outlives this activity instance, unlike
	 * session.
	 */
	private static MiAccountInfo accountInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);




	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean IsChannelSupportExitDialog() {
		return true;
	}

	@Override
	protected boolean IsChannelSupportLogout() {
		return false;
	}

	@Override
	protected void OnReqLogin(AceCmd.ReqLogin req) {
		// Marks user consent before starting login, as SplashActivity also does after the privacy
		// agreement.
		MiCommplatform.getInstance().onUserAgreed(this);
		MiCommplatform.getInstance().miLogin(this, this);
	}

	@Override
	protected void OnReqLogout(AceCmd.ReqLogout req) {
		throw new RuntimeException("Not Support");
	}

	@Override
	protected void OnReqExit(AceCmd.ReqExit req) {
		// With no session, meaning no successful login in this instance, nothing calls miAppExit
		// and no exit ack is reported.
		if (!TextUtils.isEmpty(session)){
			MiCommplatform.getInstance().miAppExit(this, new OnExitListner() {
				@Override
				public void onExit(int code) {
					Log.e(TAG, "onExit: " + code);
					AceCmd.AckExit ack = new AceCmd.AckExit();
					// 10001: 退出成功
					ack.exit_success = (code == 10001);
					ReportAckExit(ack);
				}
			});
		}
	}

	@Override
	protected void OnSubmitRoleData(AceCmd.SubmitRoleData data) {

	}

	@Override
	protected void AsyncBuildFancyShowInfoList(List<String> fancyIdList, Do.V1<List<FancyShowInfo>> onBuildFinish) {
		// Reports back at once with null instead of a list.
		onBuildFinish.Do(null);
	}

	@Override
	protected void OnReqPay(AceCmd.ReqPay req) {
		// Integer division drops fractions, so 1999 pennies becomes 19.
		int price = req.item_total_price_penny/100;
		MiBuyInfo mibuyInfo = new MiBuyInfo();
		// The same callback text serves as both the order id and the user info.
		mibuyInfo.setCpOrderId(req.call_back_info);
		mibuyInfo.setCpUserInfo(req.call_back_info);
		mibuyInfo.setAmount(price);	//设置支付金额（人民币）
		try{
			MiCommplatform.getInstance().miUniPay(this, mibuyInfo, this);
		}catch(Exception e){
			// If the SDK call throws, the error is only printed and no pay ack is sent.
			e.printStackTrace();
		}
	}

	@Override
	public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
		// Code 0 means success. Every other code reports a failed login, and -18006 only changes
		// the log message.
		if (code == 0) {
			MainActivity.accountInfo = accountInfo;
			session = accountInfo.getSessionId();

			Log.i(TAG, "MSG_LOGIN_SUCCESS\nuid:"
					+ accountInfo.getUid() + "\nsessionId:"
					+ accountInfo.getSessionId() + "\nnikeName:"
					+ accountInfo.getNikename());

			AceCmd.AckLogin ack = new AceCmd.AckLogin();
			ack.login_success = true;
			ack.userinfo.channel_user_id = accountInfo.getUid();
			ack.userinfo.channel_user_show_name = accountInfo.getNikename();
			// The session id is forwarded as the channel token.
			ack.userinfo.channel_token = accountInfo.getSessionId();
			ReportAckLogin(ack);

		} else {
			if (-18006 == code) {
				Log.i(TAG, "MSG_DO_NOT_REPEAT_OPERATION");
                AceCmd.AckLogin ack = new AceCmd.AckLogin();
                ack.login_success = false;
                ReportAckLogin(ack);
				return;
			}
			Log.i(TAG, "MSG_LOGIN_FAILED");
            AceCmd.AckLogin ack = new AceCmd.AckLogin();
            ack.login_success = false;
            ReportAckLogin(ack);
		}
	}

	@Override
	public void finishPayProcess(int code) {
		// The switch only picks a log message; the ack below depends only on whether code is 0.
		switch (code) {
			case 0:
				Log.i(TAG, "demo_payment_success");
				break;
			case -18004:
			case -12:
				Log.i(TAG, "demo_payment_cancel");
				break;
			case -18006:
				Log.i(TAG, "demo_islogin");
				break;
			case -102:
				Log.i(TAG, "demo_payment_please_login");
				break;
			case -18003:
				Log.i(TAG, "demo_payment_failed");
				break;
			default:
				break;
		}
		AceCmd.AckPay ack = new AceCmd.AckPay();
		ack.pay_success = (code == 0);
		ReportAckPay(ack);
	}
}
