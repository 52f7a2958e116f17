/*
 * Passes analytics calls to UMGameAgent, turning string arguments into the numeric or map forms it
 * takes. initApp stores the context in a static field, which onResume, onPause and every event
 * call pass on, so initApp has to run before them.
 */
package com.obreno.wawapak.sdk.util;

import android.content.Context;

import com.obreno.wawapak.party3.UmengAndroidInterface;
import com.umeng.analytics.game.UMGameAgent;
import com.ww.platform.utils.LogWawa;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengAndroidHelper implements UmengAndroidInterface {
    /**
     * Static, so it is shared by all instances, and each initApp call replaces it.
     */
    private static Context mContext = null;
    private String TAG = "SDK::UmengAndroidHelper";

    @Override
    public void initApp(Context context) {
        mContext = context;
        UMGameAgent.setDebugMode(true);// 设置输出运行日志
        UMGameAgent.openActivityDurationTrack(false);    //禁止自动采集
    }

    @Override
    public void onResume() {
        UMGameAgent.onResume(mContext);
    }

    @Override
    public void onPause() {
        UMGameAgent.onPause(mContext);
    }

    @Override
    public void sendUmengEvent(String eventKey) {
        LogWawa.i(TAG+" eventKey=" + eventKey);
        UMGameAgent.onEvent(mContext, eventKey);
    }

    @Override
    public void sendUmengEvent2(String eventKey, String eventValue) {
        LogWawa.i(TAG+" sendUmengEvent2");
        UMGameAgent.onEvent(mContext, eventKey, eventValue);
    }

    @Override
    public void sendUmengEventPay(String eventType, String cash, String source, String coin, String item, String amount, String price) {
        LogWawa.i(TAG+" sendUmengEventPay");
        // All four values are parsed before the branch, so even type 1 needs a numeric source;
        // input like "6.5" for cash throws NumberFormatException. Example: type "2", cash "6",
        // source "3", coin "60" gives pay(6, "3", 1, 60.0, 3). Types other than 1 and 2 send
        // nothing.
        int teventType = Integer.valueOf(eventType);
        int tcash = Integer.valueOf(cash);
        double dcoin = Double.valueOf(coin);
        int iSource = Integer.valueOf(source);
        if (teventType == 1) {
            UMGameAgent.pay(tcash, dcoin, iSource);
        } else if (teventType == 2) {
            UMGameAgent.pay(tcash, source, 1, dcoin, iSource);
        }
    }

    @Override
    public void sendUmengEventBuy(String item, String amount, String price) {
        LogWawa.i(TAG+" sendUmengEventBuy");
        // Both must be whole numbers; "1.5" throws NumberFormatException.
        int iAmount = Integer.valueOf(amount);
        int iPrice = Integer.valueOf(price);
        UMGameAgent.buy(item, iAmount, iPrice);
    }

    @Override
    public void sendUmengEventWithString(String eventKey, String eventInfo) {
        UMGameAgent.onEvent(mContext, eventKey, eventInfo);
    }

    @Override
    public void sendUmengErrorReport(String errorString) {
        UMGameAgent.reportError(mContext, errorString);
    }

    @Override
    public void sendUmengEventWithJson(String eventKey, String jsonInfo) {
        Map<String,String> map = new HashMap<String,String>();
        // When jsonInfo is not a valid JSON object, the map stays empty and the event is sent with
        // no attributes.
        try {
            map = getMapFromJsonObjStr(jsonInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UMGameAgent.onEvent(mContext, eventKey, map);
    }

    public Map<String,String> getMapFromJsonObjStr(String jsonObjStr) throws JSONException {

        JSONObject jsonObject = new JSONObject(jsonObjStr);

        Map<String,String> map = new HashMap<String,String>();
        Iterator<String> iter = jsonObject.keys();
        String key = null;
        while (iter.hasNext()) {
            key = iter.next();
            // Each value becomes its text, so {"lv":3} gives "3" and a nested object gives its
            // JSON string.
            map.put(key, jsonObject.get(key).toString());

        }
        return map;
    }

}
