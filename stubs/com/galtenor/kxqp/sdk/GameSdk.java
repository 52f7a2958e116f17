package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the plugin container that runs a game jar (not rebuilt here). It never runs on a
 * virtual machine, is always present, prepares the folders it is given and records each launch:
 * every call is printed and kept in CALLS as [method, arguments...].
 */
public class GameSdk {
    public static final List<List<Object>> CALLS = Collections.synchronizedList(new ArrayList<List<Object>>());
    private static GameSdk sInstance;

    public static synchronized GameSdk getInstance() {
        if (sInstance == null) {
            sInstance = new GameSdk();
        }
        return sInstance;
    }

    private static void keep(Object... call) {
        List<Object> c = Arrays.asList(call);
        System.out.println("[GameSdk] " + c);
        CALLS.add(c);
    }

    public static boolean isRunningOnVm(Context context) {
        return false;
    }

    public static boolean sdkExists(Context context) {
        return true;
    }

    public void makeCache(String apkPath, String dataDir, String libDir) {
        keep("makeCache", apkPath, dataDir, libDir);
        new File(dataDir).mkdirs();
        new File(libDir).mkdirs();
    }

    public void doDexOpt(String apkPath, String dataDir, String libDir) {
        keep("doDexOpt", apkPath, dataDir, libDir);
        new File(dataDir).mkdirs();
        new File(libDir).mkdirs();
    }

    public void startApp(String apkPath, Bundle param) {
        keep("startApp", apkPath, param);
    }

    public void startApp(String apkPath, boolean inVm) {
        keep("startApp", apkPath, inVm);
    }
}
