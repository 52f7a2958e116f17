package com.obreno.wawapak.party3;

import android.app.Activity;
import android.content.Intent;

public interface UnionPayInterface {

    /**
     * 支付
     *
     * @param activity
     * @param billingFlag
     * @param paySerial
     */
    public void pay(final Activity activity, Object billingFlag, String paySerial);

    /**
     * 获取支付结果回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data);
}
