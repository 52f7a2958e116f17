/*
 * Holds the game's app key and app id, set once by init2, and refuses login and payment until it
 * is set. login2 and payOnline2 both run SdkInstallHelper first, passing their listener, and for
 * payment the parsed order as well, as an opaque param that comes back in onInstallResult. On
 * success a LoginController or PayController starts its auth request; otherwise the listener gets
 * a cancel result. init2 and logout also record events through LogManager with event codes 1 and
 * 6.
 */
package com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.meizu.gamesdk.model.callback.MzLoginListener;
import com.meizu.gamesdk.model.callback.MzPayListener;
import com.meizu.gamesdk.model.model.LoginResultCode;
import com.meizu.gamesdk.online.model.model.MzBuyInfo;
import com.meizu.gamesdk.online.platform.proxy.v2.log.LogManager;
import com.meizu.gamesdk.platform.GameAppInfo;

public class PlatformImpl {

    GameAppInfo mGameInfo;

    /**
     * 游戏初始化
     *
     * @param context
     * @param appKey
     * @param appId
     */
    public final void init2(Context context, String appKey, String appId) {
        // The first call stores the info and logs an event; later calls must give info equal by
        // GameAppInfo.equals, otherwise they throw, and equal info changes nothing.
        if (mGameInfo == null) {
            mGameInfo = new GameAppInfo(appKey, appId);

            LogManager.getInstance(context).logEvent(context.getPackageName(), mGameInfo.getAppKey(), mGameInfo.getAppId(), 1);

        } else {
            GameAppInfo newInfo = new GameAppInfo(appKey, appId);
            if (!mGameInfo.equals(newInfo)) {
                throw new IllegalArgumentException("game info cant change!");
            }
        }
    }

    public final void logout(Context context) {
        // Before init nothing is logged; logout clears no state, so login and pay stay allowed
        // afterward.
        if (mGameInfo != null) {
            LogManager.getInstance(context).logEvent(context.getPackageName(), mGameInfo.getAppKey(), mGameInfo.getAppId(), 6);

        }
    }

    /**
     * 游戏登录
     *
     * @param activity
     * @param listener 回调接口：MzLoginListern
     */
    public final void login2(Activity activity, final MzLoginListener listener) {
        checkInit();

        // The listener goes in as the helper's param and returns as the Object cast back below.
        SdkInstallHelper helper = new SdkInstallHelper(activity, listener, new SdkInstallHelper.InstallListener() {

            @Override
            public final void onInstallResult(Activity activity, Object param,
                                              boolean isSuccess) {
                // This is the listener given to login2, handed back by the helper.
                MzLoginListener listener = (MzLoginListener) param;
                if (isSuccess) {
                    LoginController controller = new LoginController(activity,
                            listener, mGameInfo);
                    controller.requestAuth();
                } else {
                    // Declining or failing the install is reported as a login cancel with no
                    // account.
                    listener.onLoginResult(LoginResultCode.LOGIN_ERROR_CANCEL, null,
                            "用户取消");
                }
            }
        });
        helper.start();
    }

    /**
     * 游戏支付
     *
     * @param activity
     * @param data     支付订单
     * @param listener 回调接口：MzPay
     */
    public final void payOnline2(Activity activity, Bundle data, final MzPayListener listener) {
        checkInit();

        // The order is parsed before the install step so the cancel path can echo it back.
        MzBuyInfo buyInfo = MzBuyInfo.fromBundle(data);

        // The Pair carries both the listener and the order through the helper's single Object
        // param.
        Pair<MzPayListener, MzBuyInfo> pair = new Pair<MzPayListener, MzBuyInfo>(
                listener, buyInfo);
        SdkInstallHelper.InstallListener l = new SdkInstallHelper.InstallListener() {
            @Override
            public final void onInstallResult(Activity activity, Object param, boolean isSuccess) {
                Pair<MzPayListener, MzBuyInfo> pair = (Pair<MzPayListener, MzBuyInfo>) param;
                if (isSuccess) {
                    PayController c = new PayController(activity, pair.first,
                            mGameInfo, pair.second);
                    c.requestAuth();
                } else {
                    // A cancelled install is reported as pay code 2 with the order bundle
                    // returned.
                    pair.first.onPayResult(2, pair.second.toBundle(), "用户取消");
                }
            }
        };
        SdkInstallHelper h = new SdkInstallHelper(activity, pair, l);
        h.start();
    }

    /**
     * Throws before any install flow starts, so the listener gets no callback in that case.
     */
    private void checkInit() {
        if (null == mGameInfo) {
            throw new IllegalArgumentException(
                    "must call init() before call login()/payOnline()");
        }
    }

}
