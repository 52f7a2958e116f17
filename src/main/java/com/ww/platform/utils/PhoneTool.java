/*
 * Collects device, SIM, network and app details for the game's Lua side, and opens system screens
 * and helper activities for it. Almost every method reaches the platform through getActivity,
 * which finds the running host activity by reflection, so calls only work once that activity
 * exists. Most queries catch failures and fall back to an empty string, zero or false rather than
 * throwing. The avatar flow spans several calls: a pick method stores the Lua callback id and
 * per-user file names in static fields and starts a camera or gallery activity. The host's
 * forwarded onActivityResult then chains into cropping and finally posts the cropped file path
 * back to Lua, while account names live in small property files in app-private storage.
 */
package com.ww.platform.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wawagame.qmgd.mz.R;
import com.ww.platform.wap.ActivityNotifyWap;
import com.ww.platform.wap.WapActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Every member is static except getExtSDCardPath and createDirOnSDCard, which need an instance;
 * the static block near the avatar fields runs init when the class is first loaded.
 */
public class PhoneTool {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to route
     * camera, gallery and crop results through the avatar flow.
     */
    private static final int REQUEST_CAMERA = 1024;
    private static final int REQUEST_ALBUM = 1025;
    private static final int REQUEST_CROP = 1026;
    /**
     * Request code whose result carries a scanned string under the "result" extra;
     * onActivityResult hands that string to Lua after a delay.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;
    /**
     * Labels returned by checkNetState and matched as substrings or prefixes by
     * isNetworkCMWAPAvailable and getCTApnType.
     */
    public static final String CMWAP = "cmwap";
    public static final String CMNET = "cmnet";
    public static final String UNIWAP = "uniwap";
	public static int m_PhoneNetLevel = 0;// 网络状态 0默认 1差 2好
    public static final String UNINET = "uninet";
    public static final String CTWAP = "ctwap";
    public static final String CTNET = "ctnet";
    public static final String WIFI = "wifi";
    public static final String GWAP_3 = "3gwap";
    public static final String GNET_3 = "3gnet";
    
    /**
     * Content provider row for the preferred APN; getCTApnType queries it and reads only its
     * "user" column.
     */
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Created lazily by getMacAddress on its first call and reused after that.
     */
    private static FileUtils fileUtils;
    /**
     * Set by init during class loading; stays empty when external storage is not mounted or the
     * activity lookup fails.
     */
    private static String externalFileDir = "";
    public static boolean isWxLoginFailed = false;
    public static boolean isWXLogin = false;
    public static boolean bYSDKIsQQLogin = false;

    
    /**
     * Holds the WebView user-agent string; empty until initUAInfo has run.
     */
    public static String UA = "";
	
	/**
	 * Builds the directory path from the external storage root plus the package name, so root
	 * /sdcard and package a.b give /sdcard/a.b/, and creates it if absent. Any exception,
	 * including one from a null activity, is logged and leaves externalFileDir unchanged.
	 */
	public static void init() {
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				//存放在sd卡根目录下以包名命名的目录中
				externalFileDir = Environment.getExternalStorageDirectory()+File.separator+ getActivity().getPackageName() + File.separator;
				File file = new File(externalFileDir);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		} catch (Exception e) {
			LogWawa.e(e);
		}
	}
		
	 /**
	 * 获取Activity
	 * @return
	 */
	public static Activity getActivity() {
		Activity activity = null;
		try {
			// Calls the static getContext of the Lua host activity by reflection; the receiver
			// argument is ignored for a static method. A missing class or method, or a result that
			// is not an Activity, prints the trace and returns null, so callers that dereference
			// the result throw.
			Class<?> clazz = Class.forName("org.cocos2dx.lua.AppActivity");
			Method method = clazz.getMethod("getContext");
			activity = (Activity) method.invoke(clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return activity;
	}
	/**
	 * 获取Context
	 * @return
	 */
	public static Context getContext() {
		Context context = null;
		try {
			// Same reflective lookup as getActivity, but typed as Context, so a non-Activity
			// context would still be returned here.
			Class<?> clazz = Class.forName("org.cocos2dx.lua.AppActivity");
			Method method = clazz.getMethod("getContext");
			context = (Context) method.invoke(clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return context;
	}
	
	
	public static int getNetworkOperatorCode() {
		try {
			// Starts at "0", so a null subscriber id or one shorter than five characters parses to
			// 0.
			String operatorCode= "0";
			TelephonyManager tm  = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			String netType = checkNetState();

			String operatorId = tm.getSubscriberId();
			LogWawa.i(operatorId);
			// Longer ids keep only the first five characters, e.g. 123456789012345 becomes 12345,
			// which is then parsed as an int.
			if(operatorId!=null){
				if(operatorId.length() == 5){
					operatorCode = operatorId;
				}else if(operatorId.length() > 5){
					operatorCode = operatorId.substring(0, 5);
				}
			}
			// A Wi-Fi connection replaces the SIM-derived code with 9, so callers can tell Wi-Fi
			// apart from any five-digit code.
			if(netType.equals(WIFI)){
				operatorCode = "9";
			}	
			LogWawa.i(Integer.parseInt(operatorCode)+"=====operatorCode");
			return Integer.parseInt(operatorCode);
        } catch (Exception e) {
        	LogWawa.i("###############getNetworkOperatorCode catch exception ############");
        	return 0;
        }
	}
	
	/**
	 * Scans every network for a connected one whose extra info contains apntype or whose
	 * lowercased type name equals it. Because && binds tighter than ||, the type-name test still
	 * runs when extra info is null.
	 */
	private static boolean isNetworkCMWAPAvailable(Activity mContext,String apntype) { 
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnectivityManager != null) { 
				NetworkInfo[] mNetworkInfo = mConnectivityManager.getAllNetworkInfo();
				if(mNetworkInfo!=null) {
					for (int i = 0; i < mNetworkInfo.length; i++) {
						String mNetWorkTypeName = mNetworkInfo[i].getTypeName();
						String apnName = mNetworkInfo[i].getExtraInfo();
						NetworkInfo.State state = mNetworkInfo[i].getState();
						if (state == NetworkInfo.State.CONNECTED) {
							if(apnName != null && apnName.contains(apntype) || mNetWorkTypeName.toLowerCase().equals(apntype)){
								return true; 
							} 
						} 
					} 
				}
			}
			return false; 
		} catch (Exception e) {
			LogWawa.i("###############isNetworkCMWAPAvailable catch exception ############");
			return false;
		}
	}

	public static String getApnType() {
		String apntype = "";

		try {
			// Starts from the first connected network's name and, only when the SIM operator code
			// is 46003, replaces it with the APN user prefix from getCTApnType. Failures and a
			// null result both end as an empty string.
			TelephonyManager iPhoneManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			String iNumeric = iPhoneManager.getSimOperator();
			
			apntype = getNetworkName(getActivity());
			if (iNumeric != null && iNumeric.equals("46003")) {
				apntype = getCTApnType(getActivity());
			}
		} catch (Exception e) {
			apntype = "";
			LogWawa.i("###############getApnType catch exception ############");
		}
		
		if (apntype == null) {
			apntype = "";
		}
		
		return apntype;
	}
	
	/**
	 * 获取电信运营商具体网络类型（ctwap ctnet）
	 * @param context
	 * @return
	 */
	private static String getCTApnType(Activity context){ 
		// Stays "nomatch" when the cursor is empty or when the user value starts with neither
		// label.
		String apntype = "nomatch"; 
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null); 
			
			if(cursor != null && cursor.moveToFirst()){ 
				// A null user value makes startsWith throw; the catch then keeps the default.
				String user = cursor.getString(cursor.getColumnIndex("user")); 
				// ctnet is tested first; a user value starting with ctwap falls through to the
				// second branch.
				if(user.startsWith(CTNET)){ 
					apntype = CTNET; 
				} 
				
				else if(user.startsWith(CTWAP)){ 
					apntype = CTWAP; 
				} 
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			LogWawa.i("###############getApnType catch exception ############");
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		LogWawa.i("apntype="+apntype);
		
		if (apntype == null) {
			apntype = "";
		}
		
		return apntype; 
	}
	
	/**
	 * 获取网络类型（具体到net还是wap还是wifi）
	 * @param context
	 * @return
	 */
	private static String getNetworkName(Activity context){ 
		// Returned unchanged when no network is in the connected state.
		String apntype = "0"; 
		try {
			ConnectivityManager mCM = (ConnectivityManager) context.getApplicationContext() 
					.getSystemService(Context.CONNECTIVITY_SERVICE); 
			if (mCM != null) { 
				NetworkInfo[] aniNetworkInfo = mCM.getAllNetworkInfo(); 
				if(aniNetworkInfo != null){
					for (int i = 0; i < aniNetworkInfo.length; i++) { 
						String networkName = aniNetworkInfo[i].getTypeName(); 
						String	extraInfo = aniNetworkInfo[i].getExtraInfo(); 
						NetworkInfo.State state = aniNetworkInfo[i].getState(); 
						// Returns at the first connected entry in the order getAllNetworkInfo
						// gives. It prefers the entry's extra info over its lowercased type name,
						// so a connected entry without extra info and type name WIFI yields
						// "wifi".
						if (state == NetworkInfo.State.CONNECTED) { 
							String subType = aniNetworkInfo[i].getSubtypeName(); 
							LogWawa.i("NETWORK CONNECTED     " + networkName
									+ " extraInfo=" + extraInfo + " subType="
									+ subType);
							if (extraInfo != null) {
								apntype = extraInfo;
							} else {
								apntype = networkName.toLowerCase(Locale
										.getDefault());
							}
							return apntype; 
						} 
					} 
				}
			}
		} catch (Exception e) {
			LogWawa.i("###############getNetworkName catch exception ############");
		}
		return apntype; 
	} 

	public static String getIdCode(){
		String nid = "";
		try{
			TelephonyManager tm  = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			// Calls getSubscriberId twice; a null or empty id leaves the empty default.
			if(tm.getSubscriberId()!=null && tm.getSubscriberId().length() != 0){
				nid = tm.getSubscriberId();
			}
		}catch (Exception e){
			LogWawa.i("###############getIdCode catch exception ############");
		}
		return nid;
	}
	
	//getSdkVersion
	public static String getSDkVersion() {
		// Prefixes the release string, so release 9 gives ANDROID9; an empty release returns an
		// empty string.
		String strVersion = "";
		if (!Build.VERSION.RELEASE.equals("")) {
			strVersion = "ANDROID" + Build.VERSION.RELEASE;
		}
		
		return strVersion;
	}

	//getPhoneModel
	public static String getPhoneModel() {
		// Returns the manufacturer string, or an empty string when it is null.
		if (Build.MANUFACTURER == null) {
			return "";
		} else {
			return Build.MANUFACTURER;
		}
	}

	//getPhoneMANUFACTURER
	public static String getPhoneMANUFACTURER() {
		// Returns the model string, or an empty string when it is null.
		if (Build.MODEL == null) {
			return "";
		} else {
			return Build.MODEL;
		}
	}

	//getDeviceId
	public static String getPhoneDeviceId() {
		// Falls back in order: device id, then subscriber id, then a generated value. The
		// generated value is the current millisecond time followed by 16 random alphanumeric
		// characters when that time string is shorter than 16 characters, so a 13-digit time gives
		// a 29-character id. A new value is produced on every call that reaches this branch, so it
		// differs between calls.
		String strDeviceId = null;
		String time = null;
		Activity activity = getActivity();
		StringBuffer sb = new StringBuffer();
		try {
			TelephonyManager tm  = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			strDeviceId = tm.getDeviceId();
			if(strDeviceId!=null && strDeviceId.length() != 0){
				return strDeviceId;
			}
			strDeviceId = tm.getSubscriberId();
			if(strDeviceId!=null && strDeviceId.length() != 0){
				return strDeviceId;
			}
			time = ""+System.currentTimeMillis();
			
			String baseChar = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
			// A time string of 16 or more characters gets no random suffix.
			if(time.length()<16){
				int length = baseChar.length(); 
				Random random = new Random(); 
				for (int i = 0; i < 16; i++) { 
					sb.append(baseChar.charAt(random.nextInt(length))); 
				} 
			}
			strDeviceId = time + sb.toString();
		} catch (Exception e) {
			LogWawa.i("###############getPhoneDeviceId catch exception ############");
			// Any exception still returns whatever time and suffix were built so far.
			strDeviceId = time + sb.toString();
		}
		if (strDeviceId == null) {
			strDeviceId = "";
		} 

		return strDeviceId;
	}
	 
	public static boolean isSdcardExist() 
	{ 
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static String getSdcardPath() 
	{ 
		// Returns an empty string when external storage is not mounted.
		if(isSdcardExist()){
			return Environment.getExternalStorageDirectory().toString();
		}else{
			return "";
		}
	}
	//获取外置SD卡路径
    public List<String> getExtSDCardPath()
    {  
        // Runs the mount command and keeps the second space-separated field of each output line
        // that mentions extSdCard, but only if that path is an existing directory. Errors are
        // swallowed, and the method returns whatever was collected so far, possibly an empty list.
        List<String> lResult = new ArrayList<String>();  
        try {  
            Runtime rt = Runtime.getRuntime();  
            Process proc = rt.exec("mount");  
            InputStream is = proc.getInputStream();  
            InputStreamReader isr = new InputStreamReader(is);  
            BufferedReader br = new BufferedReader(isr);  
            String line;  
            while ((line = br.readLine()) != null) {  
                if (line.contains("extSdCard")) {  
                    String [] arr = line.split(" ");  
                    // The second field is taken as the mount point.
                    String path = arr[1];  
                    File file = new File(path);  
                    if (file.isDirectory()) {  
                        lResult.add(path);  
                    }  
                }  
            }  
            isr.close();  
        } catch (Exception e) { }  
        return lResult;  
    }  

    /**
     * 在SD卡上创建目录
     * @param filePath 文件路径
     */
    public File createDirOnSDCard(String filePath){
        // The mkdirs result is not checked, so the returned File may not exist; missing parent
        // directories are created as needed.
        File dirFile = new File(filePath);
        dirFile.mkdirs();
        return dirFile;
    }
	 
	//getMacAddr
	public static String getMacAddress() {
		// Returns a random UUID without hyphens (32 hex characters), kept in a file on external
		// storage whose name comes from a string resource, not a hardware address. The first call
		// with no stored value generates one and writes it; later calls read it back.
		if (fileUtils == null) {
			fileUtils = new FileUtils(getContext());
		}
		System.out.println("getMacAddress");
		//uuid保存在sd卡文件中，不存在时生成新的uuid并写入
		String uuidFileName= getContext().getString(R.string.uuid_filename);
		String uuid = fileUtils.readSDFile(uuidFileName);
		System.out.println("getMacAddress 1:"+uuid);
		if (uuid == null || uuid.length() ==0){
			uuid = UUID.randomUUID().toString().replaceAll("-", "");
			System.out.println("getMacAddress 2:"+uuid);
			try {
				// If the write fails, the fresh id is still returned, but the next call generates
				// a different one.
				fileUtils.writeSDFile(uuidFileName,uuid.getBytes());
				System.out.println("getMacAddress 3:"+uuid);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
				
		return uuid;
	}

	public static String getIdentity(Context context){
		// Stores the UUID with hyphens in private preferences and strips them only on return, so
		// every call gives the same 32-character value for this install. commit writes
		// synchronously before the method returns.
		SharedPreferences sp = context.getSharedPreferences("wawaidentityFile",Activity.MODE_PRIVATE);
		String identity = sp.getString("identity", null);
		if(identity==null){
			identity = UUID.randomUUID().toString();
			sp.edit().putString("identity", identity).commit();
		}
		return identity.replaceAll("-", "");
	}

	/**
	 * SIM卡是否可用
	 * 
	 */
	public static boolean getSimCardState() {
		TelephonyManager tm = null;
		try {
			tm=(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
			LogWawa.i("###############getSimCardState catch exception ############");
		}
		// True only when the SIM is in the ready state; a failed service lookup leaves tm null and
		// gives false.
		if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
			return false;
		}
		return true;
	}
	 
	 
	public static String getIMEI() {
		String IMEI = "";
		
		System.out.println("getIMEI="+IMEI);
		try {
			TelephonyManager tm  = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			
			// getDeviceId may return null, which is turned into an empty string below.
			IMEI = tm.getDeviceId();
			
		} catch (Exception e) {
			LogWawa.i("###############getIMEI catch exception ############");
			IMEI = "";
		}

		System.out.println("getIMEI end="+IMEI);
		
		if (IMEI == null) {
			IMEI = "";
		}
		return IMEI;
	}


	/**
	 * 是否使用移动网络
	 * 
	 */
	public static boolean isMobileConnected() {
		boolean bRes = false;
		
		try {
			ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);    
			//获取活动的连接对象，可以是移动和WIFI
			NetworkInfo info = connMgr.getActiveNetworkInfo();    

			if (info != null && info.isConnected()) {    

				int nNetType = info.getType();    

				// Only the active network counts, so an active Wi-Fi gives false even when mobile
				// data is also up.
				if(nNetType == ConnectivityManager.TYPE_MOBILE) {
					bRes = true;
				} else {
					bRes = false;
				}
			 
			} else {
				bRes = false;
			}
		} catch (Exception e) {
			LogWawa.i("###############isMobileConnected catch exception ############");
		}
		
		return bRes;
	}

	/**
	 * 获取SIM卡是否联通运营商
	 * 
	 */
	public static boolean isLTOperator() {
		boolean bRes = false;
		String SimOperator = "";
		
		try {
			TelephonyManager tm  = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

			SimOperator = tm.getSimOperator();
			LogWawa.i("移动运营商代码："+SimOperator);

		} catch (Exception e) {
			LogWawa.i("###############isLTOperator catch exception ############");
		}
		
		// Matches exactly one operator code; a null or empty operator gives false.
		if (SimOperator != null && !SimOperator.equals("")) {
			if (SimOperator.equals("46001"))
				bRes = true;
		}

		return bRes;
	}
	
   	/**
   	 * 获取SIM卡是否电信运营商
   	 * 
   	 */
   	public static boolean isDXOperator() {
		boolean bRes = false;
		String SimOperator = "";
		
		try {
			TelephonyManager tm  = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

			SimOperator = tm.getSimOperator();
			LogWawa.i("移动运营商代码："+SimOperator);

		} catch (Exception e) {
			LogWawa.i("###############isDXOperator catch exception ############");
		}
		
		// Matches exactly one operator code; a null or empty operator gives false.
		if (SimOperator != null && !SimOperator.equals("")) {
			if (SimOperator.equals("46003"))
				bRes = true;
		}
		
		return bRes;
	}

	 
	
	/**
	 * 获取SIM卡是否移动运营商
	 * 
	 */
	public static boolean isYDOperator() {
		boolean bRes = false;
		String SimOperator = "";
		try {
			TelephonyManager tm  = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

			SimOperator = tm.getSimOperator();
			LogWawa.i("移动运营商代码："+SimOperator);

		} catch (Exception e) {
			LogWawa.i("###############isYDOperator catch exception ############");
		}
		
		if (SimOperator != null && !SimOperator.equals("")) {
			// Any of three operator codes counts as a match; all others, and null or empty, give
			// false.
			if (SimOperator.equals("46000") || SimOperator.equals("46002") || SimOperator.equals("46007") ) {
				bRes = true;
			}
		}
		return bRes;
	}
	
	/** 
	* 检测网络状况 
	* @return CMNET:移动网络  CMWAP:移动wap  WIFI:wifi  "":无网络 
	*/ 
	public static String checkNetState() {
		try {
			ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);   
			// 获取移动网络状态   
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {   
				// getNetworkInfo is called again rather than reused, and its state is read before
				// the label is chosen.
				NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState(); 
				   // The cmwap check examines every connected network, not only the mobile one,
				   // and runs before the mobile state test.
				   boolean iscmwap = isNetworkCMWAPAvailable(getActivity(),CMWAP);
				   // Mobile is checked first, so a device with both mobile and Wi-Fi up reports a
				   // mobile label; CONNECTING also counts as connected.
				   if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {   
					   if(iscmwap){
						   return CMWAP;   
					   }else {
						   return CMNET;
					   }
				   }
				}   
			
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {   
				   // 获取wifi状态   
				   NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();   
				   if (wifi != null) {   
					   // Wi-Fi that is neither connected nor connecting returns an empty string at
					   // once.
					   if (wifi != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTING) {   
						   return "";   
					   } else {   
						   return WIFI;   
					   }   
				   }   
			}
		} catch (Exception e) {
			LogWawa.i("###############checkNetState catch exception ############");
		} 
		return "";   
	}

	public static String getIpAddress() {  
		String formattedIp=null;  
		try {
				
				WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);   
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();   
				String ip = intToIp(ipAddress); 
				LogWawa.i("ipss:"+ip);
				String []ips =ip.split("K");
				formattedIp = String.format("%03d.%03d.%03d.%03d",
					Integer.parseInt(ips[0]),
					Integer.parseInt(ips[1]), 
					Integer.parseInt(ips[2]), 
					Integer.parseInt(ips[3])); 
				LogWawa.i("ipsstring:"+formattedIp);
		} catch (Exception e) {
			LogWawa.i("###############getIpAddress catch exception ############");
		}

		LogWawa.i("ipsstring:"+formattedIp);

		if (formattedIp == null) {
			formattedIp = "";
		}
		return formattedIp; 
	  
	}  
	
	/**
	 * 获取游戏外置存储的路徑
	 * @return
	 */
	public static String getExternalFilesDir() {
		return externalFileDir;
	}
	
	  public static String intToIp(int i)   {        
	
	       // Emits the lowest byte first, using K as a separator, so 0x0100A8C0 gives 192K168K0K1.
	       return (i & 0xFF )  + "K" +
	       ((i >> 8 ) & 0xFF) + "K" +  
	       ((i >> 16 ) & 0xFF) + "K" +      
	       (i >> 24 & 0xFF) ;  
	    }   

	public static String getSimOperator()
	{
		String simOperator = "";
		
		try {
			TelephonyManager tm  = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			// Also reads the device id, network operator and line number, but only to log them;
			// only the SIM operator is returned, or an empty string on null or failure.
			simOperator = tm.getSimOperator();
			
			String IMEI = tm.getDeviceId(); 
			String NetworkOperator = tm.getNetworkOperator();
			String phoneId = tm.getLine1Number();
			LogWawa.i("simOperator="+simOperator+" phoneID="+phoneId+" IMEI="+IMEI+" opern="+NetworkOperator+" tm="+tm);

		} catch (Exception e) {
			LogWawa.i("###############getSimOperator catch exception ############");
			simOperator = "";
		}

		if (simOperator == null) {
			simOperator = "";
		}
		return simOperator;
	}

	//getAppVersionCode
	public static int  getVersionCode(){
		int versionCode = 0;
		try {
			// Only NameNotFoundException is caught, and 0 is returned in that case.
			versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	//getAppVersionName
	   public static String  getVersionName(){
		   String versionName = "";
		   try {
			   // Only NameNotFoundException is caught; both it and a null version name give an
			   // empty string.
			   versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			   if (versionName == null) {
				   versionName = "";
			   }
		   } catch (PackageManager.NameNotFoundException e) {
			   e.printStackTrace();
		   }
	       return versionName;
	   }


	   /**
	    * 获取电池当前电量
	    *
	    * @return 电量百分比
	    */
	   public static int  getBatteryStatus(){
		   // Registering a null receiver returns the last sticky battery broadcast without
		   // subscribing. The percentage is level divided by scale times 100, truncated, so level
		   // 3 of scale 5 gives 60; missing extras default to 0 and 100.
		   IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		   Intent batteryStatus = getActivity().registerReceiver(null, ifilter);

		   float level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		   float scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

		   return (int) (level / scale * 100);
	   }

	public static void loadWapDownloadActivity(final String apkurl){
    	  PhoneTool.getActivity().runOnUiThread(new Runnable() {
    			  @Override
    			  public void run() {
    		          }
    		  }); 
  	}  
	
	   /**
	    * The activity is started on the UI thread, and the target reads the address from the
	    * key_url extra.
	    */
	   public static void loadWapActivity(final String url){	     
	    	LogWawa.i("url:="+url);
		   PhoneTool.getActivity().runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
				  Intent intent = new Intent(PhoneTool.getActivity(),WapActivity.class);
		          intent.putExtra("key_url", url);
		          PhoneTool.getActivity().startActivity(intent);
		          }
		  }); 
	   }
	 
	   
	   
	   public static void loadActWapActivity(final String apkurl,String cookie){
		   PhoneTool.getActivity().runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
		          }
		  });
 	}	   
	 
	   
	  
	   
	   
	   /** 
	    * 获取iccid 
	    *
	    */ 
		public static String getICCID() {
			String ICCID = "";
			System.out.println("geticcid="+ICCID);
			try {
				TelephonyManager tm  = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				
				ICCID = tm.getSimSerialNumber();  

			} catch (Exception e) {
				LogWawa.i("###############geticcid catch exception ############");
				ICCID="";

			}



			System.out.println("getICCID end="+ICCID);
			
			if (ICCID == null) {
				ICCID = "";
			}
			return ICCID;
		}
		
		public static void makePhoneCall(final String phonenumber) { 
			LogWawa.i("makePhoneCall number="+phonenumber); 
			PhoneTool.getActivity().runOnUiThread(new Runnable() {
				  @Override
				  public void run() {
					  LogWawa.i("makePhoneCall number="+phonenumber); 
						// ACTION_DIAL only opens the dialer with the number filled in, so the user
						// still places the call; the intent also sets the new-task flag.
						Intent phoneIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phonenumber));
				        //启动 
						phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        PhoneTool.getActivity().startActivity(phoneIntent); 
		             
			          }
			  }); 

		}   
		
		
		public static void appUpdate(final String contentText) {
	    	PhoneTool.getActivity().runOnUiThread(new Runnable() {
				  @Override
				  public void run() {
					  // contentText is parsed as a URI and opened by whichever app handles
					  // ACTION_VIEW for it, such as a browser for an http address.
					  Uri uri = Uri.parse(contentText);
				      Intent it = new Intent(Intent.ACTION_VIEW,uri);
				      PhoneTool.getActivity().startActivity(it); 
			          }
			  }); 
		    }
		
		/**
		 * 打开网络设置界面
		 */
		public static void openNetSetting() {
			PhoneTool.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 判断手机系统的版本  即API大于10 就是3.0或以上版本
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						PhoneTool.getActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
					} else {
						PhoneTool.getActivity().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}
			});
		}
		   
		   
		   public static String getPhoneUA() {
		   LogWawa.i("Android java UA=="+UA);
		   // A null UA is returned as an empty string.
		   return UA == null ? "" : UA;
		   }
		   
		   public static void initUAInfo() {		   
			   // WebView must be created on the UI thread; the user agent is read from its
			   // settings and cached in UA for getPhoneUA.
			   WebView webview = new WebView(getActivity());
			   webview.layout(0, 0, 0, 0); 
			   WebSettings settings = webview.getSettings(); 
			   UA = settings.getUserAgentString();
				   
		   }
		   
		/**
		 * These names are mutable: the pick methods rewrite them with the user id as a prefix, and
		 * cropAvatar and the crop result branch read FILE_PATH_AVATAR. A second pick before the
		 * crop result arrives therefore changes which file is looked for.
		 */
		private static String FILE_PATH_AVATAR = "_upload_head.png";
		private static String FILE_PATH_AVATAR_SHOW = "_upload_head.jpg";
		/**
		 * Fixed file that receives the full-size camera photo before cropping.
		 */
		private static String FILE_PATH_ORIGINAL_AVATAR = "original_avatar.png";
		private static final String MIME_IMAGE = "image/*";

		/**
		 * Lua callback id for the cropped avatar path; set by the pick methods and read when the
		 * crop finishes.
		 */
		public static int uploadFuctionid = 0;
		/**
		 * Lua callback id used when a scan result arrives.
		 */
		public static int scanQRFuctionid = 0;

		static {
			  // Runs after externalFileDir's initializer in textual order, so the path set by init
			  // is not overwritten. If the host activity is not yet reachable, the path stays
			  // empty.
			  init();
		 }

		/**
		 * Opens the system crop screen for the given image and sends the result back under
		 * REQUEST_CROP.
		 */
		private static void cropAvatar(final Uri uri) {
				 getActivity().runOnUiThread(new Runnable() {
					 @Override
					 public void run() {
						 // 裁剪图片意图
						 Intent intent = new Intent("com.android.camera.action.CROP");
						 intent.setDataAndType(uri, MIME_IMAGE);
						 intent.putExtra("crop", "true");
						 // 裁剪框的比例，1：1
						 intent.putExtra("aspectX", 1);
						 intent.putExtra("aspectY", 1);
						 // 裁剪后输出图片的尺寸大小
						 intent.putExtra("outputX", 480);
						 intent.putExtra("outputY", 480);

						 // return-data false makes the cropper write to EXTRA_OUTPUT instead of
						 // returning a bitmap, and the REQUEST_CROP branch relies on this by
						 // checking the file.
						 intent.putExtra("return-data", false);
						 intent.putExtra("noFaceDetection", true); // no face detection
						 // The output file is created first; if that fails, the crop is not
						 // started and no result callback follows.
						 File mAvatarFile = new File(getActivity().getExternalFilesDir(null), FILE_PATH_AVATAR);
						 if (!mAvatarFile.exists()) {
							 try {
								 mAvatarFile.createNewFile();
							 } catch (IOException e) {
								 e.printStackTrace();
							 } finally {
								 if (!mAvatarFile.exists()) {
									return;
								 }
							 }
						 }
					     Uri avatarUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(null), FILE_PATH_AVATAR));
						 intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
						 getActivity().startActivityForResult(intent, REQUEST_CROP);
     				}
				});
		}

		public static void pickHeadFromCamera(final int userid,final int functionid) {
		     getActivity().runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					// Stored before launching so onAvatarCrop reports to the right Lua callback;
					// user 42 gives files 42_upload_head.png and 42_upload_head.jpg.
					uploadFuctionid = functionid;
					FILE_PATH_AVATAR  = userid + "_upload_head.png";
					FILE_PATH_AVATAR_SHOW  = userid + "_upload_head.jpg";
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 只用作相机拍照回传的原始图像存放的路径，不会作最终的裁剪图像使用
					File mOriginalAvatarFile = new File(getActivity().getExternalFilesDir(null), FILE_PATH_ORIGINAL_AVATAR);
					// If the cache file cannot be created, a toast is shown and the camera is not
					// launched.
					if(!mOriginalAvatarFile.exists()) {
						try {
							mOriginalAvatarFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if(!mOriginalAvatarFile.exists()) {
								 Java2CppUtils.showToastText("创建相机缓存文件失败", 2.0F);
								return;
							}
						}
					}
					Uri photoUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(null), FILE_PATH_ORIGINAL_AVATAR));
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

					//因为头像是单一的，直接使用原图像，使用File.Uri

					try{
						 // A launch failure, such as no app handling the capture intent, is
						 // printed and no result arrives.
						 getActivity().startActivityForResult(intent, REQUEST_CAMERA);
							} catch (Exception e) {
							e.printStackTrace();
							}
				 }
			 });
		}	

		public static void pickHeadFromAlbum(final int userid,final int functionid) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uploadFuctionid = functionid;
				FILE_PATH_AVATAR  = userid + "_upload_head.png";
				FILE_PATH_AVATAR_SHOW  = userid + "_upload_head.jpg";
				// Opens a picker over external images; the chosen item's URI comes back in the
				// result data.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MIME_IMAGE);
				getActivity().startActivityForResult(intent, REQUEST_ALBUM);
			}
		});
	}

		/**
		 * Must be forwarded from the host activity's own onActivityResult; results other than OK,
		 * including cancellations, are ignored.
		 */
		public static void onActivityResult(int requestCode, int resultCode, Intent data){		
			  LogWawa.i("====================onActivityResult:resultCode:"+resultCode+",requestCode:"+requestCode);
			 if(resultCode == Activity.RESULT_OK){

		      switch (requestCode) {

					case SCANNIN_GREQUEST_CODE:

						Bundle bundle = data.getExtras();
						final String scanStr = bundle.getString("result");

						System.out.println("ScanQR result:"+bundle.getString("result"));

						// The Handler binds to the calling thread's looper, and the 1.5 s delay
						// defers the Lua call until after the result is handled.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								onScanNotice(scanStr);
							}
						}, 1500);

						break;
			/*相机传回图片*/
			case REQUEST_CAMERA:

				// The camera wrote to the fixed original file, so its path is rebuilt here rather
				// than read from data.
				Uri originalAvatarUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(null), FILE_PATH_ORIGINAL_AVATAR));
				cropAvatar(originalAvatarUri);
				break;
			/*相册传回图片*/
			case REQUEST_ALBUM:
				// A null intent or a null URI skips cropping without any callback.
				if (data != null) {
					Uri albumAvatarUri = data.getData();
					if (albumAvatarUri != null) {
						cropAvatar(albumAvatarUri);
					}
				}
				break;
			/*裁剪传回图片*/
			case REQUEST_CROP:

				// Only an existing crop output triggers the Lua callback, again after a 1.5 s
				// delay.
				final File mAvatarFile  = new File(getActivity().getExternalFilesDir(null), FILE_PATH_AVATAR);
				if (mAvatarFile.exists()) {

					final String mAvatarPath = mAvatarFile.getAbsolutePath();
					LogWawa.i("mAvatarPath::in java:path=="+mAvatarPath);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							onAvatarCrop(mAvatarPath);
						}
					}, 1500);
				}
				break;
		}
	}
}
		private static void onAvatarCrop(final String mAvatarPath){
			System.out.println("图像地址："+mAvatarPath);
			// Passes the absolute path to the Lua function registered under uploadFuctionid.
			ChargeUtils.getLuaJavaBridge(uploadFuctionid, mAvatarPath);
		}

		private static void onScanNotice(final String scanStr){
			System.out.println("QRScan scanStr："+scanStr);
			// Uses the same bridge, keyed by scanQRFuctionid, with the raw scanned string.
			ChargeUtils.getLuaJavaBridge(scanQRFuctionid, scanStr);

		}
		
		//JAVA调用LUA
		public static void onNativeNetChange()
	   	{
	   		// Lua calls must run on the GL thread; the global callNetSwitchEvent is invoked with
	   		// an empty string.
	   		Cocos2dxHelper.runOnGLThread(new Runnable(){
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("callNetSwitchEvent", "");
				}
			});
	   	}

	public static int getWifistatus(){
		int status = 0;
		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Maps RSSI in dBm to 0–4: -45 gives 4, -60 gives 3, -75 gives 2 and -90 gives 1. Readings
		// above 0 or below -100, or a Wi-Fi state value below enabled, give 0.
		if (wifiManager.getWifiState() >= WifiManager.WIFI_STATE_ENABLED) {// wifi已开启
			int level = wifiInfo.getRssi();
			if (level <= 0 && level >= -50) {
				status = 4;
			} else if (level < -50 && level >= -70) {
				status = 3;
			} else if (level < -70 && level >= -80) {
				status = 2;
			} else if (level < -80 && level >= -100) {
				status = 1;
			}
		}
		return status;
	}
	/**手机网络当前状态
	 * 0 默认网络
	 * 1 差
	 * 2 好
	 * @return
	 */
	public static int getPhoneNetState(){
		LogWawa.i("getPhoneNetState -----"+m_PhoneNetLevel);
		return m_PhoneNetLevel;
	}
	
	/**
	 * 手机震动
	 * @param duration 震动毫秒数
	 */
	public static void phoneVibrate(int duration){
		LogWawa.i("phoneVibrate start -----");
		// The duration in milliseconds is passed straight through; the platform requires the
		// vibrate permission for this call.
		Vibrator vib = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);  
		vib.vibrate(duration); 
	}
	
	/**
	 * 取消手机震动（仅打印日志）
	 */
	public static void cancelVibrate(){
		LogWawa.i("cancelVibrate++++");
	}
	
	
	/**
	 * 从本地cfg文件读取账号
	 */
	public static String getAccount(boolean isDuoKu) {
		Properties properties = new Properties();
		String accountPasswd = "";
		String[] inputFile = {"account.cfg","account_duoku.cfg"};		
		// Tries account.cfg, then account_duoku.cfg, in app-private files and stops at the first
		// that exists. Returns its account property, or an empty string if neither file exists or
		// reading fails.
		for (int i=0; i<inputFile.length; i++){
			try {
				LogWawa.i(getActivity().getFileStreamPath(inputFile[i]).getAbsolutePath());
				if(getActivity().getFileStreamPath(inputFile[i]).exists()){			
					FileInputStream stream = getActivity().openFileInput(inputFile[i]);
					properties.load(stream);
					accountPasswd = properties.getProperty("account", "");
					stream.close();
					break;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LogWawa.i("public static String getAccount" +accountPasswd+ "+"+getActivity().getFilesDir());    
			 
		return accountPasswd;
	}
	
	// 打开wap界面，由需要用户提交的参数由lua构造。
	public static void openActivityNotifyWap(final String uri, final String data) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The target activity reads the KEY_URL and KEY_DATA extras.
				Intent intent = new Intent(PhoneTool.getActivity(), ActivityNotifyWap.class);
				intent.putExtra("KEY_URL", uri);
				intent.putExtra("KEY_DATA", data);
				PhoneTool.getActivity().startActivity(intent);
			}
		});
    }
	
	//SDK内部调用  微信登陆 返回结果 调用
	public static void putAccount(final String saveAccount) 	{
		LogWawa.i("saveAccount="+saveAccount);
		Properties properties = new  Properties();
		properties.put("account", saveAccount);	
		String fileNameString = "weixinaccount.cfg";
		try {
			LogWawa.i("==saveAccount"+saveAccount+"==fileNameString=="+fileNameString);
			// MODE_PRIVATE replaces any earlier file, so only the latest account value is kept.
			FileOutputStream stream = getActivity().openFileOutput(fileNameString, Context.MODE_PRIVATE);
			properties.store(stream, "");
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//JAVA调用LUA
	public static String[] getAccount() 	{
		// Returns null when the file is absent; otherwise it splits the stored value on commas. So
		// a,b gives two items, and an empty or missing value gives one empty item.
		Properties properties = new  Properties();
		String accountPasswd = "";
		String inputFile = "weixinaccount.cfg";

		File accountFile = getActivity().getFileStreamPath(inputFile);
		LogWawa.i("weixin:文件是否存在："+accountFile.exists());
		if(!accountFile.exists()){
			return null;
		}
		try {
			FileInputStream stream = getActivity().openFileInput(inputFile);
			properties.load(stream);
			accountPasswd = properties.getProperty("account", "");
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogWawa.i(accountPasswd +"+"+inputFile);    
		return accountPasswd.split(",");
	}
	
	public static void setYSDKIsQQLogin(boolean bIsQQLogin){
		LogWawa.i("ysdk:bIsQQLogin="+bIsQQLogin);
		bYSDKIsQQLogin = bIsQQLogin;
	}
	
	public static boolean getYSDKIsQQLogin(){
		return bYSDKIsQQLogin;
	}
	
	/**
	 * 获取MAC地址的辅助类
	 */
	private interface IMacAddressGetter {
		String getMacAddress(Activity activity);
	}
	
	/**
	 * 默认的获取MAC地址的功能
	 */
	private static class DefaultMacAddressGetter implements IMacAddressGetter {
		/**
		 * Static cache shared by all instances; once a non-null address is read it is reused,
		 * while a null result is retried on the next call.
		 */
		private static String macAddress = null;

		@Override
		public String getMacAddress(Activity activity) {
			if (macAddress == null) {
				try {
					WifiManager manager = (WifiManager) 
							activity.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = manager.getConnectionInfo();
					macAddress = wifiInfo.getMacAddress();
					if (macAddress != null && macAddress.contains(":")) {
						// Colons are removed and letters upper-cased, so aa:bb:cc:dd:ee:ff becomes
						// AABBCCDDEEFF.
						macAddress = macAddress.replaceAll(":", "").toUpperCase(Locale.getDefault());
					}
				} catch (Exception e) {
					LogWawa.i("###############getMacAddress catch exception ############");
				}
			}

			return macAddress == null ? "" : macAddress;
		}
	}

	/**
	 * 安装apk
	 * @param apkPath apk文件路径
	 */
	public static void updateVersion(final String apkPath) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Makes the APK readable by all users so the installer can open it; the install
				// intent is sent even when the file is missing.
				File apkFile = new File(apkPath);
				Log.i("tag", "updateVersion = " + apkPath);
				if (apkFile.exists()) {
					// 修改文件权限，便于安装程序读取
					if (!apkFile.setReadable(true, false)) {
						Log.i("tag", "updateVersion setReadable failed = " + apkPath);
					}
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
				PhoneTool.getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * 微信、支付宝安装情况
	 * @return 0都未安装 1仅支付宝 2仅微信 3都已安装
	 */
	public static int getInstallInfo() {
		boolean isInstallMM = false;
		boolean isInstallAlipay = false;
		// The result is 2 for the first package name plus 1 for the second, so both give 3 and
		// only the second gives 1. MATCH_UNINSTALLED_PACKAGES also lists packages removed with
		// their data kept.
		List<PackageInfo> packageInfos = getActivity().getPackageManager().getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
		for (int i = 0; i < packageInfos.size(); i++) {
			if (packageInfos.get(i).packageName.equals("com.tencent.mm")) {
				isInstallMM = true;
			}
			if (packageInfos.get(i).packageName.equals("com.eg.android.AlipayGphone")) {
				isInstallAlipay = true;
			}
		}
		int install;
		if (isInstallMM) {
			if (isInstallAlipay) {
				install = 3;
			} else {
				install = 2;
			}
		} else if (isInstallAlipay) {
			install = 1;
		} else {
			install = 0;
		}
		return install;
	}

	/**
	 * 是否为2G网络（GPRS、EDGE、CDMA）
	 */
	public static boolean is2GNetWork() {
		boolean is2G = false;
		ConnectivityManager mConnectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// Gives false when there is no active network or background data is disabled; only the
		// GPRS, CDMA and EDGE subtypes count.
		if (info != null && mConnectivity.getBackgroundDataSetting()) {
			int netSubtype = info.getSubtype();
			if (netSubtype == TelephonyManager.NETWORK_TYPE_GPRS || netSubtype == TelephonyManager.NETWORK_TYPE_CDMA
					|| netSubtype == TelephonyManager.NETWORK_TYPE_EDGE) {
				is2G = true;
			}
		}
		return is2G;
	}

	/**
	 * @param packageName 包名
	 * @return 是否应用已安装
	 */
	public static boolean isAppInstalled(Context context, String packageName){
		// A null package list gives false, and names must match exactly.
		List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if(pinfo != null){
			for(int i = 0; i < pinfo.size(); i++){
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);
	}

	/**
	 * 网络提示标志
	 * @return 返回false 不提示网络 返回true 提示网络
	 */
	public static boolean isNetTips(Context context) {
		// The resource must equal lowercase true exactly for tips to be shown.
		return context.getResources().getString(R.string.net_tips).equals("true");
	}

	/**
	 * 打开或关闭手机网络连接
	 * @param context
	 * @param enabled
	 */
	public static void setNetWorkEnable(Context context,boolean enabled){
		// Wi-Fi is toggled first; the mobile-data change goes through a hidden method found by
		// reflection. If that call throws, only the trace is printed and the Wi-Fi change stays in
		// place.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);   
		wifiManager.setWifiEnabled(enabled);  

		// 打开数据链接
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);   
		try {
			Method setMobileDataEnabledMethod = connectivityManager.getClass().getDeclaredMethod("setMobileDataEnabled", boolean.class);
			setMobileDataEnabledMethod.invoke(connectivityManager, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化热更新内容
	 * @param zhuomengHandler 更新结束回调
	 */
	public static void initHotUpdateData(int zhuomengHandler) {
		System.out.println("initHotUpdateData....");
		try {
			// Reads the param bundle from the launching intent; a missing bundle is logged and the
			// method returns without calling Lua.
			Bundle param = getActivity().getIntent().getBundleExtra("param");	
			if (param == null) {
				LogWawa.e("intent.getBundleExtra(param) return null");
				return;
			}
			String oldvername = param.getString("oldvername");
			String newvername = param.getString("newvername");
			boolean updated = param.getBoolean("updated");
			String lbuid = param.getString("lbuid");
			LogWawa.i("initHotUpdateData---initHotUpdateData->" + oldvername + "---" + newvername + "====" + updated+"--"+lbuid);
			// Defaults fill missing fields, so an empty bundle sends 0.0.0|0.0.0|false|000 to the
			// handler.
			if (oldvername == null || oldvername.isEmpty()) {
				oldvername = "0.0.0";
			}
			if (newvername == null || newvername.isEmpty()) {
				newvername = "0.0.0";
			}
			if (lbuid == null || lbuid.isEmpty()) {
				lbuid = "000";
			}
			System.out.println(oldvername+"|"+newvername+"|"+updated+"|"+lbuid);
			ChargeUtils.getLuaJavaBridge(zhuomengHandler,oldvername+"|"+newvername+"|"+updated+"|"+lbuid);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * 检测网络是否可用   
	 */
	public static boolean isNetworkAvailable() {
		// Requires an active network that both reports connected and is in the CONNECTED state.
		ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);    
		
		if (connectivity != null) {   
			NetworkInfo info = connectivity.getActiveNetworkInfo(); 
			if (info != null && info.isConnected()){       
				if (info.getState() == NetworkInfo.State.CONNECTED) {   
					return true;   
				}   
	        }   
		}

		return false;   
	}
	
	   public static String getSignMD5(final String str) {
    		char hex[] = {'0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'a','b','c','d','e','f'};
    		String result = "";
	   		try
	   		{
	   			// getBytes uses the platform default charset, so non-ASCII input depends on it.
	   			// Each digest byte becomes two lowercase hex digits, giving 32 characters, and any
	   			// exception, including a null argument, returns an empty string.
	   			byte[] strTemp = str.getBytes();
	   		    MessageDigest mdTemp = MessageDigest.getInstance("MD5");
	   		    mdTemp.update(strTemp);
	   		    byte[] md = mdTemp.digest();
	   		    int j = md.length;
	   		    char hexChars[] = new char[j * 2];
	   		    int k = 0;
	   		    for(int i = 0; i < j; i++) {
	   		    	byte b = md[i];
	   		        // b is sign-extended to int, but the shift and mask still isolate the high
	   		        // nibble, so byte 0xA5 gives a, then 5.
	   		        hexChars[k++] = hex[b >>> 4 & 0xf];
	   		        hexChars[k++] = hex[b & 0xf];
	   		    }
	   		    result = new String(hexChars);
	   		}
	   		catch (Exception e)
	   		{
	   		}
	   		
	   		return result;
	}
}
