/*
 * Bridges charging between Lua and the Java SDK layer. Lua calls charge or fastCharge with a
 * callback id, which is kept in a static field. ChargeManager turns the menu JSON into a menu
 * object, and the SDK call is posted to the UI thread. Results return through payState2Lua, which
 * answers the last stored id on the GL thread. Other helpers call global Lua functions directly,
 * and one turns a request entity into JSON.
 */
package com.ww.platform.utils;

import com.obreno.wawapak.sdk.util.SdkUtil;
import com.ww.charge.entity.ChargeFastMenuInfoEntity;
import com.ww.charge.entity.ChargeMenuInfoEntity;
import com.ww.charge.entity.ChargeRequestLXMoneyEntity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值：Lua调用的充值入口，以及充值结果回传Lua
 */
public class ChargeUtils {
    /**
     * Lua callback id of the charge in progress, answered by payState2Lua.
     */
    private static int chargeFunctionId = 0;

    /**
     * 在GL线程中回调Lua函数
     */
    public static void getLuaJavaBridge(final int functionId, final String value) {
        // Posted to the GL thread, where the engine runs Lua. This method therefore returns before
        // the Lua function runs, whichever thread calls it.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, value);
            }
        });
    }

    /**
     * 普通充值（Lua调用）
     */
    public static void charge(int functionId, String orderID, String menuJson, final int chargeType, final String data) {
        // Stored before the menu check so that the "menu error" reply reaches this call's
        // callback. A second charge started before the first one answers replaces the id, and
        // later results then go to the newer callback.
        chargeFunctionId = functionId;
        final ChargeMenuInfoEntity menu = ChargeManager.getInstance().getChargeMenuInfo(orderID, menuJson);
        // A null menu is answered at once with status 1 and no SDK call is made. For example,
        // chargeType 3 sends "1;3;menu error".
        if (menu == null) {
            payState2Lua(1, chargeType, "menu error");
            return;
        }
        // The SDK call is posted to the UI thread, and the activity is fetched again from
        // PhoneTool when the runnable runs.
        PhoneTool.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkUtil.charge(PhoneTool.getActivity(), menu, chargeType, data);
            }
        });
    }

    /**
     * 快充充值（Lua调用）
     */
    public static void fastCharge(int functionId, String orderID, String menuJson, final int chargeType, final String data) {
        chargeFunctionId = functionId;
        final ChargeFastMenuInfoEntity menu = ChargeManager.getInstance().getChargeFastMenuInfo(orderID, menuJson);
        // Same path as charge, using the fast-charge menu type and SdkUtil.fastCharge.
        if (menu == null) {
            payState2Lua(1, chargeType, "menu error");
            return;
        }
        PhoneTool.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkUtil.fastCharge(PhoneTool.getActivity(), menu, chargeType, data);
            }
        });
    }

    /**
     * 充值结果回传Lua："payStatus;payType;result"
     */
    public static void payState2Lua(int payStatus, int payType, String result) {
        // Answers whichever id the last charge or fastCharge stored, which is 0 before any charge.
        // For example, status 0, type 2 and "ok" send "0;2;ok".
        getLuaJavaBridge(chargeFunctionId, payStatus + ";" + payType + ";" + result);
    }

    public static String serializeChargeRequestLXMoneyEntity(ChargeRequestLXMoneyEntity entity) {
        if (entity == null) {
            // A null entity gives an empty string, not "{}".
            return "";
        }
        JSONObject json = new JSONObject();
        try {
            json.put("userID", entity.getUserID());
            json.put("money", entity.getMoney());
            // JSONObject.wrap turns null into JSONObject.NULL, so the key appears with a null
            // value. A plain put with null would remove the key instead.
            json.put("mid", JSONObject.wrap(entity.getMid()));
            json.put("mdn", JSONObject.wrap(entity.getMdn()));
            json.put("sp", entity.getSp());
            json.put("spServiceID", entity.getSpServiceID());
            json.put("consumeCode", JSONObject.wrap(entity.getConsumeCode()));
            json.put("moneyType", entity.getMoneyType());
            json.put("type", entity.getType());
            json.put("signedData", JSONObject.wrap(entity.getSignedData()));
            json.put("signature", JSONObject.wrap(entity.getSignature()));
            json.put("newFlag", entity.getNewFlag());
            json.put("sp1", entity.getSp1());
            json.put("parameter1", entity.getParameter1());
            json.put("strPram1", JSONObject.wrap(entity.getStrPram1()));
            json.put("strPram2", JSONObject.wrap(entity.getStrPram2()));
            json.put("gameID", entity.getGameID());
            json.put("magicID", entity.getMagicID());
            json.put("moneyFen", entity.getMoneyFen());
        } catch (JSONException e) {
            // A failed put is only logged, and the JSON built up to that key is still returned.
            LogWawa.e(e);
        }
        return json.toString();
    }

    /**
     * 充值报告交给游戏（由游戏发送到服务器）
     */
    public static void chargeReportState(final String report) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                // Uses the global function callChargeReportState rather than the stored callback
                // id, so it does not depend on a pending charge.
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("callChargeReportState", report);
            }
        });
    }

    /**
     * 充值是否成功通知游戏
     */
    public static void chargeState(final boolean succeed) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                // The flag reaches Lua as the text "true" or "false".
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("callChargeState", String.valueOf(succeed));
            }
        });
    }

    /**
     * 货币类型与现金类型编码相同
     */
    public static int getMoneyTypeByCashType(int cashType) {
        return cashType;
    }
}
