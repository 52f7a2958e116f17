package com.obreno.wawapak.party3;

import android.content.Context;

public interface UmengAndroidInterface {
    /**
     * 初始化应用
     *
     * @param context
     */
    public void initApp(Context context);

    /**
     * 调用Umeng的OnResume
     */
    public void onResume();

    /**
     * 调用Umeng的OnPause
     */
    public void onPause();

    /**
     * 调用Umeng事件统计
     *
     * @param eventKey
     */
    public void sendUmengEvent(String eventKey);

    /**
     * 调用Umeng事件统计，带eventValue
     *
     * @param eventKey
     * @param eventValue
     */
    public void sendUmengEvent2(String eventKey, String eventValue);

    /**
     * 调用Umeng事件统计对应eventValue版本,这里有一些特殊区别于json格式的字符串
     * @param eventKey
     * @param eventInfo
     */
    public void sendUmengEventWithString(String eventKey,String eventInfo);

    /**
     * 调用Umeng事件统计支付事件
     * @param eventType
     * @param cash
     * @param source
     * @param coin
     * @param item
	 * @param amount
	 * @param price
     */
	public void sendUmengEventPay(String eventType,String cash,String source,String coin,String item,String amount,String price);
	
	/**
     * 调用Umeng事件统计购买事件
     * @param item
	 * @param amount
	 * @param price
     */
	public void sendUmengEventBuy(String item,String amount,String price);
	
	/**
     * 调用Umeng错误捕获
     * @param errorString
     */
	public void sendUmengErrorReport(String errorString);
	
	/**
	 * 调用Umeng普通事件事件
	 * @param eventKey
	 * @param jsonInfo
	 */
	public void sendUmengEventWithJson(String eventKey, String jsonInfo);
}
