/*
 * Bridges login and logout between the script side and the platform SDKs. The entry methods
 * (LoginSdk, Logout, SerVerLoginSuccess) run on the UI thread and store caller-supplied callback
 * ids in static fields. They then start an SDK login or exit, or take the local path. Later, the
 * result methods pass a string plus the matching stored id to ChargeUtils.getLuaJavaBridge. Until
 * an entry method has run, every id is still 0, so result methods rely on that call order. The
 * server-issued user id and password are kept statically as well.
 */
package com.ww.platform.utils;

import com.obreno.wawapak.party3.QH360PayNewInterface;
import com.obreno.wawapak.party3.WeiXinLoginInterface;
import com.obreno.wawapak.sdk.util.CustommizeVersionUtil;
import com.obreno.wawapak.sdk.util.SDKConstants;
import com.obreno.wawapak.sdk.util.SdkUtil;
import com.wawagame.qmgd.mz.R;

public class LoginUtil {
	/**
	 * Each of these ids starts at 0 and is replaced when the matching entry method runs on the UI
	 * thread.
	 */
	public static int loginSuccessFunctionid = 0;
	public static int LoginFailedFunctionid = 0;
	public static int loginlocalFunctionid = 0;
	public static int logoutsuccessFunctionid = 0;
	public static int logoutfailedFunctionid = 0;
	public static int logoutlocalFunctionid = 0;
	/**
	 * This field is distinct from loginSuccessFunctionid. It is set by SerVerLoginSuccess and read
	 * only by setWeiXinPersonInfo.
	 */
	public static int loginsuccessfunctionid = 0;
	// 服务器返回的娃娃大厅的userID
	public static String wawaUserid = null;
	public static String wawaPassword = null;
	/**
	 * 
	 * @param loginSuccess登录成功 ，回调函数 的函数id
	 * @param LoginFailed登录失败
	 */

	public static void LoginSdk(final int loginSuccess, final int LoginFailed,
			final int loginlocal) {
		// The ids are assigned inside the runnable, so they are stored only once the UI thread
		// runs it, not when LoginSdk returns.
		PhoneTool.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogWawa.i("wawa:login LoginUtil:LoginSdk loginSuccess="
						+ loginSuccess + ",LoginFailed=" + LoginFailed
						+ ",loginlocal=" + loginlocal);
				loginSuccessFunctionid = loginSuccess;
				LoginFailedFunctionid = LoginFailed;
				loginlocalFunctionid = loginlocal;
				// Only the exact resource text "true" selects SDK login. Any other value calls
				// loginLocal at once, which fires the loginlocal callback with "yes".
				if (PhoneTool.getActivity().getString(R.string.is_other_login)
						.equals("true")) {
					SdkUtil.loginSdk(PhoneTool.getActivity());
				} else {
					loginLocal();
				}
			}
		});
	}

	/**
	 * Stores the server credentials, then notifies whichever SDKs are enabled; the WeChat and 360
	 * branches are independent, so both can run. For WeChat, the password is expected to have
	 * three colon-separated parts. For example, "a:b:c" stores the account "b,c" and calls
	 * loginSuccess("b"). Any other part count skips the notification. A null password would throw
	 * NullPointerException at split inside this branch.
	 */
	public static void SerVerLoginSuccess(
			final int loginsuccessfunctionid, final String userid,final String password){
		PhoneTool.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogWawa.i("wawa:SerVerLoginSuccess loginsuccessfunctionid="
						+ loginsuccessfunctionid + ",userid=" + userid);
				wawaUserid = userid;
				wawaPassword = password;
				LoginUtil.loginsuccessfunctionid = loginsuccessfunctionid;
				/**
				 * 微信登录成功  datas:微信多媒体关联id，微信返回的openid，unionid
				 */
				if (CustommizeVersionUtil.getSDKPlatform(SDKConstants.NAME_WEIXINLOGIN,
						PhoneTool.getActivity())) {
					WeiXinLoginInterface weixin = (WeiXinLoginInterface) SdkUtil
							.getSDKHELPER(SDKConstants.TAG_WEIXINLOGIN);
					if (weixin!=null) {
						String[] datas=password.split(":");
						LogWawa.i("weixin:datas="+datas.toString()+",datas.length="+datas.length);
						if (datas.length==3) {
							PhoneTool.putAccount(datas[1]+","+datas[2]);
							weixin.loginSuccess(datas[1]);
						}
					}
				}
				/**
				 * 360登录接口
				 */
				if (CustommizeVersionUtil.getSDKPlatform(SDKConstants.NAME_360NEW,
						PhoneTool.getActivity())) {
					QH360PayNewInterface sdk360new = (QH360PayNewInterface) SdkUtil
							.getSDKHELPER(SDKConstants.TAG_360NEW);
					LogWawa.i("360sdk:sdk360new="+sdk360new);
					if (sdk360new!=null) {
						sdk360new.loginsuccess(0, userid);
						LogWawa.i("360sdk:sdk360new  userid="+userid);
					}
				}
			}
		});
	}
	
	/**
	 * Only raises the WeChat failure flag on PhoneTool; no script callback is fired from here.
	 */
	public static void SerVerLoginFailed(){
		PhoneTool.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhoneTool.isWxLoginFailed=true;
				LogWawa.i("PhoneTool.isWxLoginFailed="+PhoneTool.isWxLoginFailed);
			}
		});
	}

	
	
	public static void SwitchAccount(final int loginSuccess,
			final int LoginFailed, final int loginlocal) {
		PhoneTool.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});

	}

	/**
	 * Stores the three logout ids before calling SdkUtil.exit, so the SDK's later result can reach
	 * logoutSuccess, logoutFailed or logoutLocal with the right id.
	 */
	public static void Logout(final int logoutsuccess, final int logoutfailed,
			final int logoutlocal) {
		PhoneTool.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LogWawa.i("wawa:login LoginUtil:Logout logoutsuccess="
						+ logoutsuccess + ",logoutfailed=" + logoutfailed
						+ ",logoutlocal=" + logoutlocal);
				logoutsuccessFunctionid = logoutsuccess;
				logoutfailedFunctionid = logoutfailed;
				logoutlocalFunctionid = logoutlocal;
				SdkUtil.exit(PhoneTool.getActivity());
			}
		});

	}

	/**
	 * @Description 登录成功的回调函数
	 * 
	 */
	public static void LoginSuccess(String username, String password,
			String mid, int loginType) {
		LogWawa.i("wawa:LoginUtil:LoginSuccess username=" + username
				+ ",mid=" + mid + ",loginType="
				+ loginType);
		// The payload joins four fields with semicolons. For example, "u", "p", "m" and 2 become
		// "u;p;m;2".
		ChargeUtils.getLuaJavaBridge(loginSuccessFunctionid, username + ";"
				+ password + ";" + mid + ";" + loginType);
	}

	/**
	 * @Description 登录失败的回调函数
	 * 
	 */
	public static void loginFailed() {
		LogWawa.i("wawa:LoginUtil:loginFailed.............");
		// The failure, local and logout callbacks all send the fixed text "yes"; only the stored
		// id tells them apart.
		ChargeUtils.getLuaJavaBridge(LoginFailedFunctionid, "yes");
	}

	public static void loginLocal() {
		LogWawa.i("wawa:LoginUtil:loginLocal.............");
		ChargeUtils.getLuaJavaBridge(loginlocalFunctionid, "yes");
	}

	/**
	 * @Description 退出成功的回调函数
	 * 
	 */
	public static void logoutSuccess() {
		LogWawa.i("wawa:LoginUtil: logoutSuccess.............");
		ChargeUtils.getLuaJavaBridge(logoutsuccessFunctionid, "yes");
	}

	/**
	 * @Description 退出失败的回调函数
	 * 
	 */
	public static void logoutFailed() {
		LogWawa.i("wawa:LoginUtil: logoutFailed.............");
		ChargeUtils.getLuaJavaBridge(logoutfailedFunctionid, "yes");
	}

	/**
	 * @Description 退出回到游戏首页的回调函数
	 * 
	 */
	public static void logoutLocal() {
		LogWawa.i("wawa:LoginUtil: logoutLocal.............");
		ChargeUtils.getLuaJavaBridge(logoutlocalFunctionid, "yes");
	}
	/**
	 * @param result
	 * 微信详细登录信息
	 */
	public static void setWeiXinPersonInfo(String result){
		// This uses the id stored by SerVerLoginSuccess, not the one stored by LoginSdk.
		ChargeUtils.getLuaJavaBridge(loginsuccessfunctionid, result);
	}
}
