/*
 * Manages the game plugin jars for the host package: it finds downloads in progress and ready
 * downloads, installs ready ones, asks an update server what to fetch, and keeps the results in
 * shared preferences. Every game is described by a small XML .cfg file under game_res/3rd/, kept
 * both on external storage (under a hidden folder named after the package) and under /data/data.
 * The downloading/ folder holds partial downloads, ready/ holds finished ones, and the config/ and
 * jar/ folders directly under 3rd/ hold installed ones. queryDlList picks what to download, convey
 * moves ready files into place and records the active one in the extract preferences, and
 * getNewVersionPath, hasNewVersion and pkInit read that record back. Most methods read the context
 * field, so setContext or pkInit must be called on the singleton first.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionManager {
	/**
	 * Values set in GameDetail.downloadStatus by getDownloadState: DS_ONGOING for a match in a
	 * downloading folder, DS_DONE for a match in ready/ whose jar exists.
	 */
	public static final int DS_IDLE = 0;
	public static final int DS_DONE = 1;
	public static final int DS_ONGOING = 2;
	
	/**
	 * Bits for the uflag sent in the startTransfer header; only UF_WIFI is set in this class, when
	 * GameJNI reports a wifi connection.
	 */
	public static final int UF_AUTO_DLOAD = 1;
	public static final int UF_WIFI = 2;
	
	/**
	 * Bit flags read from a config's decimal flag attribute into GameDetail.flag. For example
	 * flag="9" is 1 + 8, that is F_SHOW_NOTIFY together with F_WIFI_AUTO_DOWNLOAD.
	 */
	public static final int F_DEFAULT     = 0x00;
	public static final int F_SHOW_NOTIFY = 0x01; //通知栏显示升级信息
	public static final int F_NOTIFY_CLEARABLE = 0x01<<1; //通知栏消息能被清掉
	public static final int F_NOWIFI_DOWNLOAD = 0x01<<2; //非wifi下能下载
	public static final int F_WIFI_AUTO_DOWNLOAD = 0x01<<3; //wifi下自动下载
	public static final int F_UPGRADE_NOTIFICATION = 0x01<<14;
	
	/**
	 * Single shared instance, created lazily by getInstance; its context and uid fields are shared
	 * by every caller in the process.
	 */
	private static VersionManager instance = null;
	private Context context = null;
	private final String TAG = "VersionManager";
	
	/**
	 * Shared preference file names. EXTRACT_INFO keys gid, components and resExtracted locate the
	 * active version's config. UPDATE_INFO holds the chosen game offer and the SDK update string,
	 * and DOWNLOAD_ERROR records space shortage. PROMPT_INFO remembers the last prompted versions,
	 * GAME_INFO holds runningGameId and related flags, USER_INFO caches uid, and EXCL_LB_DOMAIN
	 * caches the spare domain.
	 */
	private static final String EXTRACT_INFO = "excl_lb_extractInfo";
	private static final String UPDATE_INFO = "excl_lb_updateInfo";
	private static final String DOWNLOAD_ERROR = "excl_lb_downloadError";
	private static final String PROMPT_INFO = "excl_lb_prompt";
	private static final String GAME_INFO = "excl_lb_gameInfo";
	private static final String USER_INFO = "excl_lb_userInfo";
	private static final String EXCL_LB_DOMAIN = "excl_lb_domain";
	/**
	 * MODE_MULTI_PROCESS only exists from Honeycomb on, so older systems fall back to
	 * MODE_PRIVATE. Most methods repeat the same expression inline instead of using this constant.
	 */
	private static final int SP_MODE = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
	
	/**
	 * Lock for the lazy fetch in getUserId, so that concurrent callers make at most one server
	 * request at a time.
	 */
	private Object mGetUserSync = new Object();
	/**
	 * Cached user id. It is set from the preferences or from the server response, and once
	 * non-null getUserId returns it without further lookups.
	 */
	private String uid = null;
	
	private VersionManager() {
	}
	
	/**
	 * Synchronized on the class, so two threads calling it for the first time still get one
	 * instance.
	 */
	public static synchronized VersionManager getInstance() {
		if (null == instance) {
			instance = new VersionManager();
		}
		return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
		// GameUtil's context is only filled when it has none yet, so a context that was given to
		// it earlier is kept.
		if (null == GameUtil.getIntance().getContext()) {
			GameUtil.getIntance().setContext(context);
		}
	}
	
	/**
	 * Looks for the game's config, first in the downloading folders, then in ready/config,
	 * checking external storage before /data in both. It returns the first GameDetail whose gameId
	 * matches, with downloadStatus set, or null when nothing matches.
	 */
	public GameDetail getDownloadState(final String gameId) {
		List<String> downloadingPath = new ArrayList<String>();
		List<String> readyPath = new ArrayList<String>();
		String packageName = context.getPackageName();
		
		if (GameUtil.getIntance().hasExternalStorage()) {
			// External paths look like <external root>/.<package>/game_res/3rd/..., a hidden
			// folder per host package.
			downloadingPath.add(Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/downloading/");
			readyPath.add(Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/ready/config/");
		}

		downloadingPath.add("/data/data/" + packageName + "/game_res/3rd/downloading/");
		readyPath.add("/data/data/" + packageName + "/game_res/3rd/ready/config/");
		
		// An external path is only in the list when GameUtil reports external storage, so without
		// it only /data/data is searched.
		for (String path : downloadingPath) {
			File p = new File(path);
			if (p.exists()) {
				Log.d(TAG, "searching downloading dir " + path);
				File[] fileList = p.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String fname) {
						return fname.endsWith(".cfg");
					}});
				
				// A matching downloading config counts as ongoing without checking that its
				// partial file exists.
				for (File file : fileList) {
					GameDetail detail = parseLocalConfig(file.getPath());
					if (detail != null && detail.gameId.equals(gameId)) {
						detail.downloadStatus = DS_ONGOING;
						return detail;
					}
				}
			}
		}
		
		for (String path : readyPath) {
			File p = new File(path);
			if (p.exists()) {
				Log.d(TAG, "searching ready dir " + path);
				File[] fileList = p.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String fname) {
						return fname.endsWith(".cfg");
					}});

				for (File file : fileList) {
					GameDetail detail = parseLocalConfig(file.getPath());
					if (detail != null) {
						if (detail.gameId.equals(gameId)) {
							// A ready config only counts as done when its jar is still present.
							if (new File(detail.savePath).exists()) {
								detail.downloadStatus = DS_DONE;
								return detail;
							} else {
								// A stale config is removed so that later scans do not find it
								// again.
								file.delete();
							}
						}
					} else {
						// Ready configs that do not parse are deleted here, whichever game they
						// belong to.
						file.delete();
					}
				}
			}
		}
		
		return null;
	}
		
	/**
	 * Installs one game's ready download. The conveying flag file is created first and removed on
	 * every exit path. The method scans ready/config in /data and then on external storage. For
	 * the first config of gameId whose jar exists, and only while that game is not running, it
	 * moves or copies the jar from 3rd/ready/ to 3rd/, rewrites the config beside it and records
	 * it in EXTRACT_INFO. It then dex-optimizes the jar and clears the same game from the other
	 * storage. It returns the installed detail, or null when nothing was installed. It shares the
	 * instance lock with convey().
	 */
	public synchronized GameDetail convey(final String gameId) {
		try {
			createConveyingFlag();
			GameUtil util = GameUtil.getIntance();
			String packageName = context.getPackageName();
			List<String> readyDir = new ArrayList<String>();
			readyDir.add("/data/data/" + packageName + "/game_res/3rd/ready/");
			if (GameUtil.getIntance().hasExternalStorage()) {
				readyDir.add(Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/ready/");
			}
			
			for (String path : readyDir) {
				File p = new File(path + "config/");
				if (p.exists()) {
					Log.d(TAG, "searching dir " + path);
					File[] fileList = p.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String fname) {
							return fname.endsWith(".cfg");
						}});
				
					for (File file : fileList) {
						GameDetail detail = parseLocalConfig(file.getPath());
						if (detail == null || detail.savePath == null) {
							continue;
						}
	
						if (detail.gameId.equals(gameId) && new File(detail.savePath).exists()) {
							if (!gameRunning(gameId)) {
								// Other plugin processes are stopped before their jar is replaced.
								util.killThirdProcesses();
								
								// Without external storage sdFree stays 0 and sdpath stays null,
								// which always sends the files to /data below.
								long sdFree = 0;
								String sdpath = null;
								if (util.hasExternalStorage()){
									sdpath = GameJNI.getExternalStorageDirectory();
									sdFree = GameUtil.getFreeSpace(sdpath);
								}
								long dataFree = GameUtil.getFreeSpace("/data/");
								// Space needed for the move is the config length plus the jar
								// length. For example, a 2 KB config and a 30 MB jar need more
								// than about 30 MB free on external storage to go there.
								long required = file.length() + (new File(detail.savePath)).length();
								Log.d(TAG, "required=" + required + ", dataFree=" + dataFree + ", sdFree=" + sdFree);
								
								// Installed locations are the ready paths with "/3rd/ready/"
								// collapsed to "/3rd/". Only the root before "/game_res/" is
								// switched below.
								String cfgDest = file.getPath().replace("/3rd/ready/", "/3rd/");
								String apkDest = detail.savePath.replace("/3rd/ready/", "/3rd/");
								// Files go to /data only when external storage lacks room and the
								// jar is not already on it. For a jar already on external storage
								// the second test is false, so it stays there even with sdFree 0.
								if (sdFree <= required && (sdpath == null || !detail.savePath.startsWith(sdpath))) {
									cfgDest = "/data/data/" + packageName + cfgDest.substring(cfgDest.indexOf("/game_res/"));
									apkDest = "/data/data/" + packageName + apkDest.substring(apkDest.indexOf("/game_res/"));
								} else {
									cfgDest = GameJNI.getExternalStorageDirectory() + "/." + packageName + cfgDest.substring(cfgDest.indexOf("/game_res/"));
									apkDest = GameJNI.getExternalStorageDirectory() + "/." + packageName + apkDest.substring(apkDest.indexOf("/game_res/"));
								}
								Log.d(TAG, "conveying gameId " + gameId + " cfg=" + file.getPath() + " to " + cfgDest);
								
								// Destination folders are created first, because neither rename
								// nor copy creates them.
								new File(cfgDest).getParentFile().mkdirs();
								new File(apkDest).getParentFile().mkdirs();
								
								File apkDestFile = new File(apkDest);
								File apkOrigFile = new File (detail.savePath);
								
								// Any file left at the destination by an earlier version is
								// cleared before the new jar is placed there.
								apkDestFile.delete();
								Log.d(TAG, "detail.savePath=" + detail.savePath + ", exist=" + (new File(detail.savePath)).exists());
								// The first five characters stand in for a partition test. For
								// example, "/data/data/pkg/..." against "/data/data/pkg/..." is
								// renamed, while "/storage/..." against "/data/..." is copied and
								// the source deleted.
								if (detail.savePath.substring(0, 5).equals(apkDest.substring(0, 5))) {
									//优先move,
									apkOrigFile.renameTo(apkDestFile);
									// A failed rename leaves the ready config in place, so a later
									// convey or needConvey still finds it.
									if (!apkDestFile.exists()) {
										rmConveyingFlag();
										return null;
									}
								} else {
									//分区满才移动到另一个分区
									util.copyFile(apkOrigFile, apkDestFile);
									apkOrigFile.delete();
								}
								// The config is written in short form (full=false). It has no url,
								// patch or adl, and omd5 equals nmd5.
								detail.savePath = apkDest;
								generateCfgFile(cfgDest, detail, false);
								// Removing the ready config is what stops needConvey from
								// reporting this game again.
								file.delete();
					
								if (new File(cfgDest).exists() && new File(apkDest).exists()) {
									SharedPreferences extractPref = context
											.getSharedPreferences(EXTRACT_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
									String extractedGid = extractPref.getString("gid", null);
									// The active record is only overwritten when none exists or it
									// already names this game, so another game's record is kept.
									if (null == extractedGid || detail.gameId.equals(extractedGid)) {
										SharedPreferences.Editor editor = extractPref.edit();
										editor.putString("components", detail.gameLib + ".cfg");
										// resExtracted is the path up to "3rd/", for example
										// "/data/data/pkg/game_res/" for
										// "/data/data/pkg/game_res/3rd/jar/abc.jar". Readers
										// append "3rd/config/" and the components value to find
										// the config again.
										editor.putString("resExtracted", detail.savePath.substring(0, detail.savePath.indexOf("3rd/")));
										editor.putString("gid", detail.gameId);
										editor.commit();
									}
									Log.d(TAG, "dexopting after convey...");
									// Each gameLib gets its own plugin data folder with a lib
									// subfolder, created before doDexOpt writes into it.
									String gamePluginDataDir = "/data/data/" + context.getPackageName() + "/gameplugins/" + detail.gameLib;
									String gamePluginLibDir = gamePluginDataDir + "/lib";
									new File(gamePluginLibDir).mkdirs();
									GameSdk.getInstance().doDexOpt(detail.savePath,gamePluginDataDir,gamePluginLibDir);
									
									//保存成功后，有新版本需要更新时，删除旧版本文件。
									String checkdir = null;
									// checkdir is the 3rd/ folder on the other storage. A jar now
									// in /data clears an external copy, and a jar on external
									// storage clears the /data copy. The config on the same
									// storage was just rewritten, so it is not touched.
									if (detail.savePath.startsWith("/data") && util.hasExternalStorage()) {
										checkdir = Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/";
									} else if (!detail.savePath.startsWith("/data")) {
										checkdir = "/data/data/" + packageName + "/game_res/3rd/";
									}
				
									if (checkdir != null) {
										removeOldVersion(checkdir, detail.gameLib);
									}
									rmConveyingFlag();
									return detail;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The flag is removed again after the catch; rmConveyingFlag only deletes when the
			// file exists, so the second call does nothing.
			rmConveyingFlag();
			e.printStackTrace();
		}
		rmConveyingFlag();
		return null;
	}
	
	/**
	 * Returns true as soon as any ready config in /data or on external storage parses and its jar
	 * exists. It makes no gameId or running check, so a running game's ready file also counts.
	 */
	public boolean needConvey() {
		String packageName = context.getPackageName();
		List<String> readyDir = new ArrayList<String>();
		readyDir.add("/data/data/" + packageName + "/game_res/3rd/ready/");
		if (GameUtil.getIntance().hasExternalStorage()) {
			readyDir.add(Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/ready/");
		}
		
		for (String path : readyDir) {
			File p = new File(path + "config/");
			if (p.exists()) {
				Log.d(TAG, "searching dir " + path);
				File[] fileList = p.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String fname) {
						return fname.endsWith(".cfg");
					}});
			
				for (File file : fileList) {
					GameDetail detail = parseLocalConfig(file.getPath());
					if (detail == null) {
						continue;
					}
					if (new File(detail.savePath).exists()) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Installs every ready game in turn rather than one. Each jar is renamed in place from
	 * 3rd/ready/ to 3rd/ on the same storage, with no space check. A failed rename skips to the
	 * next config. Games that are running are left in ready/.
	 */
	public synchronized void convey() {
		createConveyingFlag();
		String packageName = context.getPackageName();
		GameUtil util = GameUtil.getIntance();
		List<String> readyDir = new ArrayList<String>();
		readyDir.add("/data/data/" + packageName + "/game_res/3rd/ready/");
		if (GameUtil.getIntance().hasExternalStorage()) {
			readyDir.add(Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/ready/");
		}
		
		for (String path : readyDir) {
			File p = new File(path + "config/");
			if (p.exists()) {
				Log.d(TAG, "searching dir " + path);
				File[] fileList = p.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String fname) {
						return fname.endsWith(".cfg");
					}});
			
				for (File file : fileList) {
					GameDetail detail = parseLocalConfig(file.getPath());
					// Configs with no savePath are skipped rather than deleted.
					if (detail == null || detail.savePath == null) {
						continue;
					}

					if (new File(detail.savePath).exists()) {
						if (!gameRunning(detail.gameId)) {
							util.killThirdProcesses();
							
							String cfgDest = file.getPath().replace("/3rd/ready/", "/3rd/");
							String apkDest = detail.savePath.replace("/3rd/ready/", "/3rd/");
							
							// The destination only differs in the folder part, so the rename stays
							// on the same storage; no destination folder is created first.
							new File(detail.savePath).renameTo(new File(apkDest));
							
							// If the rename did not happen, the ready config is kept for a later
							// attempt.
							if (!(new File(apkDest)).exists()) {
								continue;
							}
							
							detail.savePath = apkDest;
							// The rewritten config takes the ready path with "/3rd/ready/"
							// replaced, next to the moved jar.
							generateCfgFile(cfgDest, detail, false);
							file.delete();
				
							SharedPreferences extractPref = context
									.getSharedPreferences(EXTRACT_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
							String extractedGid = extractPref.getString("gid", null);
							// The same rule as in convey(String): an active record for a different
							// game is left alone.
							if (null == extractedGid || detail.gameId.equals(extractedGid)) {
								SharedPreferences.Editor editor = extractPref.edit();
								editor.putString("components", detail.gameLib + ".cfg");
								editor.putString("resExtracted", detail.savePath.substring(0, detail.savePath.indexOf("3rd/")));
								editor.putString("gid", detail.gameId);
								editor.commit();
							}
							Log.d(TAG, "dexopting after convey...");
							String gamePluginDataDir = "/data/data/" + context.getPackageName() + "/gameplugins/"+ detail.gameLib;
							String gamePluginLibDir = gamePluginDataDir + "/lib";
							new File(gamePluginLibDir).mkdirs();
							GameSdk.getInstance().doDexOpt(detail.savePath,gamePluginDataDir,gamePluginLibDir);
							
							//保存成功后，有新版本需要更新时，删除旧版本文件。
							String checkdir = null;
							// The other storage's copy of the same gameLib is cleared, as in
							// convey(String).
							if (detail.savePath.startsWith("/data") && util.hasExternalStorage()) {
								checkdir = Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/";
							} else if (!detail.savePath.startsWith("/data")) {
								checkdir = "/data/data/" + packageName + "/game_res/3rd/";
							}
		
							if (checkdir != null) {
								removeOldVersion(checkdir, detail.gameLib);
							}
						}
					}
				}
			}
		}
		rmConveyingFlag();
	}

	/**
	 * Reads the whole file as UTF-8 text, then pull-parses it and builds a GameDetail from each
	 * ginfo element, so the last ginfo wins. It returns null when the file is missing, empty or
	 * has no ginfo. Any parse or number error is logged and whatever detail was already built is
	 * returned. The given path is stored as the detail's cfgPath.
	 */
	public GameDetail parseLocalConfig(String path) {
		GameDetail detail = null;
		File f = new File(path);
		Log.d(TAG, "parseLocalConfig:" + path + " exists=" + f.exists());
		if (!f.exists()) {
			return detail;
		}

		InputStream input = null;
	    StringBuilder cfgBody= new StringBuilder() ;
	    
		try {
			input = new FileInputStream(f);
			Reader reader = new InputStreamReader(input, "UTF-8");
			char[] buf = new char[1024];
			int len;
			// The loop stops at end of stream (-1); a read error is caught below and leaves
			// whatever text was read so far.
			while ((len = reader.read(buf)) > 0) {
				cfgBody.append(buf, 0, len);
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	    ByteArrayInputStream tInputStringStream=null;
	    
		String xml = cfgBody.toString();
		// An unreadable or empty file ends here with null.
		if (xml == null || xml.length() == 0) {
			return detail;
		}
		
		try{
			if (xml != null && !xml.trim().equals("")) {
				
				tInputStringStream = new ByteArrayInputStream(xml.getBytes());
			}
			}catch(Exception e){
				Log.d("VersionManager", "parseLocalConfig e"+e);
				e.printStackTrace();
				return null;
			}
			
			XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
		try {
			parser.setInput(tInputStringStream, "UTF-8");  //设置输入流 并指明编码方式  
			
			// Only START_TAG events matter; each ginfo tag replaces detail, and other tags are
			// ignored.
			int eventType = parser.getEventType();	
			while(eventType != XmlPullParser.END_DOCUMENT){  
				switch (eventType) {  
		        case XmlPullParser.START_DOCUMENT:  
		            break;  
		        case XmlPullParser.START_TAG:  
		            String name = parser.getName();  
		            if (name.equalsIgnoreCase("ginfo")) {
		    			String gameId = parser.getAttributeValue(null, "id");
		    			String version = parser.getAttributeValue(null, "version");
		    			String gameName = parser.getAttributeValue(null, "name");
		    			String gameLib = parser.getAttributeValue(null, "abbr");
		    			String savePath = parser.getAttributeValue(null, "savepath");
		    			String url = parser.getAttributeValue(null, "url");
		    			String patch = parser.getAttributeValue(null, "patch");
		    			String omd5 = parser.getAttributeValue(null, "omd5");
		    			String nmd5 = parser.getAttributeValue(null, "nmd5");
		    			String dmd5 = parser.getAttributeValue(null, "dmd5");
		    			String size = parser.getAttributeValue(null, "size");
		    			// Missing attributes get defaults: size 0, flag F_DEFAULT, level "1",
		    			// metaversion "1" and gfup "1". patch and adl only become true for exactly
		    			// "1".
		    			if (size == null) {
		    				size = "0";
		    			}
		    			String sflag = parser.getAttributeValue(null, "flag");
		    			int flag = F_DEFAULT;
		    			if (sflag != null) {
		    				// A non-numeric flag throws and is caught below, leaving detail from
		    				// an earlier ginfo or null.
		    				flag = Integer.parseInt(sflag);
		    			}
		    			
		    			String notifyTitle = parser.getAttributeValue(null, "ntftitle");
		    			String notifyMsg = parser.getAttributeValue(null, "ntfmsg");
		    			
		    			String level = parser.getAttributeValue(null, "level");
		    			if (level == null) {
		    				level = "1";
		    			}
		    			String metaVersion = parser.getAttributeValue(null, "metaversion");
		    			if (metaVersion == null) {
		    				metaVersion = "1";
		    			}
		    			String forceUpdate = parser.getAttributeValue(null, "gfup");
		    			if (forceUpdate == null) {
		    				forceUpdate = "1";
		    			}
		    			boolean patchFlag = false;
		    			if (patch != null && patch.equals("1")) {
		    				patchFlag = true;
		    			}
		    			
		    			String adl = parser.getAttributeValue(null, "adl");
		    			boolean autodl = false;
		    			if (adl != null && adl.equals("1")) {
		    				autodl = true;
		    			}
		    			
		    			// When savepath is absent or gone, the jar is guessed from the config
		    			// path. For example ".../3rd/config/abc.cfg" maps to
		    			// ".../3rd/jar/abc.jar", used only if that file exists. Otherwise savePath
		    			// keeps the value read, possibly null or a missing path.
		    			if (savePath == null || !(new File(savePath)).exists()) {
		    				String tmp = path.replace("/config/", "/jar/");
		    				String apkGuess = tmp.substring(0, tmp.lastIndexOf('.')) + ".jar";
		    				if ((new File(apkGuess)).exists()) {
		    					savePath =  apkGuess;
		    				}
		    			}
		    			
		    			Log.d(TAG, "gameId=" + gameId + " version=" + version + " level=" + level + " gameLib=" + gameLib);
		    			// size is parsed as a long; a non-numeric value throws, and the catch
		    			// returns the previous detail or null.
		    			detail = new GameDetail(gameId, gameLib, gameName, url, savePath, path, Long.parseLong(size), version, level, metaVersion, forceUpdate, patchFlag, omd5, nmd5, dmd5, autodl, flag, notifyTitle, notifyMsg);
		    			
		    		}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			tInputStringStream.close();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return detail;
	}
	
	/**
	 * Reads the config bundled in the APK assets: first extract/3rd/config/<package>.cfg,
	 * otherwise the only file in that folder when it holds exactly one. The result carries only
	 * id, version, level, metaversion, name, abbr and flag. It returns null when no config is
	 * found or on any error.
	 */
	public GameDetail parseInApkConfig(String apkPath) {
	    GameDetail detail = null;
	    try {
	    	AssetManager am = context.getResources().getAssets();
	    	String packageName = context.getPackageName();
	    	InputStream configIs = null;
	    	try {
	    		// A missing asset makes open throw; it is swallowed so the single-file fallback
	    		// below can run.
	    		configIs = am.open("extract/3rd/config/" + packageName + ".cfg");
	    	} catch (Exception e) {//文件不存在
	    	}
	    	
	    	// With zero or several files in the folder nothing is chosen and the method returns
	    	// null.
	    	if (configIs == null) {
		    	String[] fileList = am.list("extract/3rd/config");
		    	Log.d(TAG, "parseInApkConfig size=" + fileList.length);
		    	if (fileList.length == 1) {
		    		configIs = am.open("extract/3rd/config/" + fileList[0]);
		    	}
	    	}
	    	if (null != configIs) {
				XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
				// A null encoding lets the pull parser take the encoding from the XML declaration
				// or the stream.
				parser.setInput(configIs, null);  //设置输入流  
				int eventType = parser.getEventType();	
				while(eventType != XmlPullParser.END_DOCUMENT){  
					switch (eventType) {  
			        case XmlPullParser.START_DOCUMENT:  
			            break;  
			        case XmlPullParser.START_TAG:  
			            String name = parser.getName();  
			            if (name.equalsIgnoreCase("ginfo")) {
			    			String gameId = parser.getAttributeValue(null, "id");
			    			String version = parser.getAttributeValue(null, "version");
			    			String gameName = parser.getAttributeValue(null, "name");
			    			String gameLib = parser.getAttributeValue(null, "abbr");
			    			String sflag = parser.getAttributeValue(null, "flag");
			    			int flag = F_DEFAULT;
			    			if (sflag != null) {
			    				flag = Integer.parseInt(sflag);
			    			}
			    			
			    			String level = parser.getAttributeValue(null, "level");
			    			if (level == null) {
			    				level = "1";
			    			}
			    			String metaVersion = parser.getAttributeValue(null, "metaversion");
			    			if (metaVersion == null) {
			    				metaVersion = "1";
			    			}
			    			
			    			Log.d(TAG, "gameId=" + gameId + " version=" + version + " gameLib=" + gameLib);
		    				detail = new GameDetail(gameId, version, level, metaVersion, gameName, gameLib, flag);
		    				// nmd5 is filled with the installed package file's last-modified time
		    				// as a decimal string, not a digest.
		    				detail.nmd5 = String.valueOf(new File(context.getApplicationContext().getPackageResourcePath()).lastModified());
		    				Log.d(TAG, "inapk time=" + detail.nmd5);
			    		}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
				configIs.close();
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		return detail;
	}

	/**
	 * Writes the full form of the config, including url, md5 values, patch and adl.
	 */
	public void generateCfgFile(String srcFile, GameDetail gDetail) {
		generateCfgFile(srcFile, gDetail, true);
	}
	
	/**
	 * Recreates srcFile, making its parent folders if needed, and writes one ginfo element. Only
	 * name, url and the notify texts are HTML-encoded; other values are written as they are, so a
	 * null field becomes the text "null". With full=false the url, patch and adl attributes are
	 * left out and nmd5 is written as both omd5 and nmd5. A later parseLocalConfig then reads url
	 * as null and patch and adl as false. Errors are logged and may leave a partly written file.
	 */
	public void generateCfgFile(String srcFile, GameDetail gDetail, boolean full) {
		try {
			File file = new File(srcFile);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			} else {
				file.delete();
				file.createNewFile();
			}
			
			String savePath = gDetail.savePath;
			// An absent savePath, or the text "null" written earlier from a null field, is
			// replaced by a path derived from the url. For example, srcFile
			// "/x/game_res/3rd/downloading/abc.cfg" with url ".../abc.jar" gives
			// "/x/game_res/3rd/jar/abc.jar.dload". With no url the original value is written.
			if (gDetail.savePath == null || gDetail.savePath.length() == 0 || gDetail.savePath.equals("null")) {
				String parentDir = srcFile.substring(0, srcFile.lastIndexOf("/"));
				parentDir = parentDir.substring(0, parentDir.lastIndexOf("/"));
				if (gDetail.url != null && gDetail.url.length() > 0) {
					savePath = parentDir + "/jar/" +  gDetail.url.substring(gDetail.url.lastIndexOf("/") + 1) + ".dload";
				}
			}
			Log.d(TAG, "generateCfgFile srcFile = " + srcFile + ",savePath = " + savePath +", gDetail.savePath = "+ gDetail.savePath  + ", gDetail.url = " + gDetail.url + ", full=" + full);
			// The file was just recreated empty, so writing from offset 0 leaves no old content
			// behind.
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			StringBuilder cfgContent = new StringBuilder();

			cfgContent.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			cfgContent.append("<game>\n");
			cfgContent.append("<ginfo id=\"" + gDetail.gameId + "\" ")
					.append("version=\"" + gDetail.version + "\" ")
					.append("level=\"" + gDetail.level + "\" ")
					.append("metaversion=\"" + gDetail.metaVersion + "\" ")
					.append("gfup=\"" + gDetail.forceUpdate + "\" ")
					.append("name=\"" + TextUtils.htmlEncode(String.valueOf(gDetail.gameName)) + "\" ")
					.append("abbr=\"" + gDetail.gameLib + "\" ")
					.append("savepath=\"" + savePath + "\" ")
					.append("flag=\"" + gDetail.flag + "\" ")
					.append("size=\"" + gDetail.size + "\" ")
					.append("dmd5=\"" + gDetail.dmd5 + "\" ");
			if (full) {
				cfgContent.append("url=\"" + TextUtils.htmlEncode(String.valueOf(gDetail.url)) + "\" ")
					.append("omd5=\"" + gDetail.omd5 + "\" ")
					.append("nmd5=\"" + gDetail.nmd5 + "\" ")
					.append("patch=\"" + (gDetail.patch?"1":"0") + "\" ")
					.append("adl=\"" + (gDetail.autodl?"1":"0") + "\" ");
			} else {
				// In short form the installed file is described by nmd5 alone.
				cfgContent.append("omd5=\"" +gDetail.nmd5+ "\" ");
				cfgContent.append("nmd5=\"" + gDetail.nmd5 + "\" ");
			}

			// Notify attributes are only written when set, so parsing leaves them null otherwise.
			if (gDetail.notifyTitle != null) {
				cfgContent.append("ntftitle=\"" + TextUtils.htmlEncode(gDetail.notifyTitle) + "\" ");
			}
			if (gDetail.notifyMsg != null) {
				cfgContent.append("ntfmsg=\"" + TextUtils.htmlEncode(gDetail.notifyMsg) + "\" ");
			}
			cfgContent.append(" />\n");
			
			cfgContent.append("</game>\n");
			// The bytes come from the platform default charset, while the declaration names utf-8.
			raf.write(cfgContent.toString().getBytes());
			raf.close();
		} catch (Exception e) {
			Log.e(TAG, "writeToFile Exception");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Deletes a gameLib's installed files under checkdir, but only when
	 * checkdir/config/<gameLib>.cfg exists. It then removes that config, jar/<gameLib>.jar,
	 * downloading/<gameLib>.cfg and jar/<gameLib>.jar.dload, the names this class uses for one
	 * game. A null checkdir does nothing.
	 */
	public void removeOldVersion(String checkdir, String gameLib) {
		if (null == checkdir) {
			return;
		}

		Log.d(TAG, "removeOldVersion checkdir=" + checkdir + " gameLib=" + gameLib);
		File cfg = new File(checkdir + "config/" + gameLib + ".cfg");
		if (cfg.exists()) {
			cfg.delete();
			new File(checkdir + "jar/" + gameLib + ".jar").delete();
			
			new File(checkdir + "downloading/" + gameLib + ".cfg").delete();
			new File(checkdir + "jar/" + gameLib + ".jar.dload").delete();
		}
	}

	/**
	 * Collects installed and ready games from /data and then external storage into a map keyed by
	 * gameId. For duplicates it keeps the higher version, then the higher level. Configs whose jar
	 * is missing are deleted. Version and level must be decimal integers; otherwise a
	 * NumberFormatException reaches the caller.
	 */
	public Map<String, GameDetail> getLocalGames() {
		GameUtil util = GameUtil.getIntance();
		String packageName = context.getPackageName();
		List<String> possible = new ArrayList<String>();
		String data = "/data/data/" + packageName + "/";
		possible.add(data + "game_res/3rd/config/");
		possible.add(data + "game_res/3rd/ready/config/");
		if (util.hasExternalStorage()) {
			String sd = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
			possible.add(sd + "game_res/3rd/config/");
			possible.add(sd + "game_res/3rd/ready/config/");
		}
		
		Map<String, GameDetail> local = new HashMap<String, GameDetail>();

		// Folder order sets which duplicate is met first: /data installed, /data ready, external
		// installed, external ready.
		for (String path : possible) {
			File p = new File(path);
			if (p.exists()) {
				Log.d(TAG, "file exists " + path);
				File[] fileList = p.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String fname) {
						return fname.endsWith(".cfg");
					}});
				
				for (File file : fileList) {
					GameDetail detail = parseLocalConfig(file.getPath());
					if (detail == null) {
    					continue;
					}
					
					// A config counts only when its jar exists. Otherwise the config itself is
					// removed below.
					if (detail.savePath != null && new File(detail.savePath).exists()) {
	    				if (!local.containsKey(detail.gameId)) {
	    					local.put(detail.gameId, detail);
	    				} else {
	    					GameDetail old = local.get(detail.gameId);
	    					// Compared as integers, so version "10" is newer than "9". After this
	    					// step old holds the older copy and detail the newer one, or old is
	    					// the first found when they are equal.
	    					if (Integer.parseInt(detail.version) < Integer.parseInt(old.version)
	    						|| (old.version.equals(detail.version) && Integer.parseInt(detail.level) < Integer.parseInt(old.level))) {
	    						// the one found first is newer: it stays, and this one is dropped
	    						GameDetail newer = old;
	    						old = detail;
	    						detail = newer;
	    					}
	    					// A running game's files are left untouched, but the newer entry still
	    					// replaces it in the map.
	    					if (!gameRunning(old.gameId)) {
	    						if (Integer.parseInt(old.version) < Integer.parseInt(detail.version)
	    							|| (old.version.equals(detail.version) && Integer.parseInt(old.level) < Integer.parseInt(detail.level))) {
	    							// The older config is only deleted when it is strictly older.
	    							// On a tie the config of the copy found first stays, while its
	    							// jar is deleted on the next line.
	    							new File(old.cfgPath).delete();
	    						}
	    						new File(old.savePath).delete();
	    					}
	    					local.put(detail.gameId, detail);
	    				}
					} else {
						Log.d(TAG, "savePath for " + file.getPath() + " not found, expected=" + detail.savePath);
						file.delete();
					}
				}
			}
		}
		return local;
	}
	
	/**
	 * These overloads fill the defaults ignoreLocal=false, params=null, ignoreSet=null and
	 * queryType=-1.
	 */
	public List<GameDetail> queryDlList(int uflag) {
		return queryDlList(uflag, false, null, null, -1);
	}
	
	public List<GameDetail> queryDlList(int uflag, int queryType) {
		return queryDlList(uflag, false, null, null, queryType);
	}
	
	public List<GameDetail> queryDlList(int uflag, boolean ignoreLocal, HttpParams params) {
		return queryDlList(uflag, ignoreLocal, params, null, -1);
	}	
	public List<GameDetail> queryDlList(int uflag, boolean ignoreLocal, HttpParams params, int queryType){
		return queryDlList(uflag, ignoreLocal, params, null, queryType);
	}
	
	public List<GameDetail> queryDlList(int uflag, boolean ignoreLocal, HttpParams params, Set<String> ignoreSet) {
		return queryDlList(uflag, ignoreLocal, params, ignoreSet, -1);
	}
	
	/**
	 * Asks picksdkgame.php which game download to offer and returns the offers to download. The
	 * request reports the md5 of the current base, which is the extracted jar (tp=2) or the APK
	 * (tp=1). In the response, listpack upflag "1" asks for an upload of the APK through
	 * startTransfer, and "0" lists glist offers. Each offer gets a save location, is dropped when
	 * its patch base does not match or the target is already present, and is otherwise stored in
	 * UPDATE_INFO. A nonzero queryType reports the outcome through GameUtil.sendUpdateInfo: -1 on
	 * failure, 3 with offers and 2 without. queryType 2 may also restart a running game.
	 */
	public List<GameDetail> queryDlList(int uflag,
			boolean ignoreLocal,
			HttpParams params,
			Set<String> ignoreSet, int queryType) {
		
		Log.d(TAG, "queryDlList entered queryType:" + queryType);
		List<GameDetail> autodlList = new ArrayList<GameDetail>();
		
		GameUtil util = GameUtil.getIntance();
		final String START_TAG = "START_TAG";
		final String PROTOCOL_GID = "gid";
		final String PROTOCOL_GNAME = "gname";
		final String PROTOCOL_GPATH = "gpath";
		final String PROTOCOL_GVER = "gver";
		final String PROTOCOL_MVER = "mver";
		final String PROTOCOL_LEVEL = "glvl";
		final String PROTOCOL_GFUP = "gfup";
		final String PROTOCOL_GSIZE = "gsize";
		final String PROTOCOL_PATCH = "patch";
		final String PROTOCOL_OMD5 = "omd5";
		final String PROTOCOL_NMD5 = "nmd5";
		final String PROTOCOL_DMD5 = "dmd5";
		final String PROTOCOL_GLIB = "glib";
		final String PROTOCOL_UFLAG = "upflag";
	    final String PROTOCOL_FLAG = "flag";
	    final String PROTOCOL_NOTIFY_TITLE = "notifytitle";
	    final String PROTOCOL_NOTIFY_MSG = "notifymsg";
		final String PROTOCOL_US = "us";
		final String PROTOCOL_UP = "up";
		
	    final String INFO_SEPERATOR = ";";
	    final String INFO_GID = "gid";
	    final String INFO_GNAME = "gname";
	    final String INFO_GPATH = "gpath";
	    final String INFO_GSIZE = "gsize";
	    final String INFO_GVER = "gver";
	    final String INFO_PATCH = "patch";
	    final String INFO_OMD5 = "omd5";
	    final String INFO_NMD5 = "nmd5";
	    final String INFO_DMD5 = "dmd5";
	    final String INFO_FLAG = "flag";
	    final String INFO_LEVEL = "glvl";
	    final String INFO_GFUP = "gfup";
	    final String INFO_SAVEPATH = "savepath";
	    final String INFO_CFGPATH = "cfgpath";
		
	    final String SP_KEY_GAMEINFO = "gameInfo";
	    final String SP_KEY_GAMEINFO_IGNORE = "gameInfoIgnore";
	    final String SP_KEY_VERSION = "version";
	    final String SP_KEY_LEVEL = "level";
	    final String SP_KEY_SPACE_ERROR = "spaceError";
	    final String SP_KEY_SIZE = "size";
	    final String SP_KEY_FORCE_UPDATE = "forceUpdate";
	    final String SP_KEY_START_DOWNLOAD = "startDownload";
	    final String SP_KEY_DOWNLOAD_EXCEL_MAIN = "queryUpdateResult";

		// The editor writes the serialized offer under gameInfo, or under gameInfoIgnore when
		// ignoreLocal is set.
		SharedPreferences sharedPreferences
			= context.getSharedPreferences(UPDATE_INFO,SP_MODE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
    	Map<String, GameDetail> partialList = null;
    	Set<String> mismatch = null;
		try {
		    // A spare domain, when one is stored, replaces the default host for this request.
		    String sUrl = GameUtil.getSpareDomain(util.getContext());
		    String url;
		    if (sUrl != null && sUrl.length() > 0) {
		    	url = "http://" + sUrl + "/picksdkgame.php";
		    } else {
		    	url = "http://update-server.example:8095/picksdkgame.php";
		    }
		    StringBuilder getURL = new StringBuilder(url);	    

			// The channel, client id, IMEI and IMSI are appended as is; only cpmeta and the device
			// strings below are URL-encoded.
			getURL.append("?chid=" + util.getApkMainCh());
			getURL.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8") );
			getURL.append("&imei=").append(util.getIMEI(util.getContext()));
			getURL.append("&imsi=").append(util.getIMSI(util.getContext()));

			getURL.append("&vercode=" + util.getRunningVersionCode());
			
			// getUserId may make its own blocking request before this one.
			String uid = getUserId();
			if (uid != null) {
				getURL.append("&uid=" + uid);
			}
			getURL.append("&uflag=" + uflag);
			getURL.append("&pkg=" + context.getPackageName());
			getURL.append("&api=" + Build.VERSION.SDK_INT);
			getURL.append("&release=" + Build.VERSION.RELEASE);
			getURL.append("&type=" + util.getPlatformType(context));
			getURL.append("&sdkver=" + util.getOTAVersion());
			// URLEncoder writes spaces as '+', so they are turned into %20, for example "Galaxy S"
			// becomes "Galaxy%20S". If encoding fails, the remaining device fields are skipped.
			try {
				getURL.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
				getURL.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
				getURL.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
				getURL.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
			} catch (Exception e) {
				
			}
			
			// type 1 means the APK is the base the server patches against. type 2 means the
			// extracted jar recorded in EXTRACT_INFO exists and is the base; md5 is the digest of
			// whichever file is used.
			int type = 1;
			String md5 = null;
			SharedPreferences extractPref = context
					.getSharedPreferences(EXTRACT_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			String extractedGameId = extractPref.getString("gid", null);
			
			String packageName = context.getPackageName();
			String dataDir = "/data/data/" + packageName + "/";
			String datadir = null;
			if (util.hasExternalStorage()) {
				datadir = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
			}
			
			md5 = null;
			
			
			// This is the same preference file as extractPref; both names refer to EXTRACT_INFO.
			SharedPreferences extPref = context.getSharedPreferences(EXTRACT_INFO
					, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			String resExtracted = extPref.getString("resExtracted",null);
			String filename = extPref.getString("components", "");
			
			GameDetail detail = null;
			// The recorded config is parsed here; detail is kept, because the in-APK branch below
			// deletes its jar.
			if (resExtracted != null) {
				detail = parseLocalConfig(resExtracted + "3rd/config/" + filename);
				if (detail != null) {
					if (detail.savePath != null && new File(detail.savePath).exists()) {
						md5 = util.computeFileMd5(detail.savePath);
						type = 2;
					}
				}
			} 
			if (md5 == null) {
				md5 = util.computeFileMd5(context.getApplicationContext().getPackageResourcePath());
			}
			// asked again for the games in ignoreSet: the local file is not their base, so it is not reported
			if (!ignoreLocal && ignoreSet == null) {
				getURL.append("&tp=" + type);
				getURL.append("&md5=" + md5);
			}
			Log.d(TAG, "queryDlList getURL = " + getURL.toString());
			
			HttpGet request = new HttpGet(getURL.toString());
			DefaultHttpClient client;
	        // Callers can pass HttpParams to change client settings such as timeouts; with null,
	        // the client defaults apply.
	        if (params == null) {
	        	client = new DefaultHttpClient();
	        } else {
	        	client = new DefaultHttpClient(params); 
	        }
			HttpResponse response = client.execute(request);
			Log.d(TAG, "getStatusCode=" + response.getStatusLine().getStatusCode());

			// Any status other than 200 is reported as -1 and leaves the list empty.
			if( response.getStatusLine().getStatusCode()==200){
				String result = EntityUtils.toString(response.getEntity());
				Log.d(TAG, "queryDlList result:" + result + ", response = " + response);

				String upflag = null;
				String xml = "";
				if (result != null) {
					xml = result;
				}
			    ByteArrayInputStream tInputStringStream=null;
				// An empty body clears the stored offer and returns at once, before the
				// partial-download and retry steps.
				if (xml == null || xml.length() == 0) {
				    if (ignoreLocal) {
				    	editor.putString(SP_KEY_GAMEINFO_IGNORE, "");
				    } else {
						editor.putString(SP_KEY_GAMEINFO, "");
				    }
					editor.commit();
					if (queryType != 0) {
						GameUtil.sendUpdateInfo(context,-1);
					}
					return autodlList;
				} else {
					if (xml != null && !xml.trim().equals("")) {
						tInputStringStream = new ByteArrayInputStream(
								xml.getBytes());
					}
					XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
					parser.setInput(tInputStringStream, "UTF-8");  //设置输入流 并指明编码方式  
					
					int eventType = parser.getEventType();
					
					// Partial downloads are gathered before parsing. This call also deletes
					// unreadable or superseded partial configs.
					partialList = getPartialDownload();
					String savePath = null;
					String cfgPath = null;
					GameDetail gDetail = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							// glist elements are only handled after a listpack has set upflag; the
							// server is expected to send listpack first.
							if (name.equalsIgnoreCase("listpack")) {
								upflag = parser.getAttributeValue(null, PROTOCOL_UFLAG);
							} else if (upflag.equals("1") &&  name.equalsIgnoreCase("glist")) {
								// The upload request is only acted on when the APK is the base.
								// The break leaves the switch, so this glist yields no offer.
								if (type == 1) {
									String us = parser.getAttributeValue(null,
											PROTOCOL_US);
									int up = Integer.parseInt(
											parser.getAttributeValue(null, PROTOCOL_UP));
									startTransfer(context
											.getApplicationContext()
											.getPackageResourcePath(), us, up,
											md5);
									break;
								}
							} else if (upflag.equals("0") &&  name.equalsIgnoreCase("glist")) {
								String gameId = parser.getAttributeValue(null, PROTOCOL_GID);
								String libName = parser.getAttributeValue(null, PROTOCOL_GLIB);
								String gameName = parser.getAttributeValue(null, PROTOCOL_GNAME);
								String gameUrl = parser.getAttributeValue(null, PROTOCOL_GPATH);
								String gameSize = parser.getAttributeValue(null, PROTOCOL_GSIZE);
								String version = parser.getAttributeValue(null, PROTOCOL_GVER);
								String patch = parser.getAttributeValue(null, PROTOCOL_PATCH);
								String omd5 = parser.getAttributeValue(null, PROTOCOL_OMD5);
								String nmd5 = parser.getAttributeValue(null, PROTOCOL_NMD5);
								String dmd5 = parser.getAttributeValue(null, PROTOCOL_DMD5);
								String notifyTitle = parser.getAttributeValue(null, PROTOCOL_NOTIFY_TITLE);
								String notifyMsg = parser.getAttributeValue(null, PROTOCOL_NOTIFY_MSG);
								
								//flag, default value is 0
								String sflag = parser.getAttributeValue(null, PROTOCOL_FLAG);
								int flag = F_DEFAULT;
								if (sflag != null) {
									flag = Integer.parseInt(sflag);
								}
								
								//optional fields
								String level = parser.getAttributeValue(null, PROTOCOL_LEVEL);
								if (level == null) {
									level = "1";
								}
								String forceUpdate = parser.getAttributeValue(null, PROTOCOL_GFUP);
								Log.d(TAG, "forceUpdate="+forceUpdate);
								if (forceUpdate == null) {
									forceUpdate = "1";
								}
								String metaVersion = parser.getAttributeValue(null, PROTOCOL_MVER);
								if (metaVersion == null) {
									metaVersion = "1";
								}
								// gameSize must be a decimal number. A value above 2147483647
								// parses here but throws when parsed as int for the GameDetail,
								// which ends the whole query in the catch.
								long size = Long.parseLong(gameSize);
								//判断sd是否支持这么大的空间
								savePath = null;
								GameDetail partial = partialList.get(gameId);
								if (null != partial) {
									Log.d(TAG, "savePath=" + savePath + ", partial.savePath=" + partial.savePath);
								}
								
								// A partial download is resumed when size < free space + bytes
								// already downloaded. For example, 50 MB with 20 MB done and 40 MB
								// free gives 50 < 60, so the root becomes the partial path up to
								// "game_res/".
								if (partial != null && new File(partial.savePath).exists()) {
									File partialFile = new File(partial.savePath);
									long left = GameUtil.getFreeSpace(partialFile.getParentFile());
									long downloaded = partialFile.length();
									if (size < left + downloaded) { //可以接着下载
										Log.d(TAG, "left=" + left + ", downloaded=" + downloaded + ", size=" + size);
										int end = partial.savePath.indexOf("game_res/");
										savePath = partial.savePath.substring(0, end);
									} 
								}
								
								// Otherwise the root is the first storage with room, or null when
								// neither has enough.
								if (null == savePath) {
									savePath = getAppRootDir(size);
								}
								cfgPath = null;
								// With a root the paths become game_res/3rd/downloading/<lib>.cfg
								// and game_res/3rd/jar/<lib>.jar.dload, and the space error record
								// is reset.
								if (savePath != null) {
									cfgPath = savePath + "game_res/3rd/downloading/"
											+ libName + ".cfg";
									String targetFile = libName + ".jar.dload";
									savePath = savePath + "game_res/3rd/jar/"
											+ targetFile;
									//需要记录本次下载状态
									SharedPreferences downloadPref = context
											.getSharedPreferences(DOWNLOAD_ERROR,
													Context.MODE_PRIVATE);
									downloadPref.edit().putInt(SP_KEY_SPACE_ERROR, 0)
											.commit();
									downloadPref.edit().putLong(SP_KEY_SIZE, 0)
											.commit();
									downloadPref.edit().putString(SP_KEY_FORCE_UPDATE,"")
										.commit();
								} else {
									// With no root the shortage and the size are recorded for a
									// prompt. The offer is still built below with null paths.
									Log.d(TAG, "queryDlList space not enough");
									SharedPreferences downloadPref = context
											.getSharedPreferences(DOWNLOAD_ERROR,
													Context.MODE_PRIVATE);
									downloadPref.edit().putInt(SP_KEY_SPACE_ERROR, 1)
											.commit();
									downloadPref.edit().putLong(SP_KEY_SIZE, size)
											.commit();
									downloadPref.edit().putString(SP_KEY_FORCE_UPDATE,forceUpdate)
										.commit();
								}
								
								SharedPreferences promptPref = context
										.getSharedPreferences(PROMPT_INFO,
												Context.MODE_PRIVATE);
								// A version different from the last one prompted is recorded, and
								// the space and update prompt flags and startDownload are cleared,
								// so the user can be asked again.
								String lastVersion = promptPref.getString("lastGameVersion", "");
								if (!lastVersion.equals(version)) {
									promptPref.edit().putString("lastGameVersion", version).commit();

									//版本升级需要再提示
									promptPref.edit().putBoolean("spaceError",false).commit();
									promptPref.edit().putBoolean("gameUpdate", false).commit();

									SharedPreferences gameInfoPrefs = context.getSharedPreferences(GAME_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
									gameInfoPrefs.edit().remove(SP_KEY_START_DOWNLOAD).commit();
								}
								
								Log.d(TAG, "queryDlList " + START_TAG + " gameId=" + gameId + ", savePath = " + savePath + ", dmd5=" + dmd5);
								// Every server offer is built with autodl true. patch must be
								// present and numeric, otherwise parseInt throws and the query
								// ends in the catch.
								gDetail = new GameDetail(gameId, libName, gameName, gameUrl,
										savePath, cfgPath, Integer.parseInt(gameSize),
										version, level, metaVersion, 
										forceUpdate, Integer.parseInt(patch)==1, omd5, nmd5, dmd5, true, flag, notifyTitle, notifyMsg);
								
								// A patch needs the local base to match omd5. A mismatched game is
								// remembered and dropped here, then retried later without
								// reporting the md5.
								if (gDetail.patch && md5 != null && !gDetail.omd5.equals(md5)) {
									Log.d(TAG, "md5 mismatch, local md5=" + md5 + " expected omd5=" + omd5);
									if (null == mismatch) {
										mismatch = new HashSet<String>();
									}
									mismatch.add(gDetail.gameId);
									gDetail = null;
								}
								
								if (gDetail != null) {
									SharedPreferences.Editor extEditor = extPref.edit();
									// With the APK as base, installed copies of this game are
									// checked. One whose md5 equals the target means the new
									// version is already present, so it is made the active record
									// and the offer is dropped.
									if (type == 1) {
										Map<String, GameDetail> localGames = getLocalGames();
										for (Map.Entry<String, GameDetail> entry : localGames.entrySet()) {
											String key = entry.getKey();
								    		GameDetail gameInfo = entry.getValue();
								    		if (key.equals(gameId) && gameInfo != null && gameInfo.savePath != null && new File(gameInfo.savePath).exists()) {
								    			String oriMd5 = util.computeFileMd5(gameInfo.savePath);
								    			Log.d(TAG, "queryDlList oriMd5=" + oriMd5 + ", nmd5=" + nmd5 + ", dmd5=" + dmd5);
								    			// The target digest is nmd5 for a patched result and
								    			// dmd5 for a full download.
								    			if (oriMd5 != null && oriMd5.equals(gDetail.patch? nmd5:dmd5)) {
								    				Log.d(TAG, "queryDlList new version already exists");
								    				resExtracted = gameInfo.savePath.substring(0, gameInfo.savePath.indexOf("3rd/"));
								    				filename = gameInfo.gameLib + ".cfg";
								    				extEditor.putString("resExtracted", resExtracted);
								    				extEditor.putString("components", filename);
							    					extEditor.putString("gid", gameInfo.gameId);
								    				extEditor.commit();
								    				gDetail = null;
								    				if (queryType==2 && gameRunning(gameId)&&forceUpdate.equals("1")) {
														Log.d(TAG, "restart game");
														restartGame(context);
								    				}
													break;
								    			} else {
								    				// An installed copy that is not the target is
								    				// deleted and the active record cleared, so nothing
								    				// points at removed files.
								    				Log.d(TAG, "queryDlList remove old version");
								    				new File(gameInfo.savePath).delete();
								                    new File(gameInfo.cfgPath).delete();
								                    
								                    extEditor.remove("resExtracted");
								                    extEditor.remove("components");
								                    extEditor.remove("gid");
						    						extEditor.commit();
								    			}
								    		}
										}
									} else {
										// With an extracted jar as base, the APK itself may
										// already be the target. Then the extracted config and jar
										// are removed and the record cleared, so the APK is used
										// again.
										String oriMd5 = util.computeFileMd5(context.getApplicationContext()
							            		.getPackageResourcePath());
										if (oriMd5 != null) {
											if (oriMd5.equals(gDetail.patch? nmd5:dmd5)) {
												Log.d(TAG, "queryDlList inapk is new version");

												if (resExtracted != null) {
													try {
														new File(resExtracted + "3rd/config/" + filename).delete();
														if (detail != null && detail.savePath != null) {
															new File(detail.savePath).delete();
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
												extEditor.remove("resExtracted");
							                    extEditor.remove("components");
							                    extEditor.remove("gid");
					    						extEditor.commit();
												gDetail = null;
												// A forced update ("1") found in place while the
												// same game runs restarts it, but only for queryType
												// 2.
												if (queryType==2 && gameRunning(gameId) && forceUpdate.equals("1")) {
													Log.d(TAG, "restart game");
													restartGame(context);
												}
												break;
											}
										}
									}
								}
								
								// The offer is stored as "gid=..;gname=..;...;cfgpath=.." with ';'
								// separators, and nulls are written as empty values. There is one
								// string per key, so with several glist offers the last one stored
								// wins.
								if (gDetail != null) {
									autodlList.add(gDetail);	
									StringBuilder detailStr = new StringBuilder();
				    				
									detailStr.append(INFO_GID + "=" + ((gameId != null)? gameId : ""));
									detailStr.append(INFO_SEPERATOR + INFO_GNAME + "=" + ((gameName != null)? gameName : ""));
									detailStr.append(INFO_SEPERATOR + INFO_GPATH + "=" + ((gameUrl != null)? gameUrl : ""));
									detailStr.append(INFO_SEPERATOR + INFO_GSIZE + "=" + ((gameSize != null)? gameSize : ""));
									detailStr.append(INFO_SEPERATOR + INFO_GVER + "=" + ((version != null)? version : ""));
									detailStr.append(INFO_SEPERATOR + INFO_PATCH + "=" + ((patch != null)? patch : ""));
									detailStr.append(INFO_SEPERATOR + INFO_OMD5 + "=" + ((omd5 != null)? omd5 : ""));
									detailStr.append(INFO_SEPERATOR + INFO_NMD5 + "=" + ((nmd5 != null)? nmd5 : ""));
									detailStr.append(INFO_SEPERATOR + INFO_DMD5 + "=" + ((dmd5 != null)? dmd5 : ""));
									detailStr.append(INFO_SEPERATOR + INFO_FLAG + "=" + flag);
									detailStr.append(INFO_SEPERATOR + INFO_LEVEL + "=" + ((level != null)? level : ""));
									detailStr.append(INFO_SEPERATOR + INFO_GFUP + "=" + ((forceUpdate != null)? forceUpdate : ""));
									detailStr.append(INFO_SEPERATOR + INFO_SAVEPATH + "=" + ((savePath != null)? savePath : ""));
									detailStr.append(INFO_SEPERATOR + INFO_CFGPATH + "=" + ((cfgPath != null)? cfgPath : ""));
									if (ignoreLocal) {
										editor.putString(SP_KEY_GAMEINFO_IGNORE, detailStr.toString());
									} else {
						    			editor.putString(SP_KEY_GAMEINFO, detailStr.toString());
									}
					    			editor.commit();
					    			
					    			// The offered version and level are saved as integers only for
					    			// the active game, or when no game is active yet.
					    			if (extractedGameId == null || gameId.equals(extractedGameId)) {
						    			SharedPreferences.Editor upeditor
						    				= context.getSharedPreferences(UPDATE_INFO,Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
						    			
						    			upeditor.putInt(SP_KEY_VERSION, Integer.parseInt(version));
						    			upeditor.putInt(SP_KEY_LEVEL, Integer.parseInt(level));
						    			upeditor.commit();
					    			}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
						default:
							break;
						}
						
						eventType = parser.next();
					}
					
					tInputStringStream.close();
				}

				// Only one retry level exists. The nested call passes mismatch as ignoreSet, so it
				// sends no md5 and does not recurse again, and only its offers for mismatched
				// games are kept. It runs with queryType -1, so it also reports through
				// sendUpdateInfo.
				if (mismatch != null && ignoreSet == null) {
					List<GameDetail> list = queryDlList(uflag, ignoreLocal, params, mismatch);
					for (GameDetail gd : list) {
						if (mismatch.contains(gd.gameId)) {
							Log.d(TAG, "previously mismatched " + gd.gameId);
							autodlList.add(gd);
						}
					}
				}
				
				// A partial download made for a different dmd5 than the current offer is deleted,
				// so the download starts over.
				for (GameDetail dgd : autodlList) {
					//验证下载的md5是否可用
					GameDetail pdgd = partialList.get(dgd.gameId);
					if (pdgd != null) {
						Log.d(TAG, "verify gameLib=" + pdgd.gameLib + ", partial=" + pdgd.dmd5 + ", todo=" + dgd.dmd5);
						if (!pdgd.dmd5.equals(dgd.dmd5)) {
							Log.d(TAG, "remote changed");
							new File(pdgd.cfgPath).delete();
							new File(pdgd.savePath).delete();
						}
					}
				}
				
				// For queryType 2 with offers, the stored queryUpdateResult is toggled: a nonzero
				// value is removed, otherwise 3 is written.
				if (queryType==2 && autodlList.size() > 0 ) {
					SharedPreferences gameInfoPrefs = context.getSharedPreferences(GAME_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
					int downloadExcelResult = gameInfoPrefs.getInt(SP_KEY_DOWNLOAD_EXCEL_MAIN, 0);
					if (downloadExcelResult != 0) {
						gameInfoPrefs.edit().remove(SP_KEY_DOWNLOAD_EXCEL_MAIN).commit();
					} else {
						gameInfoPrefs.edit().putInt(SP_KEY_DOWNLOAD_EXCEL_MAIN, 3).commit();
					}
				}
				if (queryType != 0) {
					GameUtil.sendUpdateInfo(context,autodlList.size() > 0?3:2);
				}
			} else {
				Log.d(TAG, "queryDlList error getStatusCode:" + response.getStatusLine().getStatusCode());
				if (queryType!=0) {
					GameUtil.sendUpdateInfo(context,-1);
				}
			}
		    
		}catch(Exception e) {
				Log.d(TAG, "queryDlList e=" + e);
				e.printStackTrace();
				if (queryType != 0) {
					GameUtil.sendUpdateInfo(context,-1);
				}
		}
		
		// When nothing is offered, including after errors, the stored offer string is cleared so
		// readers do not see a stale one.
		if (autodlList.size() == 0) {
		    if (ignoreLocal) {
		    	editor.putString(SP_KEY_GAMEINFO_IGNORE, "");
		    } else {
				editor.putString(SP_KEY_GAMEINFO, "");
		    }
			editor.commit();
		}
		
		return autodlList;
	}

	/**
	 * Reads a system property through the hidden android.os.SystemProperties.get(key, default) by
	 * reflection, with "" as the default. Any failure also yields "".
	 */
	private static String getSystemProperty(String property) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getDeclaredMethod("get", String.class, String.class);
            get.setAccessible(true);
            String value = (String)get.invoke(null, property, "");
            if (null != value) {
            	return value;
            }
        } catch (Exception e) {
        }
        
        return "";
    }
	 
	/**
	 * Reads the first line of game_res/compVersion under getAppRootDir(0). When that is missing,
	 * empty or lower than the value from GameUtil, it takes that value and writes it back. For
	 * example, a file holding "3" with a value of 5 returns "5" and rewrites the file. A
	 * non-numeric line throws, is caught, and is returned as read.
	 */
	public String getCompVersion() {
		String compVersion = "";
        try {               
            String path = getAppRootDir(0) + "game_res/compVersion";            
            String encoding="UTF-8";
            File file = new File(path);
          
            if(file.exists()){
                    //Read File
                    InputStreamReader read = new InputStreamReader(
                    new FileInputStream(file),encoding);//考虑到编码格式
                    BufferedReader bufferedReader = new BufferedReader(read);
                    compVersion = bufferedReader.readLine();

                            read.close();
            }
            int manifestCompVersion = GameUtil.getIntance().getCompVersion(context);          
            // The length test runs before parseInt, so a missing or empty line never reaches the
            // parse.
            if (compVersion==null || compVersion.length()<=0 || Integer.parseInt(compVersion)<manifestCompVersion ) {
                    compVersion = String.valueOf(GameUtil.getIntance().getCompVersion(context));
                    saveCompVersionToFile(compVersion);
            }
            
           
            
         } catch (Exception e) {
            e.printStackTrace();
         }
        return compVersion;
	}
	
	/**
	 * Replaces the compVersion file with the given text; null or blank input is ignored. The
	 * location follows getAppRootDir(0), the same call getCompVersion reads from.
	 */
	public void saveCompVersionToFile(String result) {
		if (result == null || result.trim().length() <= 0) {
			return;
		}
		
        String path = getAppRootDir(0) + "game_res/compVersion";              
          
        File file = new File(path);           
        try {       
            if(file.exists()){               
                file.delete();
            }
            file.getParentFile().mkdirs();//目录文件夹           
            OutputStream os = new FileOutputStream(file);
            os.write(result.getBytes());
            os.flush();
            os.close();
         } catch (Exception e) {
            e.printStackTrace();
         }	
	}
	
	/**
	 * Asks chksdkupdate.php for SDK and component updates and returns one OTAUpdateInfo for each
	 * info element that has all six attributes. The last one of type "apk" is saved as
	 * "type=..;force=..;url=..;version=..;size=..;md5=..;" under updateInfoOpen. When its version
	 * is new, the sdkUpdate prompt flag is reset. With no apk entry, updateInfoOpen is cleared. On
	 * failure the list is empty.
	 */
	public List<OTAUpdateInfo> queryUpdateInfo(HttpParams params) {
		Log.d(TAG, "queryUpdateInfo entered");
		List<OTAUpdateInfo> updateList = new ArrayList<OTAUpdateInfo>();
		
		OTAUpdateInfo updateInfo = null;
		GameUtil util = GameUtil.getIntance();
		
	    String type = "tp";
	    String flag = "flag";
	    String source = "source";
	    String size = "vsize";
	    String md5 = "vmd5";
	    String version = "vcode";
	    
	    String sUrl = GameUtil.getSpareDomain(context);
	    String url;
	    if (sUrl != null && sUrl.length() > 0) {
		    url = "http://" + sUrl + "/chksdkupdate.php";
	    } else {
		    url = "http://update-server.example:8095/chksdkupdate.php";
	    }
	    StringBuilder getURL = new StringBuilder(url);
		String sdkver = String.valueOf(util.getOTAVersion());
		// getCompVersion may rewrite the compVersion file while building this request.
		String compVer = getCompVersion();
		String mainver = util.getCurrentMainVersion();
		String chid = String.valueOf(util.getApkMainCh());
		getURL.append("?sdkver=" + sdkver);
		getURL.append("&compver=" + compVer);
		getURL.append("&mainver=" + mainver);
		getURL.append("&chid=" + chid);
		getURL.append("&type=" + util.getPlatformType(context));
		getURL.append("&pkg=" + context.getPackageName());
		getURL.append("&api=" + Build.VERSION.SDK_INT);
		getURL.append("&release=" + Build.VERSION.RELEASE);
		// The request is built and sent inside this try, so an encoding failure skips the request
		// altogether. Missing ABI list properties are sent as empty values.
		try {
			getURL.append("&abi=" + URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20"));
			getURL.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
			getURL.append("&abilist=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
			getURL.append("&abilist32=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
			getURL.append("&abilist64=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
			getURL.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
			getURL.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
			getURL.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
			getURL.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
			getURL.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8").replaceAll("\\+", "%20"));
			
			HttpGet request = new HttpGet(getURL.toString());
			Log.d(TAG, "queryUpdateInfo getURL:" + getURL.toString());
			DefaultHttpClient client;
	        if (params == null) {
	        	client = new DefaultHttpClient();
	        } else {
	        	client = new DefaultHttpClient(params); 
	        }
			
			HttpResponse response = client.execute(request);
			Log.d(TAG, "getStatusCode=" + response.getStatusLine().getStatusCode());
			
			if( response.getStatusLine().getStatusCode()==200){
				String result = EntityUtils.toString(response.getEntity());
				Log.d(TAG, "queryUpdateInfo result:" + result + ", response = " + response);

				String xml = "";
				if (result != null) {
					xml = result;
				}
			    ByteArrayInputStream tInputStringStream=null;
				// An empty body clears updateInfoOpen and returns before the prompt handling
				// below.
				if (xml == null || xml.length() == 0) {
					SharedPreferences sharedPreferences = context
							.getSharedPreferences(UPDATE_INFO, Context.MODE_PRIVATE);
					sharedPreferences.edit().putString("updateInfoOpen", "").commit();
					return updateList;
				} else {
					if (xml != null && !xml.trim().equals("")) {
						tInputStringStream = new ByteArrayInputStream(xml.getBytes());
					}
					
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(tInputStringStream, "UTF-8");  //设置输入流 并指明编码方式  
					int eventType = parser.getEventType();
					
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							if (name.equalsIgnoreCase("info")) {
								String v_type = parser.getAttributeValue(null, type);
								String v_flag = parser.getAttributeValue(null, flag);
								String v_source = parser.getAttributeValue(null, source);
								String v_version = parser.getAttributeValue(null, version);
								String v_size = parser.getAttributeValue(null, size);
								String v_md5 = parser.getAttributeValue(null, md5);
								
								// Entries missing any attribute are skipped; force is true only
								// for flag "1".
								if (v_type != null && v_flag != null && v_source != null
										&& v_version != null && v_size != null && v_md5 != null) {
									Log.d(TAG, "queryUpdateInfo flag=" + v_flag + ", source=" + v_source
											+ ", vcode=" + v_version + ", vsize=" + v_size + ", vmd5=" + v_md5
											+ ", type=" + v_type);
									OTAUpdateInfo updateInfoTemp = new OTAUpdateInfo(v_type, v_flag.equals("1"), v_source,
										v_version, v_size, v_md5);
									
									// Each later "apk" entry replaces the one kept, so the last
									// one wins.
									if (updateInfoTemp.type.equals("apk")) {
										updateInfo = updateInfoTemp;
									}
									updateList.add(updateInfoTemp);
								}
							}
							break;
						default:
							break;
						}
						eventType = parser.next();
					}
					tInputStringStream.close();
				}
			} else {
				Log.d(TAG, "queryUpdateInfo error getStatusCode:" + response.getStatusLine().getStatusCode());
			}
		    
		} catch (Exception e) {
			Log.d(TAG, "queryUpdateInfo e=" + e);
			e.printStackTrace();
		}

		// This runs after the catch as well, so an apk entry parsed before an error is still
		// saved.
		if (null != updateInfo) {
			if (updateInfo.type.equals("apk")) {
				String value = "type=" + updateInfo.type 
						+ ";" + "force=" + updateInfo.force
						+ ";" + "url=" + updateInfo.url
						+ ";" + "version=" + updateInfo.version
						+ ";" + "size=" + updateInfo.size
						+ ";" + "md5=" + updateInfo.md5
						+ ";";
				
				SharedPreferences sharedPreferences = context
						.getSharedPreferences(UPDATE_INFO,Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
				sharedPreferences.edit().putString("updateInfoOpen", value).commit();
			}
			
			SharedPreferences promptPref = context
					.getSharedPreferences(PROMPT_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			String lastVersion = promptPref.getString("lastSdkVersion", "");
			Log.d(TAG, "queryUpdateInfo lastVersion:" + lastVersion);
			
			// The prompt flag is reset only when the apk version differs from the last one
			// prompted.
			if (!lastVersion.equals(updateInfo.version) && updateInfo.type.equals("apk")) {
				Log.d(TAG, "queryUpdateInfo lastVersion:" + lastVersion + " updateInfo.version:" + updateInfo.version);
				promptPref.edit().putString("lastSdkVersion", updateInfo.version).commit();

				//新版本需要再提示
				promptPref.edit().putBoolean("sdkUpdate", false).commit();
			}
		} else {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(UPDATE_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			sharedPreferences.edit().putString("updateInfoOpen", "").commit();
		}
		
		return updateList;
	}
	
	/**
	 * Returns the user id from the field, then from USER_INFO, then from gensdkuser.php, whose
	 * info element carries it in a uid attribute. Everything runs under mGetUserSync. A server
	 * value is kept in the field even when empty or "0", but it is only written to the preferences
	 * when non-empty and not "0". On failure the field stays null, so the next call asks again.
	 */
	public String getUserId() {
	    String uid = null;
	    
	    synchronized (mGetUserSync) {
	    	if (this.uid != null) {
	    		uid = this.uid;
	    	} else {
			    SharedPreferences sharedPreferences
				= context.getSharedPreferences(USER_INFO,Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			    uid = sharedPreferences.getString("uid", null);
			    this.uid = uid;
			    // This return leaves from inside the synchronized block; the field already holds
			    // the value.
			    if (uid != null) {
			    	return uid;
			    } else {
					try {
						GameUtil util = GameUtil.getIntance();
					    String url;
					    String sUrl = GameUtil.getSpareDomain(util.getContext());
					    if (sUrl != null && sUrl.length() > 0) {
						    url = "http://" + sUrl + "/gensdkuser.php";
					    } else {
						    url = "http://update-server.example:8095/gensdkuser.php";
					    }
					    StringBuilder sb = new StringBuilder(url);
						// The request also carries the APK md5, so this call reads the whole
						// package file.
						sb.append("?chid=" + util.getApkMainCh()).append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8"))
									.append("&vercode=" + util.getRunningVersionCode())
									.append("&md5=" + util.computeFileMd5(context.getApplicationContext().getPackageResourcePath()))
									.append("&type=" + util.getPlatformType(context))
									.append("&sdkver=" + util.getOTAVersion())
									.append("&pkg=" + context.getPackageName())
									.append("&api=" + Build.VERSION.SDK_INT)
									.append("&release=" + Build.VERSION.RELEASE);
						try{
							sb.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
							sb.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
							sb.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
							sb.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
						}catch(Exception e){
							
						}
						
						sb.append("&data=" + util.getSDKDataParam());
						
						String requestUrl = sb.toString();
						HttpGet request = new HttpGet(requestUrl);
						Log.d(TAG, "getuser URL:" + requestUrl);
						DefaultHttpClient client = new DefaultHttpClient();
						HttpResponse response = client.execute(request);
						Log.d(TAG, "genUser=" + response.getStatusLine().getStatusCode());
						
						if (response.getStatusLine().getStatusCode() == 200) {
							String result = EntityUtils.toString(response.getEntity());
							// An empty body returns null and leaves the field null.
							if (result == null || result.length() == 0) {
									return null;
							} else {
								XmlPullParser parser = Xml.newPullParser();
								parser.setInput(new StringReader(result));
								
								int eventType = parser.getEventType();
								while (eventType != XmlPullParser.END_DOCUMENT) {
									switch (eventType) {
									case XmlPullParser.START_DOCUMENT:
										break;
									case XmlPullParser.START_TAG:
										String name = parser.getName();
										if (name.equalsIgnoreCase("info")) {
											// Each info element overwrites the field, so the last
											// one wins.
											this.uid = parser.getAttributeValue(null, "uid");
											Log.d(TAG, "uid=" + this.uid);
										}
										break;
									default:
										break;
									}
									eventType = parser.next();
								}
							}
						}
						
						if (null != this.uid && this.uid.length() > 0 && !this.uid.equals("0")) {
							SharedPreferences.Editor editor = context
									.getSharedPreferences(USER_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
							editor.putString("uid", this.uid);
							editor.commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					uid = this.uid;
			    }
	    	}
	   }
	    
	    return uid;
	}
	
	/**
	 * Picks a root folder with room for requiredSize bytes. External storage is chosen when its
	 * free space exceeds requiredSize. Otherwise /data/data/<package>/ is chosen when free space
	 * there exceeds 20 MB plus requiredSize, and null is returned when neither holds. For example,
	 * with 100 MB needed, 80 MB free externally and 150 MB in /data, 150 > 120 picks /data.
	 * Results end in '/'.
	 */
	public String getAppRootDir(long requiredSize){
		String appDir = null;
		String packageName = context.getPackageName();
		
		if (GameUtil.getIntance().hasExternalStorage()) {
			File sdcardDir = Environment.getExternalStorageDirectory();  
			long sdCardSize = GameUtil.getFreeSpace(sdcardDir); 
			if (sdCardSize > requiredSize) {
				appDir =  Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
			}
		} 
		
		if (null == appDir) {
			if (GameUtil.getFreeSpace("/data/data/") > 20 * 1024 * 1024 + requiredSize) {
				appDir = "/data/data/" + packageName + "/";
			}
		}
		
		return appDir;
	}
	
	/**
	 * Same roots without a space check: external storage when present, otherwise
	 * /data/data/<package>/.
	 */
	public String getAppRootDir(){
		String appDir = null;
		String packageName = context.getPackageName();
		if (GameUtil.getIntance().hasExternalStorage()) {
			appDir =  Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
		} 
		if (null == appDir) {
			appDir = "/data/data/" + packageName + "/";
		}
		return appDir;
	}
	
	/**
	 * Maps gameId to its partial download, reading downloading/ on external storage and then in
	 * /data. Configs that do not parse or have no savePath are deleted. For duplicates the one met
	 * first is replaced, with its files deleted, when it has a lower version, or on an equal
	 * version when it has a lower level or its jar is under /data. A newcomer that loses is kept
	 * on disk but not mapped.
	 */
	private Map<String, GameDetail>  getPartialDownload() {
		Map<String, GameDetail> partialList = new HashMap<String, GameDetail>();
		String packageName = context.getPackageName();
		List<String> possibleDlDir = new ArrayList<String>();
		if (GameUtil.getIntance().hasExternalStorage()) {
			possibleDlDir.add(Environment.getExternalStorageDirectory().toString()
				+ "/." + packageName + "/game_res/3rd/downloading/");
		}
		possibleDlDir.add("/data/data/" + packageName + "/game_res/3rd/downloading/");
		
		for (String dlDir : possibleDlDir) {
			File p = new File(dlDir);
			if (p.exists()) {
				Log.d(TAG, "getPartialDownload file exists " + dlDir);
				File[] fileList = p.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".cfg");
					}
				});
				for (File file : fileList) {
					GameDetail detail = parseLocalConfig(file.getPath());
					if (detail == null || detail.savePath == null) {
						file.delete();
						Log.d(TAG, "getPartialDownload deletecfg " + file.getPath());
						continue;
					}
					// The config's own path is stored so that callers can delete it later.
					detail.cfgPath = file.getPath();
					
					if (partialList.containsKey(detail.gameId)) {
						GameDetail old = partialList.get(detail.gameId);

						int oldVersion = Integer.parseInt(old.version);
						int newVersion = Integer.parseInt(detail.version);
						int oldLevel = 1;
						if (old.level != null) {
							oldLevel = Integer.parseInt(old.level);
						} 
						int newLevel = 1;
						if (detail.level != null) {
							newLevel = Integer.parseInt(detail.level);
						}
						// Versions must be decimal integers, otherwise parseInt throws out of this
						// method; missing levels count as 1.
						if (oldVersion < newVersion
						    || (oldVersion == newVersion
							&& (oldLevel < newLevel || old.savePath.startsWith("/data")))) {
							new File(old.cfgPath).delete();
							new File(old.savePath).delete();
							partialList.put(detail.gameId, detail);
						} 
					} else {
						partialList.put(detail.gameId, detail);
					}
				}
			}
		}
		
		return partialList;
	}
	
	/**
	 * A game counts as running only when its id equals runningGameId in GAME_INFO; a null gameId
	 * is never running. pkInit clears that key.
	 */
	public boolean gameRunning(String gameId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(GAME_INFO,Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		String currentGameId = sharedPreferences.getString("runningGameId", null);
		boolean running = false;
		if (gameId != null && gameId.equals(currentGameId)) {
			running = true;
		}
		Log.d(TAG, "gameRunning gameId " + gameId + "=" + running + " currentGameId=" + currentGameId);
		return running;	
	}
	
	/**
	 * Fetches a spare domain from getdomain.php and stores the dmname attribute of each dlist
	 * element under spareDomainOpen, so the last one wins. An empty body clears the stored value.
	 * Errors are only logged.
	 */
	public void querySpareDomain(HttpParams params) {
		Log.d(TAG, "querySpareDomain entered");
		GameUtil util = GameUtil.getIntance();
	    String url = "http://update-server.example:8093/getdomain.php";
	    StringBuilder getURL = new StringBuilder(url);
	    
		getURL.append("?chid=" + util.getApkMainCh());
		getURL.append("&subchid=" + util.getApkSubCh());
		try {
			 getURL.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8") );
		} catch(Exception e) {
			
		}
		getURL.append("&imei=").append(util.getIMEI(util.getContext()));
		getURL.append("&vercode=" +util.getRunningVersionCode());
		// getUserId may make its own request before this one.
		String uid = getUserId();
		if (uid != null) {
			getURL.append("&uid=" +uid);
		}
		getURL.append("&pkg=" +context.getPackageName());
		getURL.append("&api=" +Build.VERSION.SDK_INT);
		getURL.append("&type=" +util.getPlatformType(context));
		getURL.append("&sdkver=" +util.getOTAVersion());
		
		try {
			HttpGet request = new HttpGet(getURL.toString());
			Log.d(TAG, "querySpareDomain getURL:" + getURL.toString());
			DefaultHttpClient client;
	        if (params == null) {
	        	client = new DefaultHttpClient();
	        } else {
	        	client = new DefaultHttpClient(params); 
	        }
			HttpResponse response = client.execute(request);
			Log.d(TAG, "getStatusCode=" +response.getStatusLine().getStatusCode());
			if( response.getStatusLine().getStatusCode()==200){
				String result = EntityUtils.toString(response.getEntity());
				Log.d(TAG, "querySpareDomain result:" + result + ", response = "+response);

				String xml = "";
				if (result != null) {
					xml = result;
				}
			    ByteArrayInputStream tInputStringStream=null;
				// An empty body clears spareDomainOpen; this write uses MODE_PRIVATE, while the
				// write below uses the multi-process mode.
				if (xml == null || xml.length() == 0) {
					SharedPreferences sharedPreferences = context
							.getSharedPreferences(EXCL_LB_DOMAIN, Context.MODE_PRIVATE);
					sharedPreferences.edit().putString("spareDomainOpen", "").commit();
					return;
				} else {
					if (xml != null && !xml.trim().equals("")) {
						tInputStringStream = new ByteArrayInputStream(
								xml.getBytes());
					}
					XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
					parser.setInput(tInputStringStream, "UTF-8");  //设置输入流 并指明编码方式  
					
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							if (name.equalsIgnoreCase("dlist")) {
								String domain  = parser.getAttributeValue("", "dmname");
								Log.d(TAG, "querySpareDomain domain:" + domain);
								SharedPreferences sharedPreferences = context
										.getSharedPreferences(EXCL_LB_DOMAIN, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
								sharedPreferences.edit().putString("spareDomainOpen", domain).commit();
							}
							break;
						default:
							break;
						}
						eventType = parser.next();
					}
					tInputStringStream.close();
				}
			} else {
				Log.d(TAG, "querySpareDomain error getStatusCode:" +response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			Log.d(TAG, "querySpareDomain e=" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the marker file game_res/conveying under the hidden external folder. Being a file,
	 * it is visible to other processes through isConveying. Without writable external storage the
	 * failure is only logged.
	 */
	private void createConveyingFlag(){
		File file = new File(Environment.getExternalStorageDirectory().getPath() 
		+ "/." +context.getPackageName() + "/game_res/conveying");
		try{
			if(!file.exists()){//如果文件不存在，就创建
				file.getParentFile().mkdirs();//目录文件夹
				file.createNewFile();//文件
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * True while the conveying marker file exists, whichever process created it.
	 */
	public boolean isConveying(){ 
		boolean res = false;
		File file = new File(Environment.getExternalStorageDirectory().getPath() 
		+ "/." +context.getPackageName() + "/game_res/conveying");
		try{
			if(file.exists()){//如果文件存在
				res = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Deletes the marker if present, so calling it twice does nothing the second time.
	 */
	public void rmConveyingFlag(){
		File file = new File(Environment.getExternalStorageDirectory().getPath() 
		+ "/." +context.getPackageName() + "/game_res/conveying");
		try{
			if(file.exists()){
				file.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断是否在前台显示
	 * @param packageName
	 * @return
	 */
	public boolean isTopActivity(String packageName) {
		
		// getRunningTasks(1) returns at most the top task. An empty list or a missing service
		// would throw here.
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		//得到ActivityManager
		List<ActivityManager.RunningTaskInfo> runningTaskInfos=manager.getRunningTasks(1);//取出位于最上面的任务
		ActivityManager.RunningTaskInfo info=runningTaskInfos.get(0);    //得到RunningTaskInfo
		ComponentName componentName=info.topActivity;    //得到最上面的组件名
		 
		String runPackageName=componentName.getPackageName();
		Log.d(TAG, "runPackageName=" +runPackageName);
		 // True only when the top activity's package equals packageName; an empty package name
		 // counts as not on top.
		 if(runPackageName.length()>0 && runPackageName.equals(packageName))    //相等为栈顶，否则不是
			{ 
		    return true;
			} else{
				 return false;
			}
		}
	
	/**
	 * True when the active record in EXTRACT_INFO names a config that parses and whose jar exists.
	 * This is the same test as getNewVersionPath() != null.
	 */
	public boolean hasNewVersion() {
		boolean hasNewVersion = false;
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(EXTRACT_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		String resExtracted = sharedPreferences.getString("resExtracted",null);
		String filename = sharedPreferences.getString("components", null);
		GameDetail detail = null;
		if (resExtracted != null && filename != null) {
			String cfgPath = resExtracted + "3rd/config/" + filename;
			detail = parseLocalConfig(cfgPath);
		}
		if (detail != null) {
			if (detail.savePath != null && new File(detail.savePath).exists()) {
				hasNewVersion = true;
			}
		}
		return hasNewVersion;		
	}
	
	/**
	 * Returns false when this process's name contains "platform.gameplugin", or when the top
	 * activity's class name lacks a fixed substring; otherwise true. The process name stays ""
	 * when this pid is not listed.
	 */
	public boolean checkProgress() {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos=manager.getRunningTasks(1);//取出位于最上面的任务
		ActivityManager.RunningTaskInfo info=runningTaskInfos.get(0);    //得到RunningTaskInfo
		ComponentName componentName=info.topActivity;    //得到最上面的组件名
		
		String topClassName=componentName.getClassName();
		int myPid = android.os.Process.myPid();
		String processName = "";
		for(ActivityManager.RunningAppProcessInfo appProcess:manager.getRunningAppProcesses()){
			if (appProcess.pid == myPid) {
				processName = appProcess.processName;
			}     
		}
		Log.d(TAG, "checkProgress processName" + processName + "  topClassName:" + topClassName);
		if (processName.contains("platform.gameplugin") || !topClassName.contains("galtenor")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Serializes uploads, so only one startTransfer runs at a time in this instance.
	 */
	private Object mTransferSync = new Object();
	/**
	 * Uploads filePath to addr:port with resume support. It sends one header line
	 * "len=<bytes>;md5=<md5>;chid=<channel>;uflag=<bits>\r\n" and reads one reply line whose first
	 * ';' item holds the offset after '='. It then sends the file from that offset to the end and
	 * shuts down output. A missing file, a reply without newline or any error ends it quietly,
	 * with only a log; streams and socket are closed in finally.
	 */
	public void startTransfer(String filePath, String addr, int port, String md5) {
		synchronized (mTransferSync) {
			InetSocketAddress socketAddr;
			Socket socket = null;
			DataInputStream input = null;
			DataOutputStream output = null;
			RandomAccessFile raf = null;
			int total = 0;
			
			byte[] buf = new byte[32768];
			try {
				File file = new File(filePath);
				if (!file.exists()) {
					return;
				}
				
				long flen = file.length();
				socketAddr = new InetSocketAddress(addr, port);
				socketAddr.getHostName();

				int avaiable = buf.length;
				socket = new Socket();
				// The connect times out after 15000 ms.
				socket.connect(socketAddr, 15000);
				output = new DataOutputStream(new BufferedOutputStream(socket
						.getOutputStream()));
				input = new DataInputStream(new BufferedInputStream(socket
						.getInputStream()));
				
				int uflag = 0;
				if (GameJNI.checkWifiState()) {
					uflag |= UF_WIFI;
				}
				output.write(("len=" + flen + ";md5=" + md5 + ";chid="
						+ GameUtil.getIntance().getApkMainCh()
						+ ";uflag=" + uflag + "\r\n")
						.getBytes());
				output.flush();

				// 读取服务器的应答行，直到遇到换行符
				int rIndex = -1;
				int lIndex = -1;
				int readLen = -1;
				// Reply bytes accumulate in buf. In each chunk the last '\r' and the first '\n'
				// are recorded, and reading stops at a newline or end of stream.
				while ((readLen = input.read(buf, total, avaiable - total)) != -1) {
					for (int i = 0; i < readLen; i++) {
						if (buf[total + i] == '\r') {
							rIndex = total + i;
							continue;
						}
						if (buf[total + i] == '\n') {
							lIndex = total + i;
							break;
						}
					}
					total += readLen;

					if (lIndex >= 0) {
						break;
					}
				}

				// A reply closed without a newline ends the upload before any file data is sent.
				if (lIndex < 0) {
					Log.d(TAG, "no EOF");
					return;
				}

				// The '\r' is assumed to sit right before the '\n'. For "offset=10\r\n", '\n' is
				// at 10, so lIndex becomes 9 and the line read is "offset=10".
				if (rIndex >= 0) {
					lIndex--;
				}
				
				String ctrl = new String(buf, 0, lIndex);
				String[] items = ctrl.split(";");
				String offset = items[0].substring(items[0].indexOf("=") + 1);

				// 从服务器给出的偏移处继续发送文件内容
				raf = new RandomAccessFile(filePath, "r");
				Log.d(TAG, "of = " + offset);
				// The offset is parsed as an int, so an offset outside int range throws and ends
				// the upload.
				raf.seek(Integer.parseInt(offset));

				total = 0;
				// total is reset here, so the final log shows the bytes of file data sent, not the
				// reply length.
				while ((readLen = raf.read(buf, 0, avaiable)) != -1) {
					output.write(buf, 0, readLen);
					output.flush();
					total += readLen;
				}
				
				output.flush();
				// Shutting down output ends the stream for the server while the socket stays open
				// until finally.
				socket.shutdownOutput();
			} catch (IOException io) {
				Log.d(TAG, "IOException");
			} catch (Exception e) {
				Log.d(TAG, "Exception");
			} finally {
				Log.d(TAG, "length: " + total);
				if (null != output) {
					try {
						output.close();
					} catch (IOException e) {
					}
				}
				if (null != input) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
				if (null != socket) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				if (null != raf) {
					try {
						raf.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Returns the jar path from the active record in EXTRACT_INFO when its config parses and the
	 * jar exists; otherwise null.
	 */
	public String getNewVersionPath() {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(EXTRACT_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		String resExtracted = sharedPreferences.getString("resExtracted", null);
		String filename = sharedPreferences.getString("components", null);
		
		GameDetail detail = null;
		if (resExtracted != null && filename != null) {
			String cfgPath = resExtracted + "3rd/config/" + filename;
			detail = parseLocalConfig(cfgPath);
		}
		if (detail != null && detail.savePath != null && (new File(detail.savePath)).exists()) {
			return detail.savePath;
		}
		return null;
	}
	
	/**
	 * Created at most once per instance, by pkInit, when a new version exists.
	 */
	private FileListener jarListener = null;
	
	/**
	 * Start-up for the main process only. It cancels the download-complete notification and
	 * watches the active jar for writes. It kills its own process when GameUtil.checkProviders
	 * reports a mismatch, then stops other processes and clears runningGameId. Finally it installs
	 * ready files for a fixed game id.
	 */
	public void pkInit(Context context) {
		this.setContext(context);
		GameUtil util = GameUtil.getIntance();
		String pName = util.getCurProcessName(context);
		// Other processes of the package return at once, after only setting the context.
		if (!context.getPackageName().equals(pName)) {
			return;
		}

		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DownloadComponentService.DOWNLOAD_COMPLETE_NOTE_ID);
		String newPath = getNewVersionPath();
    	if (null == jarListener && newPath != null) {
    		int index = newPath.lastIndexOf('/');
    		// The path is split at its last '/'. For example
    		// "/data/data/pkg/game_res/3rd/jar/abc.jar" gives the folder ".../jar" and the name
    		// "abc.jar". FileObserver watches the folder and reports names relative to it.
    		jarListener = new FileListener(newPath.substring(0, index), newPath.substring(index + 1), FileObserver.MODIFY, "20000");
			jarListener.stopWatching();
			jarListener.startWatching();
    	}
    	
		boolean hasNewVersion;
		if (getNewVersionPath() != null) {
			hasNewVersion = true;
			
    	} else {
			hasNewVersion = false;
    	}
		
		// On a true result the process kills itself, and nothing below runs.
		boolean mismatch = util.checkProviders(hasNewVersion);
		if (mismatch) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		util.pkKillProcesses();
		SharedPreferences gameInfoPrefs = context.getSharedPreferences(GAME_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		gameInfoPrefs.edit().remove("runningGameId").commit();
		
		// runningGameId was just cleared, so gameRunning is false for this id and convey does not
		// skip it.
		convey("20000");
	}
	
	/**
	 * Stops plugin processes, and also the ":lbmain" process when excl_lb_hasps is false in
	 * GAME_INFO (default true). It then relaunches the package's launch activity with the
	 * clear-top and clear-task flags and the extra findNew=true.
	 */
	private void restartGame(Context context) {
		GameUtil.getIntance().killThirdProcesses();
		
		boolean hasPS = context.getSharedPreferences(GAME_INFO, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
				.getBoolean("excl_lb_hasps", true);
		
		if (!hasPS) {
			Log.d(TAG, "reload lbmain");
			GameUtil.getIntance().killProcessBySuffix(":lbmain"); //只杀掉无PS应用的进程
		}
		
	    // getLaunchIntentForPackage gives the package's launcher entry point.
	    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    intent.putExtra("findNew", true);
	    context.startActivity(intent);
	}

	/**
	 * Watches the running version's jar: when it changes, the game restarts on it.
	 */
	private class FileListener extends FileObserver {
		/**
		 * Bare file name of the watched jar, compared with the relative path that events carry.
		 */
		private final String fileName;
		/**
		 * Only used in the log line.
		 */
		private final String gameId;

		/**
		 * The mask chooses the watched events; pkInit passes FileObserver.MODIFY.
		 */
		FileListener(String dir, String fileName, int mask, String gameId) {
			super(dir, mask);
			this.fileName = fileName;
			this.gameId = gameId;
		}

		@Override
		public void onEvent(int event, String path) {
			// Every modify event on the jar restarts the game, so one write made in several chunks
			// can cause several restarts.
			if (fileName.equals(path)) {
				Log.d(TAG, "jar of game " + gameId + " changed, restarting");
				restartGame(context);
			}
		}
	}
}
