/*
 * Records each call as a list of its method name and arguments, printing it and appending it to
 * EVENTS; nothing reaches Umeng's service.
 */
package com.umeng.analytics.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Umeng's game analytics agent (the analytics service can't be reached here). Each
 * event is printed and kept in EVENTS as [method, arguments...].
 */
public class UMGameAgent {
    public static final List<List<Object>> EVENTS = Collections.synchronizedList(new ArrayList<List<Object>>());

    private static void keep(Object... event) {
        List<Object> e = Arrays.asList(event);
        System.out.println("[umeng] " + e);
        EVENTS.add(e);
    }

    public static void setDebugMode(boolean debug) {
        keep("setDebugMode", debug);
    }

    public static void openActivityDurationTrack(boolean track) {
        keep("openActivityDurationTrack", track);
    }

    /**
     * The Context is ignored, so no session is timed, unlike Umeng's agent.
     */
    public static void onResume(Context context) {
        keep("onResume");
    }

    public static void onPause(Context context) {
        keep("onPause");
    }

    public static void onEvent(Context context, String eventId) {
        keep("onEvent", eventId);
    }

    public static void onEvent(Context context, String eventId, String value) {
        keep("onEvent", eventId, value);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        keep("onEvent", eventId, map);
    }

    public static void pay(double cash, double coin, int source) {
        keep("pay", cash, coin, source);
    }

    public static void pay(double cash, String item, int amount, double price, int source) {
        keep("pay", cash, item, amount, price, source);
    }

    public static void buy(String item, int amount, double price) {
        keep("buy", item, amount, price);
    }

    public static void reportError(Context context, String error) {
        keep("reportError", error);
    }
}
