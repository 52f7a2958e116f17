/*
 * Tests platform names against the comma-separated list in the platform_for_other_sdk string
 * resource.
 */
package com.obreno.wawapak.sdk.util;

import android.content.Context;

import com.wawagame.qmgd.mz.R;

/**
 * CustommizeVersionUtil.java 特殊版本处理类
 */
public class CustommizeVersionUtil {
    private static String Tag = "CustommizeVersionUtil";

   /**
    * Returns true only on an exact, case-sensitive match with some entry; spaces are not trimmed,
    * so the list "a, b" yields " b", which "b" does not match.
    */
   public static boolean getSDKPlatform(String platform,Context context){
        String[] platforms = context.getString(R.string.platform_for_other_sdk).split(",");
        if(platforms!=null && platforms.length>0){
            for (int i = 0; i < platforms.length; i++) {
                if(platforms[i].equals(platform)){
                    return true;
                }
            }
        }
   return false;
   }

    /**
     * Compares only against the last entry; split drops trailing empty strings, so "a,b," still
     * compares with "b". A null platform throws.
     */
    public static boolean getSDKPlatformLogin(String platform,Context context){
        String[] platforms = context.getString(R.string.platform_for_other_sdk).split(",");
        if(platforms!=null && platforms.length>0){
            int length=platforms.length;
            if(platform.equals(platforms[length-1])){
                return true;
            }
        }
        return false;
    }

}
