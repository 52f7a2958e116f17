/*
 * Implements the game-center platform interface by forwarding init, login, pay and logout to one
 * PlatformImpl held for the proxy's lifetime, so the game info stored by init is the same state
 * that later login and pay calls check. Exit is handled here instead: a two-button dialog reports
 * the player's choice to the listener as code 2 to keep playing or code 1 to quit.
 */
package com.meizu.gamesdk.online.platform.proxy.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.meizu.gamesdk.model.callback.MzExitListener;
import com.meizu.gamesdk.model.callback.MzLoginListener;
import com.meizu.gamesdk.model.callback.MzPayListener;
import com.meizu.gamesdk.online.platform.IGameCenterPlatform;
import com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.platform.PlatformImpl;

public class GameCenterPlatformProxyV2 implements IGameCenterPlatform {

    /**
     * Created once per proxy; init must run on this same instance before login or payOnline, or
     * PlatformImpl rejects them.
     */
    private PlatformImpl mGameCenterPlatform = new PlatformImpl();

    /**
     * 游戏初始化
     *
     * @param context
     * @param appKey
     * @param appId
     */
    @Override
    public void init(final Context context, final String appKey, final String appId) {

        mGameCenterPlatform.init2(context, appKey, appId);
    }

    /**
     * 游戏登录
     *
     * @param activity
     * @param listener 回调接口：MzLoginListern
     */
    @Override
    public void login(Activity activity, final MzLoginListener listener) {

        mGameCenterPlatform.login2(activity, listener);
    }

    /**
     * 游戏支付
     *
     * @param activity
     * @param payInfo  支付订单
     * @param listener 回调接口：MzPay
     */
    @Override
    public void payOnline(Activity activity, Bundle payInfo, MzPayListener listener) {

        mGameCenterPlatform.payOnline2(activity, payInfo, listener);

    }

    @Override
    public void logout(Context context) {
        mGameCenterPlatform.logout(context);
    }

    /** 退出sdk */
    @Override
    public void exitSDK(Activity activity, final MzExitListener listener) {

        // Dismissing the dialog without pressing a button, for example with back, runs neither
        // handler, so the listener gets no callback in that case.
        new AlertDialog.Builder(activity)
                .setTitle("真的要离开吗?")
                .setPositiveButton("再玩一会", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 2 means the player chose to stay.
                        listener.callback(2, "再玩一会");
                    }
                }).setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 1 means the player chose to quit; leaving the game is up to the
                        // listener.
                        listener.callback(1, "退出游戏");
                    }
                }).show();


    }

}
