/*
 * Connects the game's MeiZuInterface calls to the Meizu game SDK. init registers the app ID and
 * key from string resources, login creates the game bar and signs in, charge starts an online
 * payment, and the lifecycle methods forward to the bar. State lives in static fields shared
 * across instances: login stores the user ID that charge sends, and charge stores the order ID and
 * menu that its payment callback reads when it reports the outcome. Until a login succeeds, uid is
 * null, and charge sends a null user ID.
 */
package com.ww.charge.sdkHelp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.obreno.wawapak.party3.MeiZuInterface;
import com.obreno.wawapak.sdk.util.ChargeMenu;
import com.obreno.wawapak.sdk.util.SdkUtil;
import com.meizu.gamesdk.model.callback.MzLoginListener;
import com.meizu.gamesdk.model.callback.MzPayListener;
import com.meizu.gamesdk.model.model.LoginResultCode;
import com.meizu.gamesdk.model.model.MzAccountInfo;
import com.meizu.gamesdk.online.core.MzGameBarPlatform;
import com.meizu.gamesdk.online.core.MzGameCenterPlatform;
import com.meizu.gamesdk.online.model.model.MzBuyInfo;
import com.wawagame.qmgd.mz.R;
import com.ww.charge.entity.ChargeFastMenuInfoEntity;
import com.ww.charge.entity.ChargeMenuInfoEntity;
import com.ww.charge.entity.ChargeRequestLXMoneyEntity;
import com.ww.platform.utils.ChargeUtils;
import com.ww.platform.utils.LoginUtil;
import com.ww.platform.utils.PhoneTool;

import java.text.DecimalFormat;

public class MeiZuHelper implements MeiZuInterface {
    private String TAG = "MeiZuHelper......";
    /**
     * Set only on LOGIN_SUCCESS, and never cleared here, not even by logout.
     */
    private static String uid;
    /**
     * Overwritten by each charge call and read by the payment callback when it fires, so the
     * callback reports whatever the latest charge stored.
     */
    private static String Orderid;
    private static Object menu;
    /**
     * Public and static, so other code can reach the same bar that login creates and the lifecycle
     * hooks drive.
     */
    public static MzGameBarPlatform mzGameBarPlatform;

    @Override
    public void init(Context Mcontext) {
        // The same meizu_appid resource is also sent with the login success and with each payment.
        MzGameCenterPlatform.init(Mcontext, Mcontext.getString(R.string.meizu_appid), Mcontext.getString(R.string.meizu_appkey));
    }

    @Override
    public void login(Activity Mcontext) {
        // The game bar is created on each login, on PhoneTool's activity rather than the argument.
        // It stays null until then, which is why the lifecycle hooks check for null. The bar of an
        // earlier login is destroyed first.
        if (mzGameBarPlatform != null)
            mzGameBarPlatform.onActivityDestroy();
        mzGameBarPlatform = new MzGameBarPlatform(PhoneTool.getActivity(), 3);
        mzGameBarPlatform.onActivityCreate();
        // The outcome arrives in onLoginResult. Success passes the user ID and session to
        // LoginUtil and shows the game bar; cancel and every other code call loginFailed.
        MzGameCenterPlatform.login(PhoneTool.getActivity(),
                new MzLoginListener() {
                    @Override
                    public void onLoginResult(int code, MzAccountInfo accountInfo, String errorMsg) {

                        Log.i(TAG, "meizu:code=" + code + (",accountInfo=" + accountInfo) + (",errorMsg=" + errorMsg));
                        switch (code) {
                            case LoginResultCode.LOGIN_SUCCESS:
                                String uid = accountInfo.getUid();
                                String session = accountInfo.getSession();
                                // The local uid shadows the static field, so the class name is
                                // needed to store it where charge reads it.
                                MeiZuHelper.uid = uid;
                                // 83: Meizu login channel
                                LoginUtil.LoginSuccess(uid, session, PhoneTool.getActivity().getString(R.string.meizu_appid), 83);
                                Log.i(TAG, "meizu:mzGameBarPlatform=" + mzGameBarPlatform);
                                mzGameBarPlatform.showGameBar();
                                Log.i(TAG, "登录成功！\r\n 用户名：" + accountInfo.getName() + "\r\n Uid：" +
                                        accountInfo.getUid());
                                break;
                            case LoginResultCode.LOGIN_ERROR_CANCEL:
                                Log.i(TAG, "用户取消登陆操作: " + errorMsg + " , code = " + code);
                                LoginUtil.loginFailed();
                                break;
                            default:
                                Log.i(TAG, "登录失败 : " + errorMsg + " , code = " + code);
                                LoginUtil.loginFailed();
                                break;
                        }
                    }
                });

    }

    @Override
    public void charge(Activity Mcontext, Object menu, String orderid) {
        // orderid carries "orderId,sign,createTime"
        String[] attrs = orderid.split(",");
        Orderid = attrs[0];
        MeiZuHelper.menu = menu;
        Log.i(TAG, "meizu:orderid=" + orderid + (",uid=" + uid) + (",MeiZuHelper.Orderid=" + Orderid) + (",sign=" + attrs[1])
                + (",creattime=" + Long.parseLong(attrs[2])));
        String menuname = null;
        double money = 0;
        // Always formats with two decimals, so 6.5 is sent as 6.50 and 6 as 6.00.
        DecimalFormat df = new DecimalFormat("0.00");
        // The two menu types keep amounts in different units. The fast menu's amount is used as
        // whole units, while the selected ChargeMenuInfoEntity amount is scaled by 0.01, so 650
        // becomes 6.50. A menu of neither type leaves the name null and the amount 0, sent as
        // 0.00.
        if (menu instanceof ChargeFastMenuInfoEntity) {
            menuname = ((ChargeFastMenuInfoEntity) menu).getMenuName();
            money = ((ChargeFastMenuInfoEntity) menu).getMoney() * 1.0;
        } else if (menu instanceof ChargeMenuInfoEntity) {
            menuname = ((ChargeMenuInfoEntity) menu).getName().get(
                    ((ChargeMenuInfoEntity) menu).getSelItem());
            money = ((ChargeMenuInfoEntity) menu).getMoney().get(
                    ((ChargeMenuInfoEntity) menu).getSelItem()) * 0.01;
        }
        Log.i(TAG, "meizu:money=" + df.format(money));
        MzBuyInfo mzpayinfo = new MzBuyInfo();
        mzpayinfo.setAppid(PhoneTool.getActivity().getString(R.string.meizu_appid));
        mzpayinfo.setUserUid(uid);
        mzpayinfo.setOrderId(Orderid);
        mzpayinfo.setSignType("md5");
        // The sign from the order string is lowercased before it is sent with signType md5.
        mzpayinfo.setSign(attrs[1].toLowerCase());
        mzpayinfo.setBuyCount(1);
        // Order amount and per-unit price are the same string because the buy count is 1.
        mzpayinfo.setOrderAmount(df.format(money));
        mzpayinfo.setProductId("0");
        mzpayinfo.setProductSubject(menuname);
        mzpayinfo.setPerPrice(df.format(money));
        mzpayinfo.setCreateTime(Long.parseLong(attrs[2]));
        MzGameCenterPlatform.payOnline(PhoneTool.getActivity(),
                mzpayinfo.toBundle(), new MzPayListener() {
                    @Override
                    public void onPayResult(int code, Bundle info, String errorMsg) {

                        Log.i(TAG, "meizu:code=" + code + (",info=" + info) + (",errorMsg=" + errorMsg));
                        boolean chargeState = false;
                        int reportValue = 0;
                        String result = "";
                        int payStatus = 0;
                        String payResult = "";
                        // Code 0 counts as success and 2 as cancel; any other code is a failure.
                        // Each case sets payStatus to 0, 2 or 1 for Lua, and reportValue to
                        // SUCCEED or FAILED for the server report.
                        switch (code) {
                            case 0: // 支付成功
                                chargeState = true;
                                reportValue = ChargeRequestLXMoneyEntity.RESULT.SUCCEED;
                                result = "SUCCESS";
                                payStatus = 0;
                                // Joining with an empty string turns a null errorMsg into the text
                                // null instead of passing null on.
                                payResult = "" + errorMsg;
                                break;
                            case 2: // 支付取消
                                chargeState = false;
                                reportValue = ChargeRequestLXMoneyEntity.RESULT.FAILED;
                                result = "CANCEL";
                                payStatus = 2;
                                payResult = "" + errorMsg;
                                break;
                            default: // 支付失败,其他错误码
                                Log.i(TAG, "支付失败 : " + errorMsg + " , code = " + code);
                                chargeState = false;
                                reportValue = ChargeRequestLXMoneyEntity.RESULT.FAILED;
                                result = "FAILED";
                                payStatus = 1;
                                payResult = "" + errorMsg;
                                break;
                        }
                        // 向服务器发送结果
                        ChargeUtils
                                .chargeReportState(ChargeUtils
                                        .serializeChargeRequestLXMoneyEntity(SdkUtil
                                                .genChargeRequestLXMoneyEntity(Orderid,
                                                        MeiZuHelper.menu, "", reportValue, result)));
                        // The server report goes first, then the local charge state, then the Lua
                        // notice tagged with the Meizu flag.
                        ChargeUtils.chargeState(chargeState);
                        ChargeUtils.payState2Lua(payStatus, ChargeMenu.FLAG_MEIZU, payResult);
                    }
                });

    }

    @Override
    public void logout(Activity Mcontext) {
        // logoutSuccess is called right after the SDK call and the bar's destruction, without
        // waiting for any result from the SDK.
        MzGameCenterPlatform.logout(PhoneTool.getActivity());
        Log.i(TAG, "meizu:onDestroy() mzGameBarPlatform=" + mzGameBarPlatform);
        // The bar is destroyed on logout as well as in onDestroy.
        if (mzGameBarPlatform != null)
            mzGameBarPlatform.onActivityDestroy();
        LoginUtil.logoutSuccess();
    }

    @Override
    public void onDestroy() {
        if (mzGameBarPlatform != null)
            mzGameBarPlatform.onActivityDestroy();
    }

    @Override
    public void onReSume() {
        Log.i(TAG, "meizu:onReSume() mzGameBarPlatform=" + mzGameBarPlatform);
        if (mzGameBarPlatform != null)
            mzGameBarPlatform.onActivityResume();

    }

    @Override
    public void onPause() {
        Log.i(TAG, "meizu:onPause() mzGameBarPlatform=" + mzGameBarPlatform);
        if (mzGameBarPlatform != null)
            mzGameBarPlatform.onActivityPause();
    }

}
