/*
 * Checks that each Lua-facing analytics call in SdkUtil reaches the agent with the expected method
 * and converted arguments. It launches the host, clears the recorded UMGameAgent.EVENTS, makes
 * seven calls, and compares the recorded list in order.
 */
package com.wawagame.qmgd.mz;

import static org.junit.Assert.assertEquals;

import com.obreno.wawapak.sdk.util.SdkUtil;
import com.umeng.analytics.game.UMGameAgent;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsTest extends GameHost {

    @Test
    public void luaEventsReachUmeng() {
        launch();
        // Cleared after launch so that events recorded during startup are not counted.
        UMGameAgent.EVENTS.clear();
        SdkUtil.sendUmengEvent("open_shop");
        SdkUtil.sendUmengevent2("level", "12");
        SdkUtil.sendUmengEventWithJson("win", "{\"room\":3,\"mode\":\"fast\"}");
        // The two pay calls differ in the first and third arguments. The first expects the short
        // form 6.0, 60.0 and 2. The second expects the long form with "21", 1, 60.0 and 21, so
        // numeric text arrives as doubles and ints.
        SdkUtil.sendUmengEventPay("1", "6", "2", "60", "coins", "1", "6");
        SdkUtil.sendUmengEventPay("2", "6", "21", "60", "coins", "1", "6");
        SdkUtil.sendUmengEventBuy("sword", "2", "30");
        SdkUtil.sendUmengErrorReport("lua error");

        // The JSON number 3 is expected in the map as the string "3".
        Map<String, String> win = new HashMap<String, String>();
        win.put("room", "3");
        win.put("mode", "fast");
        assertEquals(Arrays.asList(
                Arrays.<Object>asList("onEvent", "open_shop"),
                Arrays.<Object>asList("onEvent", "level", "12"),
                Arrays.<Object>asList("onEvent", "win", win),
                Arrays.<Object>asList("pay", 6.0, 60.0, 2),
                Arrays.<Object>asList("pay", 6.0, "21", 1, 60.0, 21),
                Arrays.<Object>asList("buy", "sword", 2, 30.0),
                Arrays.<Object>asList("reportError", "lua error")), UMGameAgent.EVENTS);
    }
}
