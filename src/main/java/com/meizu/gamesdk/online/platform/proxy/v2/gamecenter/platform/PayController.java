/*
 * Sends one order to the game center's account service and reports the result to an MzPayListener.
 * The request carries the order's Bundle plus the package name, app id and app key. A returned
 * order id, a service error or a service exception each end in one listener call. A retry request
 * sends the order again.
 */
package com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.platform;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.meizu.account.IAccountAuthResponse;
import com.meizu.account.IAccountAuthService;
import com.meizu.gamesdk.model.callback.MzPayListener;
import com.meizu.gamesdk.model.model.LoginResultCode;
import com.meizu.gamesdk.online.model.model.MzBuyInfo;
import com.meizu.gamesdk.platform.GameAppInfo;

public class PayController extends BaseController {

    private static final String TAG = PayController.class.getSimpleName();
    private MzPayListener mListener;
    private MzBuyInfo mBuyInfo;

    public PayController(Activity activity, MzPayListener listener, GameAppInfo gameInfo, MzBuyInfo buyInfo) {
        super(activity, gameInfo);
        mListener = listener;
        mBuyInfo = buyInfo;
        // This check runs after the fields are set, and a null listener makes construction fail.
        if (null == mListener) {
            throw new IllegalArgumentException("MzPayListener cant be null!");
        }
    }

    @Override
    protected final void onAuthResult(Bundle b) {
        // A paid order comes back with its order id.
        if (b.containsKey(MzBuyInfo.KEY_ORDER_ID)) {
            mListener.onPayResult(0, b, null);
        } else if (b.containsKey("retry")) {
            // A retry asks again through requestAuth without calling the listener.
            requestAuth();
        } else {
            // Any other reply reports 101 together with the original order.
            mListener.onPayResult(101, mBuyInfo.toBundle(), "未知异常");
        }
    }

    @Override
    protected final void onServiceError(int errorCode, String errorMessage) {
        Log.e(TAG, "service error : " + errorMessage + " , " + errorCode);
        // fixCode keeps 0, 2, 100 and 101 and turns any other code into 101. So a service code 2
        // reaches the listener as a user cancel, and 7 arrives as 101.
        mListener.onPayResult(LoginResultCode.fixCode(errorCode), mBuyInfo.toBundle(), errorMessage);
    }

    @Override
    protected final void onServiceException() {
        Log.e(TAG, "service exception");
        mListener.onPayResult(100, mBuyInfo.toBundle(), "游戏服务发生异常");
    }

    @Override
    protected final void sendLoginRequest(IAccountAuthService service,
                                          IAccountAuthResponse response) throws RemoteException {
        Bundle data = mBuyInfo.toBundle();
        data.putString("packageName", mActivity.getPackageName());
        // These go in under appid and appkey, next to the order's own app_id key.
        data.putString("appid", mGameInfo.getAppId());
        data.putString("appkey", mGameInfo.getAppKey());
        service.requestPay(data, response);
    }

}
