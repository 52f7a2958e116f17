/*
 * Collects the values the update server uses to identify this install into one string map. Version
 * name and code come from the package manager, the channel and version values are constants here,
 * and the current component version is read from a file under the app's root folder.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The build's identity as the update server sees it. Every numeric value is a decimal string.
 */
public class BuildInfo {
    /** this build's channels and versions */
    private static final String APK_MAIN_CH = "0";
    private static final String APK_SUB_CH = "0";
    private static final String OTA_VERSION = "1";
    private static final String COMP_VERSION = "1";
    private static final String PLATFORM = "1";

    public static Map<String, String> getAllInfos(Context context) {
        Map<String, String> infos = new HashMap<String, String>();
        // These defaults stay in the map when the package lookup throws: an empty name and the
        // code "0".
        String vername = "";
        String vercode = "0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            vername = pi.versionName;
            vercode = String.valueOf(pi.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        infos.put("vername", vername);
        infos.put("vercode", vercode);
        infos.put("apkmainch", APK_MAIN_CH);
        infos.put("apksubch", APK_SUB_CH);
        infos.put("otaver", OTA_VERSION);
        infos.put("compver", COMP_VERSION);
        infos.put("platform", PLATFORM);
        // compver is this build's fixed value, while currcompver is whatever the components file
        // reports, and the two can differ.
        infos.put("currcompver", readCompVersion(context));
        infos.put("currmainver", GameUtil.getIntance().getCurrentShellVersion(context));
        return infos;
    }

    /** the component version written to game_res/compVersion, or this build's one */
    private static String readCompVersion(Context context) {
        // The root folder string is joined without a separator, so it must already end with one.
        File file = new File(GameUtil.getAppRootDir(context) + "game_res/compVersion");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            reader.close();
            // Only the first line counts, and only if it is all digits once trimmed. " 12 " gives
            // "12", while "1.2" or an empty file falls through to "1".
            if (line != null && line.trim().matches("\\d+")) {
                return line.trim();
            }
        } catch (Exception e) {
            // absent: this build's version
        }
        return COMP_VERSION;
    }
}
