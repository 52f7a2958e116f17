/*
 * Declares what a payment channel must provide: setup with an activity, starting a charge for an
 * item and id, and taking the activity result back.
 */
package com.obreno.wawapak.party3;

import android.app.Activity;
import android.content.Intent;

public interface ipayNowInterface {
    /**
     * 支付
     */
    public void charge(Activity activity, Object payItem, String gshid);

    /**
     * 支付结果回调
     *
     * @param intent 返回的意图
     */
    public void onActivityResult(int requestCode,int resultCode,Intent intent);
    /**
     * 初始化合网快付SDK
     *
     * @param activity
     */
	public void init(Activity activity);

}
