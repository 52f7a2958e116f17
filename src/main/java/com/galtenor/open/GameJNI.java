/*
 * Static helpers that wrap requests in Message objects and post them through GameUtil's singleton,
 * plus two lookups: the external storage path and Wi-Fi state.
 */
package com.galtenor.open;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

public class GameJNI {

    private static final String TAG = "GameJNI";
	private static final boolean DEBUG = false;

	public static void  onShowTips(String str){
		Message msg = new Message();
		msg.what = GameConfig.MSG_SHOW_TIPS;
		msg.obj = str;
		GameUtil.getIntance().sendMessage(msg);
    }
    /**
     * The size is parsed before anything is sent, so a null or non-numeric value throws and no
     * message goes out. For example, "2048" becomes arg2 = 2048, and isNeedUpdate becomes arg1 as
     * 1 or 0.
     */
    public static void downloadNewApk(String type, String version, String path, String size, boolean isNeedUpdate, String md5) {
    	Log.d(TAG, path + isNeedUpdate);
    	Message msg = new Message();
    	msg.what = GameConfig.MSG_DOWNLOAD_APK;
    	msg.arg1 = isNeedUpdate ? 1 : 0;
    	msg.arg2 = Integer.parseInt(size);
    	Bundle b = new Bundle();
    	b.putString("url", path);
    	b.putString("md5", md5);
    	b.putString("type", type);
    	b.putString("version", version);
    	msg.setData(b);
    	GameUtil.getIntance().sendMessage(msg);
    	
    }
    
    public static void onSystemExit() {
    	Message msg = new Message();
    	msg.what = GameConfig.MSG_EXIT_GAME;
    	GameUtil.getIntance().sendMessage(msg);
    }
    public static String getExternalStorageDirectory() {
    	return Environment.getExternalStorageDirectory().toString();
    }
    
    /**
     * True only when there is an active network that is connected and is Wi-Fi. GameUtil must
     * already hold a context.
     */
    public static boolean checkWifiState(){
		boolean hasWifi = false;
    	ConnectivityManager cm = (ConnectivityManager) GameUtil.getIntance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI) {
    		hasWifi = true;
    	}
        return hasWifi;
    }

}
