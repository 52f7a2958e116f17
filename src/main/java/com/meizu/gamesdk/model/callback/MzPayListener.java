/*
 * Receives a payment's outcome code, its order Bundle and a message.
 */
package com.meizu.gamesdk.model.callback;

import android.os.Bundle;

/** 支付回调：code 0 成功，2 用户取消，其他为失败 */
public interface MzPayListener {
    void onPayResult(int code, Bundle info, String errorMsg);
}
