/*
 * Downloads game component jars for the app, either as a full file or as a binary patch applied
 * through the native upgradeByPatch. Each result is checked against MD5 digests, moved into place
 * with its config, and reported through broadcasts, a status-bar notification and HTTP statistics
 * requests. onHandleIntent splits on the game id extra: with one, a worker thread downloads with
 * up to five attempts and resumes a partial file with an HTTP Range request; without one, a query
 * thread asks VersionManager for candidates and queues them in pendingMap. downloadPending starts
 * one queued item at a time by sending a fresh intent, and each worker calls it again as it ends.
 * The static downloadMap, pendingMap and patchingIds are shared across threads under synchronized
 * blocks, and a partial wake lock is held from the first downloadMap entry until the map empties.
 */
package com.galtenor.open;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.notification.NotificationCompatExt;
import com.galtenor.open.platform.NextChapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * getSharedPreferences, getSystemService, getResources, startService, sendBroadcast and
 * getPackageName are not declared here, so they resolve to FakeServiceHelper, which receives the
 * same context as the constructor. Notification state (mNotify, remoteViews, mThread) is per
 * instance, while the download bookkeeping and the cancel flag are static and shared by every
 * instance.
 */
public class DownloadComponentService extends FakeServiceHelper {
    public static final String TAG = "DownloadComponentService";
    /**
     * Action of the intents built by downloadIntent, startAlarm and cancelAlarm, all restricted to
     * this package, so queued downloads and alarm wakeups come back as intents of this action.
     */
    public static final String ACTION_DLOADCOMP = "com.galtenor.open.action.gameverchk";

    //url of the component to download
    public static final String URL = "urlpath";
    //the path to save the downloaded component
    public static final String SAVEPATH = "savePath";
    //the game id
    public static final String GAMEID = "gameid";
    //the game name
    public static final String GAMENAME = "gamename";
    /**
     * Extra key for the component library name; gameLib becomes the base name of the jar and its
     * .cfg file, for example "abc" gives "abc.cfg" under downloading/ and "abc_new.jar" while
     * patching.
     */
    public static final String GAMELIB = "gamelib";
    //the game version
    public static final String VERSION = "version";
    public static final String LEVEL = "level";
    /**
     * Extra key whose value counts as a forced update only when it equals the string "1"; without
     * a NOTIFICATION_DOWNLOAD extra, forced and automatic requests get notifyType -1, so no
     * progress notification.
     */
    public static final String FORCEUPDATE = "forceUpdate";

    public static final String GAMETYPE = "gametype";
    /**
     * When PATCH is true the file is a patch: OMD5 must match the base jar it applies to, NMD5 the
     * jar it produces, and DMD5, if given, the patch file; for a full download DMD5 must match the
     * downloaded file.
     */
    public static final String PATCH = "patch";
    public static final String OMD5 = "omd5";
    public static final String NMD5 = "nmd5";
    public static final String DMD5 = "dmd5";
    /**
     * Automatic downloads without bit 4 of FLAG are wifi-only.
     */
    public static final String AUTODL = "autodl";

    /**
     * Carries the last shown percent inside the notification button intents, so a resumed download
     * redraws its bar from that value instead of 0.
     */
    public static final String DOWNLOAD_PROGRESS = "downloadprogress";
    public static final String QUERY_UPDATE = "queryUpdate";
    public static final String START_QUERY = "startQuery";
    public static final String NOTIFICATION_DOWNLOAD = "notificationdownload";
    /**
     * Bit field read with flagEnabled and masks: bit 4 allows downloads over mobile data, bit
     * 0x4000 asks for the completion notification even when no progress notification was shown.
     */
    public static final String FLAG = "flag";
    public static final String NOTIFYTITLE = "notifytitle";
    public static final String NOTIFYMSG = "notifymsg";

    //the interface for dl component callback progress
    public static final String PROGRESS_INTENT = "com.galtenor.open.action.downloadcomponent.progress";
    /**
     * Values sent: 0 to 90 while bytes arrive, 95 once the transfer ends, 99 while a patch is
     * applied, 100 when done and -2 after a cancel.
     */
    public static final String PROGRESS = "progress";

    /**
     * Only a suffix; publishDownloaded puts the package name in front of it to form the action.
     */
    public static final String DOWNLOADED_INTENT = ".action.downloadcomponent.downloaded";
    public static final String DOWNLOADED = "downloaded";

    //the interface for dl component error
    public static final String ERROR_INTENT = "com.galtenor.open.downloadcomponent.error";
    /**
     * Extra key for the error text; the error broadcast action is the package name with
     * ERROR_INTENT appended, not ERROR_INTENT alone.
     */
    public static final String ERROR = "error";

    public static final String RESULT = "result";
    public static final String CHECK = "check";
    /**
     * True asks onHandleIntent to cancel; while a download runs the flag stays set until the
     * worker consumes it, and the notification stop button sends it with NOTE_DOWNLOAD_STOP.
     */
    public static final String CANCEL_DOWNLOADING = "canceldownloading";
    /**
     * Marks the periodic check; with it the query runs only when external storage is mounted and
     * always uses query type 0.
     */
    public static final String CHECKPERIOD = "checkPeriod";

    private static final String LAST_TIME_KEY = "NextTimeOpen";
    private static final String LAST_TIME_PREFERENCE = "excl_lb_soUpdate";
    private static final long ERROR_LAST_TIME = -1;
    private static final long PERIOD = 8 * 60 * 60; // 8 hours
    /**
     * Static so a cancel handled by any instance is seen by the running worker's retry loop and by
     * the read loop in downloadFile.
     */
    private static boolean mCancel = false;
    public static final int BUFFER_SIZE = 1024;
    private static final int NETWORK_TYP_WIFI = 1;
    private static final int NETWORK_TYP_MOBILE = 2;
    /**
     * gameId to detail for every download with a live worker; at most one worker per gameId, and
     * the map size drives the wake lock and mDownloading.
     */
    private static final Map<String, GameDetail> downloadMap = new HashMap<String, GameDetail>();
    /**
     * Downloads found by a query and waiting to start; downloadPending starts one entry per call.
     * Wherever both are held, pendingMap is locked before downloadMap.
     */
    private static final Map<String, GameDetail> pendingMap = new HashMap<String, GameDetail>();
    /**
     * gameIds whose patch is being applied, so a repeated request can publish progress 99 again.
     */
    private static final HashSet<String> patchingIds = new HashSet<String>();
    /**
     * Attempts per worker; the retry loop leaves tried at 6 when all five fail, which is how
     * exhaustion is detected afterwards.
     */
    private static final int DOWNLOAD_RETRY_COUNT = 5;
    /**
     * Milliseconds between foreground checks of a running game: 300000 ms is 5 minutes.
     */
    private final int bgCheckInterval = 300000;
    /**
     * Static so the instance that starts the first download and the one that sees the map empty
     * act on the same lock.
     */
    private static PowerManager.WakeLock wake_lock = null;

    private static String uid = null;
    private Context mContext;
    Thread mThread = null;
    private int iCount = 0;
    /**
     * Network type seen at the last download start; written into userinfo.cfg when every attempt
     * failed, 1 for wifi and 2 for mobile.
     */
    private static int mNetworkType = NETWORK_TYP_WIFI;
    Notification mNotify;
    RemoteViews remoteViews;
    /**
     * When true, the progress notification survives the end of the worker; set for visible note
     * types and for a pause.
     */
    private static boolean mKeepNote = false;
    /**
     * Set by publishError and read in the worker's finally block, where a kept notification
     * switches to the paused look.
     */
    private static boolean mDownloadErr = false;
    /**
     * -1 means no progress notification, otherwise one of the NOTE_ types; static, so the latest
     * request for any game decides it.
     */
    private static int notifyType = -1;
    /**
     * Stops the simulated patching progress thread; volatile because publishError and
     * showViewNotification set it from other threads.
     */
    private volatile boolean stopRequested;
    /**
     * True from worker start until downloadMap empties; while true together with mCancel, later
     * intents cannot clear the cancel.
     */
    private static boolean mDownloading = false;
    public static final String ALARMCHECK = "alarmcheck";
    public static final String ALARMID = "alarmid";
    public static final int DOWNLOAD_PROGRESS_NOTE_ID = 99;
    /**
     * 98, a separate id, so the completion notice is neither replaced nor cancelled along with the
     * progress notice.
     */
    public static final int DOWNLOAD_COMPLETE_NOTE_ID = DOWNLOAD_PROGRESS_NOTE_ID - 1;

    private BusyManager bm;
    private static final int MSG_CHECK_FOREGROUND = 1;
    /**
     * Counts foreground checks during which the app was not the top activity; reaching 3 quits the
     * game.
     */
    private int bgCheck = 0;

    /**
     * Base jar and patch paths kept so showViewNotification can pace the simulated patching bar;
     * cleared once read.
     */
    private String mOrigApk = null;
    private String mPatchPath = null;

    /**
     * Set to 100 when completion arrives while the simulated thread may still post, telling that
     * thread to cancel its own late update.
     */
    private int mProgress = 0;

    /**
     * The note types double as NOTIFICATION_DOWNLOAD values: ONGOING shows progress, PAUSE shows a
     * resume button and STOP removes the notification.
     */
    public static final int NOTE_DOWNLOAD_NOTE = 0;
    public static final int NOTE_DOWNLOAD_ONGOING = 1;
    public static final int NOTE_DOWNLOAD_PAUSE = 2;
    public static final int NOTE_DOWNLOAD_STOP = 3;

    public DownloadComponentService(BusyManager bm, Context context) {
        super(context);
        mContext = context;
        this.bm = bm;
    }

    /**
     * Reads all extras up front. With a game id the request either joins an existing worker or
     * registers the game in downloadMap and starts a worker thread; without one it runs an update
     * query on another thread. A pending cancel returns early, before any thread starts.
     */
    public void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(URL);
        String savePath = intent.getStringExtra(SAVEPATH);
        String gameId = intent.getStringExtra(GAMEID);
        String gameLib = intent.getStringExtra(GAMELIB);
        String gameName = intent.getStringExtra(GAMENAME);
        boolean patch = intent.getBooleanExtra(PATCH, false);
        String omd5 = intent.getStringExtra(OMD5);
        String nmd5 = intent.getStringExtra(NMD5);
        String dmd5 = intent.getStringExtra(DMD5);
        String version = intent.getStringExtra(VERSION);
        String level = intent.getStringExtra(LEVEL);
        String forceUpdate = intent.getStringExtra(FORCEUPDATE);
        boolean forceup = forceUpdate != null && forceUpdate.equals("1");
        int flag = intent.getIntExtra(FLAG, 0);
        String notifyTitle = intent.getStringExtra(NOTIFYTITLE);
        String notifyMsg = intent.getStringExtra(NOTIFYMSG);

        boolean autodl = intent.getBooleanExtra(AUTODL, false);
        // Example: an automatic request with flag 0 is wifi-only; with flag 4, or any value
        // carrying bit 4, it may use mobile data; manual requests are never wifi-only.
        boolean wifiOnly = (autodl && !flagEnabled(flag, 4));
        boolean checkReq = intent.getBooleanExtra(CHECK, false);
        // Once a cancel is recorded while a download runs, later intents cannot clear it; only the
        // worker resets mCancel after acting on it. With no download running the flag simply
        // follows the new intent.
        if (!mCancel || !mDownloading)
            mCancel = intent.getBooleanExtra(CANCEL_DOWNLOADING, false);
        boolean checkPeriod = intent.getBooleanExtra(CHECKPERIOD, false);
        boolean queryUpdate = intent.getBooleanExtra(QUERY_UPDATE, false);
        boolean startQuery = intent.getBooleanExtra(START_QUERY,false);
        boolean showDialog = intent.getBooleanExtra("showDialog",false);
        boolean alarmCheck = intent.getBooleanExtra(ALARMCHECK, false);
        int alarmId = intent.getIntExtra(ALARMID, 0);
        int notificationDownload = intent.getIntExtra(NOTIFICATION_DOWNLOAD, -1);
        if (gameId != null) {
            // An explicit NOTIFICATION_DOWNLOAD value wins; otherwise forced or automatic
            // downloads get -1 and manual ones get 1 (ongoing). Intents without a game id leave
            // the previous value.
            notifyType = (notificationDownload >= 0) ? notificationDownload : ((forceup || autodl) ? -1 : 1);
        }
        int downloadProgress = intent.getIntExtra(DOWNLOAD_PROGRESS, -1);
        if (mCancel) {
            Log.d(TAG, "gameId:" + gameId + " mCancel:" + mCancel + ", now = " + mDownloading + ", nd = " + notificationDownload);
            // With nothing downloading, the cancel is cleared at once so the next request is not
            // rejected; during a download the worker clears it.
            if(!mDownloading) mCancel = false;

            // Stop removes the progress notice and reports -2 with note type -1, so
            // publishProgress does not draw it again; mKeepNote false lets the worker's finally
            // block leave it removed.
            if (notificationDownload == NOTE_DOWNLOAD_STOP) {
                mKeepNote = false;
                NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                nm.cancel(DOWNLOAD_PROGRESS_NOTE_ID);
                publishProgress(gameId, -2, version, level, gameLib, -1, intent);
            } else if (notificationDownload >= 0) {

                // Pause keeps a notification with a resume button and reports -2; the partial file
                // stays on disk, so resuming continues with a Range request.
                showViewNotification(-1, NOTE_DOWNLOAD_PAUSE, intent);
                mKeepNote = true;
                publishProgress(gameId, -2, version, level, gameLib, -1, intent);
            }
            return;
        }

        // Visible note types keep the notification after the worker ends; the worker's finally
        // block resets mKeepNote.
        if(notifyType >= 0) mKeepNote = true;
        GameUtil util = GameUtil.getIntance();
        VersionManager vm = VersionManager.getInstance();
        Log.d(TAG,"gameId:"+gameId+" check:"+checkReq+" gameLib:"+gameLib+" url:"+url+"  savePath:"+savePath+" dmd5:"+dmd5+" autodl:"+autodl+ " alarmId:"+alarmId+" alarmCheck:"+alarmCheck+" nt:"+notifyType);
        if (gameId != null) {
            synchronized (downloadMap) {
                // One worker per gameId: a second request only updates the running entry and
                // returns without downloading.
                if (downloadMap.containsKey(gameId)) {
                    Log.d(TAG, "already in map " + gameId);
                    // An automatic, unforced request leaves the running entry untouched; a manual
                    // or forced one overwrites autodl, flag and forceUpdate, and a manual unforced
                    // one also turns on the ongoing notification.
                    if (!autodl || forceup) {
                        GameDetail d = downloadMap.get(gameId);
                        d.autodl = autodl;
                        d.flag = flag;
                        d.forceUpdate = forceUpdate;
                        if (!forceup && !autodl) {
                            notifyType = NOTE_DOWNLOAD_ONGOING;
                            mKeepNote = true;
                        }
                    }

                    // A repeat request during patching gets progress 99 again, so a caller that
                    // attaches late still sees the patch state.
                    if (!checkReq) {
                        synchronized (patchingIds) {
                            if (patchingIds.contains(gameId)) {
                                publishProgress(gameId, 99, version, level, gameLib, notifyType, intent);
                            }
                        }
                    }
                    return;
                }
                // The first active download takes the wake lock and starts alarm 5, repeating
                // every 20 s; the last worker to finish releases the lock.
                if (downloadMap.size() == 0) {
                    acquireWakeLock();
                    startAlarm(5);
                }
                // The entry mirrors the intent's extras and is what generateCfgFile writes when
                // the downloading config is missing.
                GameDetail detail = new GameDetail(gameId, gameLib, gameName, url, savePath, null, 0, version, level, "1", forceUpdate, patch, omd5, nmd5, dmd5, autodl, flag, notifyTitle, notifyMsg);
                downloadMap.put(gameId, detail);
                Log.d(TAG, "put into downloadMap " + gameId);
            }

            // Records the network type for saveDownloadStatus; with no connected network the
            // previous value is kept.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    mNetworkType = NETWORK_TYP_WIFI;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mNetworkType = NETWORK_TYP_MOBILE;
                }
            }

            // Removes any downloadstatus entry left in userinfo.cfg by an earlier failure before
            // this download starts.
            clearDownloadStatus();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        bm.add(this);
                        mDownloading = true;
                        int tried = 0;
                        Exception failExcep = null;

                        // Everything from the first "jar/" on is replaced: savePath
                        // "/sdcard/.p/game_res/3rd/jar/abc.jar.tmp" with gameLib "abc" gives
                        // "/sdcard/.p/game_res/3rd/downloading/abc.cfg". A savePath without "jar/"
                        // throws here and ends in the generic download error.
                        String configName = savePath.substring(0, savePath.indexOf("jar/")) + "downloading/" + gameLib + ".cfg";
                        if(!new File(configName).exists())
                        {
                            Log.d(TAG,"generate missing config");
                            vm.generateCfgFile(configName, downloadMap.get(gameId), true);
                        }
                        // Draws the notification at the progress stored in the intent, or 0 when
                        // absent, before any byte arrives.
                        if(notifyType >= 0) {
                            showViewNotification(downloadProgress<0 ? 0 : downloadProgress, notifyType, intent);
                        }
                        // tried is incremented at each comparison: success on attempt k breaks
                        // with tried = k, while five failures leave tried = 6. A wifi-only
                        // download on mobile data jumps straight to 6 without trying, and a cancel
                        // breaks out early with tried at most 5.
                        while (tried++ < DOWNLOAD_RETRY_COUNT) {
                            try {
                                Log.e(TAG, "try download " + gameLib + " (" + tried + ")");
                                // wifi-only downloads are not started while on mobile data
                                if (wifiOnly && dataConnection())
                                    tried = DOWNLOAD_RETRY_COUNT + 1;
                                else
                                    downloadFile(url, savePath, gameId, version, level, autodl, gameLib, patch ? nmd5 : dmd5, notifyType, intent);
                                break;
                            } catch (Exception e) {
                                failExcep = e;
                                e.printStackTrace();
                                if (mCancel) {
                                    break;
                                }
                            }
                        }
                        // Exhausted or skipped attempts end in the outer catch with the generic
                        // error; the network type is saved to userinfo.cfg only when an exception
                        // occurred, not for the wifi-only skip.
                        if (tried > DOWNLOAD_RETRY_COUNT) {
                            if (failExcep != null) {
                                saveDownloadStatus(mNetworkType);
                            }
                            throw new Exception();
                        }
                        // The partial file is kept so a later request can resume; the return still
                        // runs the finally block, which removes the entry again and calls
                        // downloadPending.
                        if (mCancel) {
                            synchronized (downloadMap) {
                                downloadMap.remove(gameId);
                                if (downloadMap.size() == 0) {
                                    releaseWakeLock();
                                }
                            }
                            Log.d(TAG, "mCancelled  " + gameId);
                            mCancel = false;
                            return;
                        }
                        String tmpPath = savePath;
                        String packageName = getPackageName();

                        // 95 marks the end of the transfer before verification; the transfer
                        // itself reports at most 90.
                        publishProgress(gameId, 95, version, level, gameLib, notifyType, intent);

                        // Read once; together with vm.gameRunning(gameId) it decides whether
                        // results go into the 3rd/ready/ tree or straight into place.
                        boolean hasNewVersion = vm.hasNewVersion();

                        Log.d(TAG, "hasNewVersion:" + hasNewVersion + " gameRunning:" + vm.gameRunning(gameId));

                        // For a patch the check passes when dmd5 is absent or no digest can be
                        // computed, since the patched jar is checked against nmd5 later; a full
                        // download needs dmd5 present and equal to the file's digest.
                        String realDmd5 = GameUtil.getIntance().computeFileMd5(savePath);
                        //check md5 of the downloaded file
                        boolean md5Matches = patch
                                ? (dmd5 == null || realDmd5 == null || dmd5.equals(realDmd5))
                                : (dmd5 != null && dmd5.equals(realDmd5));
                        // Both the file and its downloading config are deleted, so the next
                        // request starts from byte 0 instead of resuming the mismatching file.
                        if (!md5Matches) {
                            Log.d(TAG, "downloaded file md5 mismatch: real=" + realDmd5 + " expected=" + dmd5);
                            new File(savePath).delete();
                            new File(configName).delete();
                            int resId = getResources().getIdentifier("lebian_MD5_mismatch", "string", packageName);
                            publishError(gameId, getResources().getString(resId));
                            return;
                        }

                        if (patch) {
                            String origApk = null;
                            // Candidates are the internal game_res/3rd/jar/ directory, then the
                            // same path on external storage when util reports external storage
                            // present.
                            List<String> possibleApkPath = new ArrayList<String>();
                            //look for the original jar in internal and external storage
                            possibleApkPath.add("/data/data/" + getPackageName() + "/game_res/3rd/jar/");
                            if (util.hasExternalStorage()) {
                                possibleApkPath.add(Environment.getExternalStorageDirectory().toString() + "/." + getPackageName() + "/game_res/3rd/jar/");
                            }
                            // Only the first candidate whose jar exists is examined: a digest
                            // equal to omd5 makes it the patch base, one equal to nmd5 means the
                            // target is already installed, and any other digest falls through to
                            // the installed package below.
                            for (String path : possibleApkPath) {
                                String apk = path + gameLib + ".jar";
                                if (new File(apk).exists()) {
                                    String apkMd5 = util.computeFileMd5(apk);
                                    Log.d(TAG, "apk=" + apk + ", apkMd5=" + apkMd5 + ", omd5=" + omd5 + ", nmd5=" + nmd5);
                                    if (apkMd5 != null && apkMd5.equals(omd5)) {
                                        origApk = apk;
                                    } else if (apkMd5 != null && apkMd5.equals(nmd5)) {
                                        // The target version is already present, so the patch is
                                        // discarded, the config moves from downloading/ to config/
                                        // unless one exists there, version info is recorded and
                                        // 100 is published without patching.
                                        Log.d(TAG, "already downloaded");
                                        new File(savePath).delete();
                                        String newConfigName = configName.replace("/downloading/", "/config/");
                                        if (new File(newConfigName).exists()) {
                                            new File(configName).delete();
                                        } else {
                                            new File(newConfigName).getParentFile().mkdirs();
                                            new File(configName).renameTo(new File(newConfigName));
                                        }
                                        PackageInfo info = util.getPackageInfo(apk);
                                        if (info != null && info.versionName != null) {
                                            // Stores the versionName read from the jar;
                                            // MODE_MULTI_PROCESS is requested on API 11 and later
                                            // so other processes of the app reread the file.
                                            getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("newvername", info.versionName).commit();
                                        }
                                        SharedPreferences updatePref = getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                        SharedPreferences.Editor upeditor = updatePref.edit();
                                        // Removing version and level drops the pending update
                                        // record now that the target is installed.
                                        upeditor.remove("version");
                                        upeditor.remove("level");
                                        upeditor.commit();
                                        // Extract info is written only when the game is not
                                        // running or no newer version is pending, the same
                                        // condition that gates activation of a normal download.
                                        if (!vm.gameRunning(gameId)||!hasNewVersion) {
                                            SharedPreferences extractPref = getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                            Log.d(TAG, "already gameId=" + gameId + ", gid=" + extractPref.getString("gid", null) + ", gameLib=" + gameLib + ", targetPath=" + tmpPath);
                                            String gid = extractPref.getString("gid", null);
                                            // Only the game recorded in gid, or any game when none
                                            // is recorded, may overwrite the extract info.
                                            // resExtracted is the path up to "3rd/":
                                            // "/data/data/p/game_res/3rd/jar/abc.jar" gives
                                            // "/data/data/p/game_res/".
                                            if (gid == null || gameId.equals(gid)) {
                                                SharedPreferences.Editor editor = extractPref.edit();
                                                editor.putString("components", gameLib + ".cfg");
                                                editor.putString("resExtracted", tmpPath.substring(0, tmpPath.indexOf("3rd/")));
                                                editor.putString("gid", gameId);
                                                editor.commit();
                                            }
                                        }
                                        publishProgress(gameId, 100, version, level, gameLib, notifyType, intent);
                                        return;
                                    }
                                    // only the first existing jar is considered
                                    break;
                                }
                            }
                            // Falls back to the app's own installed package file as the patch base
                            // when its digest equals omd5.
                            if (origApk == null) {
                                String apk = mContext.getApplicationContext().getPackageResourcePath();
                                String apkMd5 = util.computeFileMd5(apk);
                                Log.d(TAG, "inapk=" + apk + ", apkMd5=" + apkMd5 + ", omd5=" + omd5 + ", nmd5=" + nmd5);
                                if (apkMd5 != null && apkMd5.equals(omd5)) {
                                    origApk = apk;
                                }
                            }
                            // No base matched omd5, so the patch and its config are removed and
                            // the next attempt downloads afresh.
                            if (origApk == null) {
                                Log.d(TAG, "orig file for patch " + savePath + " missing or md5 mismatch");
                                int resId = getResources().getIdentifier("lebian_MD5_of_original_file_mismatch", "string", packageName);
                                publishError(gameId, getResources().getString(resId));
                                new File(savePath).delete();
                                new File(configName).delete();
                                return;
                            }

                            // Saved for showViewNotification, which scales its simulated patching
                            // speed by these file sizes when progress 99 arrives.
                            mOrigApk = origApk;
                            mPatchPath = savePath;

                            // Requests room for base plus patch length; a null result means no
                            // root directory qualifies, and the error is reported with the patch
                            // left on disk.
                            String targetDir = vm.getAppRootDir(new File(origApk).length() + new File(savePath).length());
                            Log.d(TAG, "targetDir=" + targetDir);
                            if (targetDir == null) {
                                Log.d(TAG, "space not enough for generating new apk file");
                                int resId = getResources().getIdentifier("lebian_space_not_enough_for_generating_new_apk_file", "string", packageName);
                                publishError(gameId, getResources().getString(resId));
                                return;
                            }

                            // Progress 99 with PATCH set starts the simulated patching bar in
                            // showViewNotification; it ends when progress 100 or an error arrives.
                            publishProgress(gameId, 99, version, level, gameLib, notifyType, intent);

                            //call upgradeByPatch
                            Log.d(TAG, "applying patch gameId=" + gameId);
                            // Marks the game as patching so duplicate requests publish 99 again;
                            // the finally block removes the id for patch workers.
                            synchronized (patchingIds) {
                                if (!patchingIds.contains(gameId)) {
                                    patchingIds.add(gameId);
                                }
                            }
                            // The patched jar is written under a "_new" name after any stale file
                            // is deleted; gameLib "abc" gives targetDir +
                            // "game_res/3rd/jar/abc_new.jar".
                            String newJar = targetDir + "game_res/3rd/jar/" + gameLib + "_new.jar";
                            tmpPath = newJar;
                            File f = new File(newJar);
                            f.getParentFile().mkdirs();
                            f.delete();
                            // The native call writes newJar from origApk and the patch; a true
                            // result is still followed by the digest check below.
                            boolean success = upgradeByPatch(origApk, omd5, newJar, nmd5, savePath, 0);
                            if (!success) {
                                Log.d(TAG, "apply patch failed");
                                int resId = getResources().getIdentifier("lebian_apply_patch_failed", "string", packageName);
                                publishError(gameId, getResources().getString(resId));
                                return;
                            } else {
                                //check md5 of new file f
                                String newmd5 = util.computeFileMd5(newJar);
                                // A patched jar whose digest differs from nmd5 is deleted with the
                                // patch and config, so nothing half-built remains for the next
                                // attempt.
                                if (newmd5 == null || !newmd5.equals(nmd5)) {
                                    Log.d(TAG, "new file md5 mismatch");
                                    f.delete();
                                    new File(savePath).delete();
                                    new File(configName).delete();
                                    int resId = getResources().getIdentifier("lebian_new_file_md5_mismatch", "string", packageName);
                                    publishError(gameId, getResources().getString(resId));
                                    return;
                                }
                            }
                        }

                        // Default config destination for full downloads: downloading/ becomes
                        // config/ in the same tree.
                        String newConfigName = configName.replace("/downloading/", "/config/");
                        String name;
                        if (patch) {
                            new File(savePath).delete();
                            // Strips the "_new" suffix: ".../3rd/jar/abc_new.jar" becomes
                            // ".../3rd/jar/abc.jar", and the config becomes
                            // ".../3rd/config/abc.cfg" in the target tree.
                            name = tmpPath.substring(0, tmpPath.lastIndexOf("_")) + ".jar";
                            String newName = tmpPath.substring(0, tmpPath.lastIndexOf("_")) + ".cfg";
                            newConfigName = newName.replace("/jar/", "/config/");
                            String targetName = name;
                            // While the game runs and a newer version is pending, jar and config
                            // go under 3rd/ready/ instead of the live paths; parent directories
                            // are created first so renameTo has somewhere to go.
                            if (vm.gameRunning(gameId) && hasNewVersion) {
                                targetName = targetName.replace("/3rd/", "/3rd/ready/");
                                newConfigName = newConfigName.replace("/3rd/", "/3rd/ready/");
                                new File(targetName).getParentFile().mkdirs();
                                new File(newConfigName).getParentFile().mkdirs();
                            }
                            // renameTo signals failure only through its return value, so success
                            // is judged by whether the target exists afterwards.
                            new File(tmpPath).renameTo(new File(targetName));
                            Log.d(TAG, "rename from " + tmpPath + " to " + targetName);
                            tmpPath = targetName;
                            File newApk = new File(targetName);
                            if (!newApk.exists()) {
                                Log.d(TAG, "rename from " + tmpPath + " to " + targetName + "failed");
                                int resId = getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
                                publishError(gameId, getResources().getString(resId));
                                return;
                            }
                        } else {
                            // Drops the last extension of savePath, for example
                            // ".../jar/abc.jar.tmp" becomes ".../jar/abc.jar", then applies the
                            // same ready/ rule as the patch case.
                            String targetName = savePath.substring(0, savePath.lastIndexOf("."));
                            if (vm.gameRunning(gameId) && hasNewVersion) {
                                targetName = targetName.replace("/3rd/", "/3rd/ready/");
                                newConfigName = newConfigName.replace("/3rd/", "/3rd/ready/");
                                new File(targetName).getParentFile().mkdirs();
                                new File(newConfigName).getParentFile().mkdirs();
                            }
                            Log.d(TAG, "rename jar from " + savePath + " to " + targetName);
                            new File(savePath).renameTo(new File(targetName));
                            tmpPath = targetName;
                            File newApk = new File(targetName);
                            if (!newApk.exists()) {
                                Log.d(TAG, "rename from " + savePath + " to " + targetName + " failed");
                                int resId = getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
                                publishError(gameId, getResources().getString(resId));
                                return;
                            }
                        }

                        // Compares first path segments: "/data/data/p/game_res/3rd/jar/abc.jar"
                        // yields "/data". When the patch was downloaded under another root, the
                        // downloading config's savePath is rewritten to the new directory plus the
                        // original file name before updateCfgFile reads it.
                        if (patch && !(savePath.startsWith(tmpPath.substring(0, tmpPath.indexOf('/', 1))))) {
                            Log.d(TAG, "target changed");
                            GameDetail g = vm.parseLocalConfig(configName);
                            g.savePath = tmpPath.substring(0, tmpPath.lastIndexOf('/')) + savePath.substring(savePath.lastIndexOf('/'));
                            vm.generateCfgFile(configName, g, true);
                        }

                        // Writes the final config from the downloading one; the downloading copy
                        // is deleted once the new file exists.
                        updateCfgFile(configName, newConfigName);
                        Log.d(TAG, "targetPath=" + tmpPath);
                        // Activation runs only when the game is not running or nothing newer is
                        // pending: util.killThirdProcesses first when the game is not running,
                        // then dexopt into gameplugins/<gameLib>, crash records cleared and
                        // extract info pointed at the new tree.
                        if (!vm.gameRunning(gameId) || !hasNewVersion) {
                            Log.d(TAG, "dexopting...");
                            if (!vm.gameRunning(gameId)) {
                                util.killThirdProcesses();
                            }
                            String gamePluginDataDir = "/data/data/" + getPackageName() + "/gameplugins/" + gameLib;
                            String gamePluginLibDir = gamePluginDataDir + "/lib";
                            new File(gamePluginLibDir).mkdirs();
                            GameSdk.getInstance().doDexOpt(tmpPath, gamePluginDataDir, gamePluginLibDir);
                            getSharedPreferences("excl_lb_crash", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().clear().commit();
                            SharedPreferences extractPref = getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            Log.d(TAG, "gameId=" + gameId + ", gid=" + extractPref.getString("gid", null) + ", gameLib=" + gameLib + ", targetPath=" + tmpPath);
                            String gid = extractPref.getString("gid", null);
                            if (gid == null || gameId.equals(gid)) {
                                SharedPreferences.Editor editor = extractPref.edit();
                                editor.putString("components", gameLib + ".cfg");
                                editor.putString("resExtracted", tmpPath.substring(0, tmpPath.indexOf("3rd/")));
                                editor.putString("gid", gameId);
                                editor.commit();
                            }
                        }

                        // A running game starts the foreground watch: bgCheck gains one if the app
                        // is not on top now, any earlier callback is dropped, and mUpdateCallBack
                        // runs again in 5 minutes.
                        if (vm.gameRunning(gameId)) {
                            if (!vm.isTopActivity(getPackageName()))
                                bgCheck++;
                            Log.d(TAG, "bgCheck=" + bgCheck);
                            mHandler.removeCallbacks(mUpdateCallBack);
                            bm.addMsg(DownloadComponentService.this, MSG_CHECK_FOREGROUND);
                            mHandler.postDelayed(mUpdateCallBack, bgCheckInterval);
                        }

                        // Old versions are removed from the opposite storage root: a result under
                        // /data/ cleans the external tree, any other path the internal one.
                        if (!vm.gameRunning(gameId) || !hasNewVersion) {
                            String sddir = (Environment.getExternalStorageDirectory().toString() + "/." + getPackageName());
                            String datadir = ("/data/data/" + getPackageName());
                            String checkdir;
                            if (tmpPath.startsWith("/data/")) {
                                checkdir = sddir + "/game_res/3rd/";
                            } else {
                                checkdir = datadir + "/game_res/3rd/";
                            }
                            vm.removeOldVersion(checkdir, gameLib);
                        }


                        PackageInfo info = util.getPackageInfo(tmpPath);
                        if (info != null && info.versionName != null) {
                            getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("newvername", info.versionName).commit();
                        }
                        SharedPreferences updatePref = getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor upeditor = updatePref.edit();
                        upeditor.remove("version");
                        upeditor.remove("level");
                        upeditor.commit();

                        // The installed package's sourceDir feeds util.copyMetaInfo into the new
                        // jar, and its label and icon feed the completion notification.
                        PackageManager manager = null;
                        ApplicationInfo appInfo = null;
                        try{
                            manager = getPackageManager();
                            appInfo = manager.getApplicationInfo(packageName, 0);
                        }catch(PackageManager.NameNotFoundException e){}

                        String srcPath = appInfo.sourceDir;
                        util.copyMetaInfo(srcPath, tmpPath);

                        // The new jar's version code is sent as gver in the completion statistics.
                        int vercode = util.getVerCodeFromApk(tmpPath);
                        publishProgress(gameId, 100, version, level, gameLib, notifyType, intent);

                        // The progress notice is removed explicitly; publishProgress at 100
                        // cancels it only through showViewNotification, which runs just for a
                        // visible note type.
                        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(DOWNLOAD_PROGRESS_NOTE_ID);

                        HashMap<String,String> args = new HashMap<String,String>();
                        args.put("pkg",gameLib);
                        args.put("cpmeta",util.getClientChId());

                        // The completion notice appears when bit 0x4000 of flag is set or a
                        // progress notification was in use; tapping it starts the package's fw
                        // action service with type 1.
                        if( ((flag & 0x4000) == 0x4000) || notifyType >= 0 ) {
                            //show a notification
                            Intent i = new Intent("com.galtenor.open.action.fw");
                            i.setPackage(mContext.getPackageName());
                            i.putExtra("type", 1);

                            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            NotificationCompatExt.Builder builder = new NotificationCompatExt.Builder(mContext);

                            String appName = (String) manager.getApplicationLabel(appInfo);
                            int iconId = 0;
                            try {
                                iconId = getPackageManager().getApplicationInfo(packageName, 0).icon;
                            } catch (Exception e) {
                            }

                            PendingIntent contentIntent = PendingIntent.getService(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                            // The title falls back to the app label; the text falls back to the
                            // lebian_dl_status_downloaded string, then to a built-in Chinese text
                            // when that string is empty.
                            String tx = notifyTitle;
                            if(tx == null || tx.length() <= 0)
                                tx = appName;
                            String txm = notifyMsg;
                            if(txm == null || txm.length() <= 0)
                                txm = getString(getResources().getIdentifier("lebian_dl_status_downloaded", "string", packageName));
                            if(txm == null || txm.length() == 0)
                                txm = "下载完成，进入游戏";
                            builder.setContentIntent(contentIntent)
                                    .setContentText(txm)
                                    .setContentTitle(tx)
                                    .setSmallIcon(iconId).setAutoCancel(true);

                            Notification notify = builder.build();
                            notify.flags |= Notification.FLAG_AUTO_CANCEL;
                            // Silent while the app is in the foreground, with sound, vibration and
                            // lights otherwise.
                            if (GameUtil.isForwardground(mContext)) {
                                notify.defaults = 0;
                            }else{
                                notify.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                            }
                            notificationManager.notify(DOWNLOAD_COMPLETE_NOTE_ID, notify);
                            Log.d(TAG, "dl finish notify here");
                        }

                        // Action 2 reports completion with the version code, the digest that
                        // applied (nmd5 for a patch, dmd5 otherwise) and pkg and cpmeta from args.
                        notifyDlResult(gameId, 2, vercode, patch ? nmd5 : dmd5, autodl, args);
                    } catch (Exception e) {
                        int resId = getResources().getIdentifier("lebian_Download_Error", "string", getPackageName());
                        publishError(gameId, getResources().getString(resId));
                        e.printStackTrace();
                    } finally {
                        // Without mKeepNote the progress notice goes; with it and an error
                        // recorded, the notice switches to the paused look so the download can be
                        // resumed.
                        if (!mKeepNote) {
                            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.cancel(DOWNLOAD_PROGRESS_NOTE_ID);
                        } else if (mDownloadErr) {
                            if(notifyType >= 0)
                                showViewNotification(-1, NOTE_DOWNLOAD_PAUSE, intent);
                        }
                        mDownloadErr = false;
                        mKeepNote = false;
                        if (patch) {
                            synchronized (patchingIds) {
                                if (patchingIds.contains(gameId)) {
                                    patchingIds.remove(gameId);
                                }
                            }
                        }
                        // The entry is removed on every exit path; if it was the last,
                        // mDownloading goes false and the wake lock is released, and
                        // downloadPending then starts the next queued download, if any.
                        synchronized (downloadMap) {
                            downloadMap.remove(gameId);
                            if (downloadMap.size() == 0) {
                                mDownloading = false;
                                releaseWakeLock();
                            }
                        }
                        downloadPending();
                        bm.remove(this);
                    }
                }
            }).start();
        } else {
            new Thread() {
                public void run() {
                    bm.add(this);

                    // On the first run, when no lastCheckTime is stored, the 8-hour alarm 6 is
                    // scheduled and the time stored, so later runs skip this step while the
                    // preference holds.
                    SharedPreferences uisp = getSharedPreferences("excl_lb_updateInfo", Context.MODE_PRIVATE);
                    long updateChkTime = uisp.getLong("lastCheckTime", 0);
                    if (updateChkTime == 0) {
                        startAlarm(6);
                        uisp.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();
                    }
                    // datalink is true only on a connected mobile network; it gates both prompting
                    // and queuing below.
                    boolean datalink = dataConnection();
                    vm.convey();
                    // Alarm 6 only refreshes lastCheckTime and goes on to the query; any other
                    // alarm returns while downloads are active, and otherwise reaches
                    // downloadPending, which cancels alarm 5 when nothing is queued.
                    if (alarmCheck) {
                        if (alarmId == 6) {
                            uisp.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();
                        }else {
                            synchronized (downloadMap) {
                                if (downloadMap.size() > 0) {
                                    Log.d(TAG, "still alive");
                                    bm.remove(this);
                                    return;
                                }
                            }
                        }
                    }

                    // A CHECK request skips the query entirely.
                    if (!checkReq) {
                        long currentTime = (System.currentTimeMillis() / 1000);
                        boolean update = false;
                        long lastTime = getLastTime();
                        if (lastTime == ERROR_LAST_TIME) {
                            update = true;
                        } else {
                            long time = lastTime + PERIOD;
                            if (currentTime >= time) {
                                update = true;
                            }
                        }
                        if (checkPeriod && !GameJNI.checkWifiState() && update && !datalink) {
                        }

                        // The query runs when external storage is mounted, or for any non-periodic
                        // request, and only when GameSdk.sdkExists returns true.
                        if ((!checkPeriod || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) && GameSdk.sdkExists(mContext)) {
                            // Query flag: bit 1 always, bit 2 added when GameJNI.checkWifiState
                            // returns true, so the value is 1 or 3.
                            int flag = 1;
                            if (GameJNI.checkWifiState()) {
                                flag |= 2;
                            }
                            // Query type: 1 for queryUpdate, 2 for startQuery, 0 otherwise; a
                            // periodic check sends 0 even when the other extras are set.
                            int quType = 0;
                            if (!checkPeriod) {
                                if (queryUpdate) {
                                    quType = 1;
                                } else if (startQuery) {
                                    quType = 2;
                                }
                            }
                            List<GameDetail> autoList = vm.queryDlList(flag, quType);
                            // An empty or missing result clears queryUpdating and
                            // queryUpdateResult from the game info.
                            if (autoList == null || autoList.size() == 0) {
                                mContext.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("queryUpdating").commit();
                                mContext.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("queryUpdateResult").commit();
                            }
                            if (autoList != null) {
                                for (GameDetail detail : autoList) {
                                    // Details without a savePath have no config path and nowhere
                                    // to download to, so they are skipped.
                                    if (detail.savePath == null)
                                        continue;
                                    boolean inDownload;
                                    synchronized (downloadMap) {
                                        inDownload = downloadMap.containsKey(detail.gameId);
                                    }
                                    Log.d(TAG, "inDownload:" + inDownload);
                                    boolean showedDialog = false;
                                    // For a game already downloading, only a forced update in a
                                    // non-periodic query acts, and only with the app in the
                                    // foreground, by switching to the update screen.
                                    if (inDownload) {
                                        if (!checkPeriod && detail.forceUpdate != null && detail.forceUpdate.equals("1")) {
                                            if (GameUtil.isForwardground(mContext)) {
                                                Log.d(TAG, "force updating");
                                                switchToUpdate(detail);
                                            }
                                        }
                                    } else {
                                        //manual check
                                        if ((startQuery && 
                                            ((datalink && !flagEnabled(detail.flag, 4))
                                            || (detail.forceUpdate != null && detail.forceUpdate.equals("1"))))
                                            || (queryUpdate &&showDialog)) {
                                            // Reached for a start query on mobile data without bit
                                            // 4 or with a forced update, or for queryUpdate with
                                            // showDialog. A prompt is offered only in the
                                            // foreground with the gameUpdate prompt flag unset; if
                                            // a PromptActivity or NextChapter screen is already on
                                            // top, showedDialog is set but no new service start is
                                            // sent.
                                            boolean prompting = getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("gameUpdate", false);
                                            String topActivity = GameUtil.getTopActivity(mContext);
                                            boolean promptOnTop = (topActivity.contains("PromptActivity") || topActivity.contains("NextChapter"));
                                            Log.d(TAG, "showed:" + promptOnTop);
                                            if (GameUtil.isForwardground(mContext) && !prompting) {
                                                showedDialog = true;
                                                if(!promptOnTop) {
                                                    boolean hasps = mContext.getSharedPreferences("excl_lb_gameInfo",Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getBoolean("excl_lb_hasps", true);
                                                    // excl_lb_hasps defaults to true; when stored false,
                                                    // processes whose name ends in ":lbmain" are killed
                                                    // before the fw service starts.
                                                    if (!hasps) {
                                                        Log.d(TAG, "reload lbmain");
                                                        util.killProcessBySuffix(":lbmain");
                                                    }

                                                    // The fw service receives the detail and the
                                                    // mobile-data state.
                                                    Intent intent = new Intent("com.galtenor.open.action.fw");
                                                    intent.setPackage(mContext.getPackageName());

                                                    intent.putExtra("detail", detail);
                                                    intent.putExtra("dataConnection", datalink);
                                                    mContext.startService(intent);
                                                }
                                            }
                                        }
                                    }
                                    boolean startDownload = getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getBoolean("startDownload", false);
                                    Log.d(TAG, "startDownload:" + startDownload);

                                    // A detail the user is being asked about is not queued here.
                                    if(showedDialog) continue;
                                    // Queued only off mobile data or with bit 4 set, and only when
                                    // no worker runs for it; pendingMap is locked before
                                    // downloadMap, the same order as in downloadPending.
                                    if (!datalink || flagEnabled(detail.flag, 4)) {
                                        //not on mobile data, or mobile download allowed: queue it
                                        synchronized (pendingMap) {
                                            synchronized (downloadMap) {
                                                if (!downloadMap.containsKey(detail.gameId))
                                                    pendingMap.put(detail.gameId, detail);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Starts at most one queued download; the others start one by one as each
                        // worker finishes.
                        downloadPending();
                    }
                    bm.remove(this);
                }
            }.start();
        }
    }

    /**
     * True when any bit of value is set in flag: flag 6 with value 4 gives true, flag 3 gives
     * false.
     */
    private boolean flagEnabled(int flag, int value) {
        return ((flag & value) != 0);
    }

    /**
     * True only for a connected mobile network; wifi, no network or an exception all give false,
     * so wifi-only rules treat those cases as not on mobile data.
     */
    private boolean dataConnection() {
        boolean dataConnection = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    dataConnection = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataConnection;
    }

    /**
     * At 100 the game info records downloadFinish and drops startDownload. The broadcast is
     * limited to this package; the notification is drawn only for a visible note type while no
     * cancel is pending.
     */
    private void publishProgress(String gameId, int progress, String version, String level, String pkg, int noteType, Intent intent) {
        Log.d(TAG, "publishProgress progress:" + progress + " gameId:" + gameId + " version:" + version + " level:" + level + " pkg:" + pkg + " nt:"+noteType);
        if (progress == 100) {
            getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("startDownload").commit();
            getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("downloadFinish", true).commit();
        }
        Intent it = new Intent(PROGRESS_INTENT);
        it.setPackage(getPackageName());
        it.putExtra(GAMEID, gameId);
        it.putExtra(PROGRESS, progress);
        it.putExtra(VERSION, version);
        it.putExtra(LEVEL, level);
        it.putExtra("pkg", pkg);
        sendBroadcast(it);
        if((noteType >= 0) && (!mCancel)) {
            showViewNotification(progress, noteType,intent);
        }
    }

    /**
     * Sent after each chunk of up to 1024 bytes with the running byte total; the action is the
     * package name plus DOWNLOADED_INTENT, and no package is set on the intent. Holding
     * downloadMap's lock orders it with map changes.
     */
    private void publishDownloaded(String gameId, int downloaded) {
        synchronized (downloadMap) {
            Intent it = new Intent(getPackageName() + DOWNLOADED_INTENT);
            it.putExtra(GAMEID, gameId);
            it.putExtra(DOWNLOADED, downloaded);
            sendBroadcast(it);
        }
    }

    /**
     * Besides the broadcast, marks the error for the worker's finally block and stops the
     * simulated patching bar through stopRequested.
     */
    private void publishError(String gameId, String error) {
        synchronized (downloadMap) {
            Log.d(TAG, "publishError gameId:" + gameId + ", error=" + error);
            Intent it = new Intent(getPackageName() + ERROR_INTENT);
            it.putExtra(GAMEID, gameId);
            it.putExtra(ERROR, error);
            sendBroadcast(it);
            mDownloadErr = true;
            stopRequested = true;
        }
    }

    /**
     * Downloads url into savePath, resuming from the current file length. Returns normally on
     * completion, on an already complete file or on cancel, and throws on HTTP or I/O failure so
     * the caller's retry loop can try again.
     */
    private void downloadFile(String url, String savePath, String gameId, String version, String level, boolean autoDl, String gameLib, String md5, int notifyType, Intent intent) throws IOException {
        mDownloadErr = false;
        int bytesRead = 0, beforePercent = 0, downloaded = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        File fullPath = new File(savePath);
        URL downloadUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) downloadUrl.openConnection();
        // 60-second connect and read timeouts; identity encoding keeps Content-Length equal to the
        // bytes written to disk.
        con.setConnectTimeout(60000);
        con.setReadTimeout(60000);
        con.setRequestProperty("Accept-Encoding", "identity");

        if (fullPath.exists()) {
            downloaded = (int) fullPath.length();
            // Resume request from the existing length; 300000 bytes on disk asks for
            // "bytes=300000-".
            con.setRequestProperty("Range", "bytes=" + downloaded + "-");
            int retCode = con.getResponseCode();
            // Any reply other than 206 means no resume; a second request without Range shows
            // whether the file is already complete, in which case 95 is published and no byte is
            // read.
            if (retCode != HttpURLConnection.HTTP_PARTIAL) {
                con.disconnect();
                con = (HttpURLConnection) downloadUrl.openConnection();
                con.setConnectTimeout(60000);
                con.setReadTimeout(60000);
                con.setRequestProperty("Accept-Encoding", "identity");

                if (downloaded == con.getContentLength()) {
                    publishProgress(gameId, 95, version, level, gameLib, notifyType, intent);
                    con.disconnect();
                    return;
                }
                // The partial file is kept on 502, 503 and 504 so a later attempt can still
                // resume, and discarded for any other code; either way an error is published and
                // the exception feeds the retry loop.
                if (retCode != HttpURLConnection.HTTP_GATEWAY_TIMEOUT && retCode != HttpURLConnection.HTTP_UNAVAILABLE && retCode != HttpURLConnection.HTTP_BAD_GATEWAY)
                    fullPath.delete();
                int resId = getResources().getIdentifier("lebian_Download_Error", "string", getPackageName());
                publishError(gameId, getResources().getString(resId));
                throw new RuntimeException("Download failed, retCode=" + retCode + ", " + downloaded + ", total=" + con.getContentLength());
            }
        } else {
            fullPath.getParentFile().mkdirs();
        }

        // On a resume the reported length covers only the remaining part, so bytes already on disk
        // are added: 300000 on disk plus 700000 remaining gives total 1000000.
        int total = con.getContentLength() + downloaded;
        BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
        RandomAccessFile raf = new RandomAccessFile(fullPath, "rw");
        try {
            raf.seek(downloaded);
            // Only a download starting at byte 0 sets startDownload and sends statistics action 1.
            if(downloaded == 0) {
                getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("startDownload", true).commit();
                notifyDlResult(gameId, 1, 0, md5, autoDl);
            }
            while ((bytesRead = bis.read(buffer)) != -1) {
                downloaded += bytesRead;
                raf.write(buffer, 0, bytesRead);
                // The chunk just read is written before the break, so the file length remains a
                // valid resume point.
                if (mCancel) {
                    Log.d(TAG, "downloadFile canceled gameId " + gameId);
                    break;
                }
                // downloading covers the first 90% of the reported progress
                int percent = (int) (((float) downloaded) / total * 100 * 0.9f);
                // percent is downloaded / total × 90, so 500000 of 1000000 gives 45; only a
                // changed value leads to statistics and a progress broadcast.
                if (percent != beforePercent) {
                    // At most one milestone per change, highest first: a jump from 35 to 62
                    // reports 60 and never 40. Crossings of 20, 40, 60 and 80 go out as action 3.
                    if (beforePercent < 80 && percent >= 80)
                        notifyDlResult(gameId, 3, 80, md5, autoDl);
                    else if (beforePercent < 60 && percent >= 60)
                        notifyDlResult(gameId, 3, 60, md5, autoDl);
                    else if (beforePercent < 40 && percent >= 40)
                        notifyDlResult(gameId, 3, 40, md5, autoDl);
                    else if (beforePercent < 20 && percent >= 20)
                        notifyDlResult(gameId, 3, 20, md5, autoDl);
                    beforePercent = percent;
                    publishProgress(gameId, percent, version, level, gameLib, notifyType, intent);
                }
                publishDownloaded(gameId, downloaded);
            }
        } finally {
            // Runs on every exit, including cancel and exceptions, closing the connection and both
            // streams.
            con.disconnect();
            bis.close();
            raf.close();
        }
    }

    private void copyConfigFile(String src, String dst) throws IOException {
        Log.d(TAG, "src=" + src + ", dest=" + dst);
        File sF = new File(src);
        File dF = new File(dst);
        File dDir = dF.getParentFile();
        if (!dDir.exists()) {
            dDir.mkdirs();
        }
        DownloadComponentService.copyFile(sF, dF);
        File f = new File(src);
        f.delete();
    }

    private static void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(destFile);
            byte[] buf = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    /**
     * Overload for reports without extra arguments.
     */
    private void notifyDlResult(String gameId, int action, int result, String md5, boolean autoDl) {
        notifyDlResult(gameId, action, result, md5, autoDl, null);
    }
    /**
     * Sends one statistics request synchronously on the calling thread, so milestone reports pause
     * the read loop while they run. The action goes in the query string; chid, md5 and uid, when
     * known, go into JSON that is Base64- and URL-encoded into the data parameter of a bodiless
     * POST. A spare domain from GameUtil replaces the default host. Exceptions are logged and
     * dropped, so a failed report does not stop the download.
     */
    private void notifyDlResult(String gameId, int action, int result, String md5, boolean autoDl, Map<String, String> args) {
        VersionManager vm = VersionManager.getInstance();
        try{
            String httpUrl;
            String spare = GameUtil.getSpareDomain(mContext);
            if(spare != null && spare.length()>0)
                httpUrl = "http://"+spare+"/sdkstatistics.php";
            else
                httpUrl = "http://stats.example:8095/sdkstatistics.php";
            StringBuilder getURL = new StringBuilder(httpUrl);
            getURL.append("?action="+action);
            JSONObject json = new JSONObject();
            json.put("chid",GameUtil.getIntance().getApkMainCh());
            json.put("md5",md5);
            String id = vm.getUserId();
            if( id != null)
                json.put("uid", id);
            // Action 2 is the completion report, with result as gver and pkg and cpmeta from args;
            // action 3 carries the progress milestone.
            if (action == 2) {
                json.put("auto",autoDl);
                json.put("gver",result);
                if(args != null) {
                    json.put("pkg", args.get("pkg"));
                    json.put("cpmeta", args.get("cpmeta"));
                }
            }
            if (action == 3) {
                json.put("progress",result);
            }
            String data = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
            getURL.append("&data=" + URLEncoder.encode(data, "UTF-8"));
            HttpPost getMethod = new HttpPost(getURL.toString());
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(getMethod);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseBody = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "notifyDlResult result:" + responseBody +", response = "+ response);
            } else {
                Log.d(TAG, "notifyDlResult error getStatusCode:" + response.getStatusLine().getStatusCode());
            }
            // A new client is made per report, and its connection manager is shut down once the
            // response is read.
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            Log.d(TAG, "notifyDlResult HttpPost Exception:");
            e.printStackTrace();
        }
    }

    /**
     * Copies the config at srcFile to dstFile with savePath cut at its last dot and moved under
     * 3rd/ready/ when the game runs and a newer version is pending. srcFile is deleted only when
     * dstFile exists afterwards; an exception is logged and leaves srcFile in place.
     */
    void updateCfgFile(String srcFile, String dstFile) {
        try {
            VersionManager vm = VersionManager.getInstance();
            File f = new File(dstFile);
            if (!f.exists()) {
                f.getParentFile().mkdirs();
            }else{
                // An existing destination is deleted first so generateCfgFile writes it anew.
                f.delete();
            }
            GameDetail gDetail = vm.parseLocalConfig(srcFile);
            String sp = gDetail.savePath;
            // "/sdcard/.p/game_res/3rd/jar/abc.jar.tmp" becomes ".../jar/abc.jar", the name the
            // jar was renamed to.
            gDetail.savePath = sp.substring(0, sp.lastIndexOf('.'));
            if(vm.gameRunning(gDetail.gameId)&&vm.hasNewVersion())
                gDetail.savePath = gDetail.savePath.replace("/3rd/","/3rd/ready/");
            Log.d(TAG, "updateCfgFile dstFile = " + dstFile+",savePath = " + gDetail.savePath);
            vm.generateCfgFile(dstFile, gDetail, false);
            if (f.exists()) {
                new File(srcFile).delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "writeToFile Exception");
            e.printStackTrace();
        }
    }

    /**
     * Entries on mobile data without bit 4, entries whose directory lacks room for their size and
     * entries already in downloadMap are dropped; the first remaining entry in HashMap iteration
     * order is started through startService. With none left, alarm 5 is cancelled.
     */
    private void downloadPending() {
        Log.d(TAG, "pendingMap.size=" + pendingMap.size());
        synchronized (pendingMap) {
            VersionManager vm = VersionManager.getInstance();
            boolean datalink = dataConnection();
            GameDetail detail = null;
            for (Iterator<Map.Entry<String, GameDetail>> it = pendingMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, GameDetail> p = it.next();
                GameDetail curDetail = p.getValue();
                if (datalink && !flagEnabled(curDetail.flag, 4))
                    it.remove();
                else {
                    File parent = new File(curDetail.savePath).getParentFile();
                    parent.mkdirs();    //in case not exists
                    // Free space is measured on the target directory's filesystem and compared
                    // with the detail's size.
                    if (GameUtil.getFreeSpace(parent) < curDetail.size) {
                        Log.d(TAG, "left=" + GameUtil.getFreeSpace(parent) + ", value.size=" + curDetail.size);
                        it.remove();
                    } else {
                        synchronized (downloadMap) {
                            if (downloadMap.containsKey(curDetail.gameId))
                                it.remove();
                            else if (detail == null)
                                detail = curDetail;
                        }
                    }
                }
            }
            if (detail != null) {
                // Same config path rule as in onHandleIntent; the config is generated before the
                // intent goes out, so the worker finds it.
                String configName = detail.savePath.substring(0, detail.savePath.indexOf("jar/")) + "downloading/" + detail.gameLib + ".cfg";
                if(!new File(configName).exists())
                {
                    vm.generateCfgFile(configName, detail);
                }
                Intent intent = downloadIntent(this, detail);
                Log.d(TAG, "start an autodownload " + detail.gameId+", dmd5="+detail.dmd5);
                startService(intent);
                // Only the started entry leaves the queue; the others wait for the next call.
                pendingMap.remove(detail.gameId);
            } else {
                cancelAlarm(5);
            }
        }
    }

    /** the start of a download of this component */
    public static Intent downloadIntent(Context context, GameDetail detail) {
        // The extras are those onHandleIntent reads for a download, so a queued detail takes the
        // same path as a direct request; notify title and message are added only when set.
        Intent intent = new Intent(ACTION_DLOADCOMP);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GAMEID, detail.gameId);
        intent.putExtra(VERSION, detail.version);
        intent.putExtra(LEVEL, detail.level);
        intent.putExtra(FORCEUPDATE, detail.forceUpdate);
        intent.putExtra(GAMENAME, detail.gameName);
        intent.putExtra(GAMELIB, detail.gameLib);
        intent.putExtra(URL, detail.url);
        intent.putExtra(SAVEPATH, detail.savePath);

        intent.putExtra(PATCH, detail.patch);
        intent.putExtra(OMD5, detail.omd5);
        intent.putExtra(NMD5, detail.nmd5);
        intent.putExtra(DMD5, detail.dmd5);
        intent.putExtra(AUTODL, detail.autodl);
        intent.putExtra(FLAG, detail.flag);
        if(detail.notifyTitle != null)
            intent.putExtra(NOTIFYTITLE,detail.notifyTitle);
        if(detail.notifyMsg != null)
            intent.putExtra(NOTIFYMSG,detail.notifyMsg);
        return intent;
    }

    /**
     * Any earlier lock is released before a new partial wake lock is taken, so the static field
     * holds at most one.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wake_lock != null) {
            wake_lock.release();
            wake_lock = null;
        }
        wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadComponentService");
        wake_lock.acquire();
    }

    /**
     * Releases only a lock that is currently held.
     */
    private void releaseWakeLock() {
        if (wake_lock != null && wake_lock.isHeld()) {
            wake_lock.release();
            wake_lock = null;
        }
    }

    private String getApkName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private String getDownLoadApkPath() {
        String path = GameJNI.getExternalStorageDirectory();
        // 判断是否可用
        return GameUtil.getFreeSpace(path) >> 20 > 20 ? new StringBuffer(path).append(File.separator).append(".").append(getPackageName()).append(File.separator).append("apk").toString()
                : new StringBuffer("/data/data/").append(getPackageName()).append(File.separator).append("apk").toString();
    }

    private void setLastTime(long lastTime) {
        getSharedPreferences(LAST_TIME_PREFERENCE, Context.MODE_PRIVATE).edit().putLong(LAST_TIME_KEY, lastTime).commit();
    }

    private long getLastTime() {
        return getSharedPreferences(LAST_TIME_PREFERENCE, Context.MODE_PRIVATE).getLong(LAST_TIME_KEY, ERROR_LAST_TIME);
    }

    /**
     * Adds an <info downloadstatus="N"/> element, for example N = 2 for mobile, to
     * game_res/userinfo.cfg under getAppRootDir: before the last </userinfo> when one is found
     * past position 0, otherwise at the end; a missing file gets just the element. The text goes
     * to a .tmp file that is then renamed over the config, and all exceptions are ignored.
     */
    void saveDownloadStatus(int status) {
        String configPath = getAppRootDir();
        configPath += "game_res/userinfo.cfg";
        File configFile = new File(configPath);
        Log.d(TAG, "saveDownloadStatus status = "+status);
        try {
            String tmpPath = configPath.replace(".cfg", ".tmp");
            File tmpFile = new File(tmpPath);
            StringBuilder sbuilder = new StringBuilder();
            if (tmpFile.exists()) {
                tmpFile.delete();
                tmpFile.createNewFile();
            } else {
                tmpFile.createNewFile();
            }
            if (configFile.exists()) {
                InputStream input = null;
                try {
                    input = new FileInputStream(configFile);
                    byte[] buf = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = input.read(buf)) > 0) {
                        String line = new String(buf, 0, len, "UTF-8");
                        sbuilder.append(line);
                    }
                } finally {
                    input.close();
                    input = null;
                }
                int idx = sbuilder.toString().lastIndexOf("</userinfo>");
                if (idx > 0) {
                    sbuilder.insert(idx, "<info downloadstatus=\"" + status + "\"/>\n");
                } else {
                    sbuilder.append("<info downloadstatus=\"" + status + "\"/>\n");
                }
            } else {
                sbuilder.append("<info downloadstatus=\"" + status + "\"/>\n");
            }

            OutputStream output = null;
            try {
                output = new FileOutputStream(tmpFile);
                RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
                raf.write(sbuilder.toString().getBytes());
                raf.close();
            } finally {
                output.close();
                output = null;
            }
            tmpFile.renameTo(configFile);
        } catch (Exception e) {
        }
    }

    /**
     * Removes each <info downloadstatus=...> element from userinfo.cfg together with the one
     * character after its '>', normally a newline, then writes through a .tmp file renamed over
     * the config. A missing file is left alone and exceptions are ignored.
     */
    void clearDownloadStatus() {
        String configPath = getAppRootDir();
        configPath += "game_res/userinfo.cfg";
        File configFile = new File(configPath);
        Log.d(TAG, "clearDownloadStatus");
        try {
            if (configFile.exists()) {
                String tmpPath = configPath.replace(".cfg", ".tmp");
                File tmpFile = new File(tmpPath);
                StringBuilder sbuilder = new StringBuilder();
                if (tmpFile.exists()) {
                    tmpFile.delete();
                    tmpFile.createNewFile();
                } else {
                    tmpFile.createNewFile();
                }
                InputStream input = null;
                try {
                    input = new FileInputStream(configFile);
                    byte[] buf = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = input.read(buf)) > 0) {
                        String line = new String(buf, 0, len, "UTF-8");
                        sbuilder.append(line);
                    }
                } finally {
                    input.close();
                    input = null;
                }
                String original = sbuilder.toString();
                int removed = 0;
                int index = original.indexOf("<info downloadstatus=");
                while (index >= 0) {
                    // Example: an element at 10 with '>' at 40 deletes indexes 10 to 41 and sets
                    // removed to 32; the next one, found at 100 in the original, is then deleted
                    // from 68.
                    int endIndex = original.indexOf(">", index + 1);
                    // indexes come from the unchanged copy, so shift them by what was already cut
                    sbuilder.delete(index - removed, endIndex + 2 - removed);
                    removed += endIndex + 2 - index;
                    index = original.indexOf("<info downloadstatus=", endIndex + 1);
                }
                OutputStream output = null;
                try {
                    output = new FileOutputStream(tmpFile);
                    RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
                    raf.write(sbuilder.toString().getBytes());
                    raf.close();
                } finally {
                    output.close();
                    output = null;
                }
                tmpFile.renameTo(configFile);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a root with a trailing slash: the external "/.<package>/" directory when mounted,
     * switching to "/data/data/<package>/" only when external has under 10 MB free and internal
     * over 20 MB; with both low it stays external. Unmounted storage gives the internal path.
     */
    String getAppRootDir() {
        String packageName = getPackageName();
        String rootDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            if (availCount * blockSize < 10 * 1024 * 1024) {
                File root = Environment.getDataDirectory();
                sf = new StatFs(root.getPath());
                blockSize = sf.getBlockSize();
                availCount = sf.getAvailableBlocks();
                if (availCount * blockSize > 20 * 1024 * 1024) {
                    rootDir = "/data/data/" + packageName + "/";
                }
            }
        } else {
            rootDir = "/data/data/" + packageName + "/";
        }
        return rootDir;
    }

    /**
     * The alarm id is also the PendingIntent request code, so alarms 5 and 6 are independent;
     * FLAG_CANCEL_CURRENT plus cancel replaces an earlier alarm of the same id. The first wakeup
     * comes one interval from now and then repeats at that interval.
     */
    private void startAlarm(int id) {
        Log.d(TAG, "startAlarm " + id);
        long interval = getInterval(id);
        Intent i = new Intent(ACTION_DLOADCOMP);
        i.setPackage(getPackageName());
        i.putExtra(ALARMCHECK, true);
        i.putExtra(ALARMID, id);
        PendingIntent pi = PendingIntent.getService(mContext, id, i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
    }

    /**
     * Alarm 5 repeats every 20000 ms (20 s), alarm 6 every 8 hours, any other id every 600000 ms
     * (10 min).
     */
    private long getInterval(int id) {
        long interval = 600000;
        if (id == 5) {
            interval = 20000;
        } else if (id == 6) {
            interval = DateUtils.HOUR_IN_MILLIS * 8;
        }
        return interval;
    }

    /**
     * PendingIntent matching ignores extras, so this intent without ALARMID still finds the alarm
     * registered under the same request code.
     */
    private void cancelAlarm(int id) {
        Log.d(TAG, "cancelAlarm " + id);
        Intent i = new Intent(ACTION_DLOADCOMP);
        i.setPackage(getPackageName());
        i.putExtra(ALARMCHECK, true);
        PendingIntent pi = PendingIntent.getService(mContext, id, i, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Draws or updates the progress notification, id 99. The custom layout is inflated once per
     * instance; its stop button always cancels with NOTE_DOWNLOAD_STOP, and the toggle button is
     * rebuilt on each call: when paused it resumes with NOTE_DOWNLOAD_ONGOING, otherwise it
     * cancels with NOTE_DOWNLOAD_PAUSE. Both replay the original download extras.
     */
    private void showViewNotification(int progress, int noteType, Intent intent) {
        int resId;
        String packageName = mContext.getPackageName();
        if (remoteViews == null) {
            resId = mContext.getResources().getIdentifier("lebian_dl_notification", "layout", packageName);
            // Without the layout, mid-transfer updates are dropped; 0, 100 and negative values
            // still build the plain notification.
            if (resId == 0 && progress > 0 && progress < 100) return;
            if (resId > 0) {
                remoteViews = new RemoteViews(packageName, resId);
                Intent subIntent = new Intent(intent);
                subIntent.putExtra(CANCEL_DOWNLOADING, true);
                subIntent.putExtra(NOTIFICATION_DOWNLOAD, NOTE_DOWNLOAD_STOP);
                // Request code 2 keeps the stop PendingIntent apart from the toggle's code 1;
                // FLAG_UPDATE_CURRENT refreshes the extras each time.
                PendingIntent contentIntent = PendingIntent.getService(mContext, 2, subIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                resId = mContext.getResources().getIdentifier("lebian_note_down_stop", "id", packageName);
                if (resId > 0) {
                    remoteViews.setOnClickPendingIntent(resId, contentIntent);
                }
            }
        }

        Intent subIntent = new Intent(intent);
        subIntent.putExtra(CANCEL_DOWNLOADING, noteType != NOTE_DOWNLOAD_PAUSE);
        subIntent.putExtra(NOTIFICATION_DOWNLOAD, ((noteType == NOTE_DOWNLOAD_PAUSE) ? NOTE_DOWNLOAD_ONGOING : NOTE_DOWNLOAD_PAUSE));
        // The current percent rides along so a resume redraws from it; a negative value keeps
        // whatever the copied intent already carried.
        if (progress >= 0) {
            subIntent.putExtra(DOWNLOAD_PROGRESS, progress);
        }
        PendingIntent contentIntent = PendingIntent.getService(mContext, 1, subIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        resId = mContext.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
        if (resId > 0 && remoteViews != null) {
            remoteViews.setOnClickPendingIntent(resId, contentIntent);
        }

        ApplicationInfo info = null;
        PackageManager manager = null;
        try{
            manager = mContext.getPackageManager();
            info = manager.getApplicationInfo(packageName, 0);
        }catch(PackageManager.NameNotFoundException e){}

        String appName = (String)manager.getApplicationLabel(info);
        int iconId = 0;
        try {
            iconId = info.icon;
        }catch(Exception e){
        }

        String notifyTitle = (intent != null) ? intent.getStringExtra(NOTIFYTITLE) : null;
        String notifyMsg = (intent != null) ? intent.getStringExtra(NOTIFYMSG) : null;
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompatExt.Builder builder = new NotificationCompatExt.Builder(mContext);
        String finishedText = (notifyMsg != null && notifyMsg.length() > 0) ? notifyMsg : mContext.getString(mContext.getResources().getIdentifier("lebian_dl_status_downloaded", "string", packageName));
        String tx = (notifyTitle != null && notifyTitle.length()>0) ? notifyTitle : appName;

        builder.setContentText(finishedText)
                .setContentTitle(tx)
                .setSmallIcon(iconId)
                .setAutoCancel(true);
        // Built once and reused for updates; at 100 it is rebuilt, so the completion state does
        // not carry over the earlier ongoing flag.
        if (mNotify == null || progress == 100) {
            mNotify = builder.build();
        }
        // At 100 the custom view is left as it is.
        if (remoteViews != null && progress != 100) {

            resId = mContext.getResources().getIdentifier("lebian_note_image", "id", packageName);
            if (resId > 0) {
                remoteViews.setImageViewResource(resId, iconId);
            }
            resId = mContext.getResources().getIdentifier("lebian_note_download_pb", "id", packageName);
            // Pause and negative progress leave the bar and the percentage text at their last
            // values.
            if (resId > 0 && noteType != NOTE_DOWNLOAD_PAUSE && progress >= 0) {
                remoteViews.setProgressBar(resId, 100, progress, false);
            }

            resId = mContext.getResources().getIdentifier("lebian_note_down_tv", "id", packageName);
            if (resId > 0 && noteType != NOTE_DOWNLOAD_PAUSE && progress >= 0) {
                remoteViews.setTextViewText(resId, progress + "%");
            }

            resId = mContext.getResources().getIdentifier("lebian_note_down_stop", "id", packageName);
            if (resId > 0) {
                int icon = mContext.getResources().getIdentifier("lebian_download_cancel", "drawable", packageName);
                remoteViews.setImageViewResource(resId, icon);
            }
            // The toggle shows the resume icon while paused and the pause icon otherwise.
            int icon = mContext.getResources().getIdentifier((noteType == NOTE_DOWNLOAD_PAUSE) ? "lebian_download_resume" :
                    "lebian_download_pause", "drawable", packageName);
            resId = mContext.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
            if (resId > 0 && icon > 0) {
                remoteViews.setImageViewResource(resId, icon);
            }

            boolean patch = intent.getBooleanExtra(PATCH, false);
            // During patching the native call gives no progress, so a separate thread advances the
            // bar on a timer.
            if (progress == 99 && patch) {
                Log.d(TAG, "mOrigApk:" + mOrigApk + " mPatchPath:" + mPatchPath);
                // The step delay grows by 200 ms per 50 MB of base plus patch: 120 MB and 30 MB
                // give (150 / 50 + 1) × 200 = 800 ms, so 100 steps take about 80 s.
                int oSize = 0, pSize = 0;
                if (mOrigApk != null) {
                    oSize = (int) new File(mOrigApk).length() / (1024 * 1024);
                }
                if (mPatchPath != null) {
                    pSize = (int) new File(mPatchPath).length() / (1024 * 1024);
                }
                // step delay of the simulated patching progress, grows with the file sizes in MB
                final int speed = (((oSize + pSize) / 50) + 1) * 200;
                Log.d(TAG, "speed:" + speed);

                // Cleared so a later call at 99 for another download is paced by its own files.
                mOrigApk = null;
                mPatchPath = null;
                // Stop and toggle buttons are hidden while patching, and the text shows the
                // lebian_dl_status_extract string in place of a percentage.
                resId = mContext.getResources().getIdentifier("lebian_note_down_stop", "id", packageName);
                remoteViews.setInt(resId, "setVisibility", View.INVISIBLE);
                resId = mContext.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
                remoteViews.setInt(resId, "setVisibility", View.INVISIBLE);
                resId = getResources().getIdentifier("lebian_dl_status_extract", "string", packageName);
                String strStatus = getResources().getString(resId);
                resId = mContext.getResources().getIdentifier("lebian_note_down_tv", "id", packageName);
                if (resId > 0 && noteType != NOTE_DOWNLOAD_PAUSE) {
                    remoteViews.setTextViewText(resId, strStatus);
                }

                resId = mContext.getResources().getIdentifier("lebian_note_download_pb", "id", packageName);
                if (resId > 0 && noteType != NOTE_DOWNLOAD_PAUSE) {
                    remoteViews.setProgressBar(resId, 100, 0, false);
                }

                // The thread resets stopRequested on start and loops until publishError or
                // progress 100 sets it; after 100 steps it keeps sleeping without posting.
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stopRequested = false;
                        iCount = 0;
                        while (!stopRequested) {
                            try {
                                iCount++;
                                Thread.sleep(speed);
                                if (iCount > 100) {
                                    continue;
                                }

                                final int resId = mContext.getResources().getIdentifier("lebian_note_download_pb", "id", packageName);
                                if (resId > 0) {
                                    remoteViews.setProgressBar(resId, 100, iCount, false);
                                    mNotify.contentView = remoteViews;
                                    notificationManager.notify(DOWNLOAD_PROGRESS_NOTE_ID, mNotify);
                                    // Completion may arrive between this notify and the check;
                                    // mProgress 100 makes the thread cancel its own late update.
                                    if (mProgress == 100) {
                                        mProgress = 0;
                                        notificationManager.cancel(DOWNLOAD_PROGRESS_NOTE_ID);
                                    }
                                }
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                });
                mThread.start();
            }
            // The content view is attached for each non-final update.
            mNotify.contentView = remoteViews;
        }
        // Completion stops and interrupts the simulated thread, marks the stored notification
        // auto-cancel and removes the progress notice; the completion notice is posted by the
        // worker. Defaults are adjusted here only when bit 0x4000 is clear.
        if (progress == 100) {
            mProgress = 100;
            stopRequested = true;
            Thread thread  = mThread;
            mThread = null;
            if(thread != null)
                thread.interrupt();
            mNotify.flags |= Notification.FLAG_AUTO_CANCEL;
            int flag = (intent != null) ? intent.getIntExtra(FLAG, 0) : 0;
            if((flag & 0x4000) != 0x4000) {
                if (GameUtil.isForwardground(mContext)) {
                    mNotify.defaults = 0;
                }else{
                    mNotify.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                }
            }
            notificationManager.cancel(DOWNLOAD_PROGRESS_NOTE_ID);
        } else {
            // Ongoing updates cannot be swiped away and make no sound.
            mNotify.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotify.defaults = 0;
            notificationManager.notify(DOWNLOAD_PROGRESS_NOTE_ID, mNotify);
        }
    }

    /**
     * Runs every 5 minutes while the game runs, counting checks with the app not on top and
     * resetting whenever it is on top. At 3 it clears runningGameId, quits the game and stops the
     * watch. Example: not on top when posted (1) and at the next two callbacks (2, 3), the game
     * quits about 10 minutes after completion.
     */
    private final Runnable mUpdateCallBack = new Runnable() {
        public void run()
        {
            bgCheck++;
            mHandler.removeCallbacks(mUpdateCallBack);
            Log.d(TAG, "mUpdateCallBack enter, bgCheck=" + bgCheck);
            if (bgCheck >= 3 && !VersionManager.getInstance().isTopActivity(getPackageName())) {
                Log.d(TAG, "mUpdateCallBack is not topActivity");
                getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("runningGameId").commit();
                bgCheck = 0;
                quitGame();
                VersionManager.getInstance().convey();
                bm.removeMsg(DownloadComponentService.this, MSG_CHECK_FOREGROUND);
            } else {
                if (VersionManager.getInstance().isTopActivity(getPackageName())) {
                    bgCheck = 0;
                }
                mHandler.postDelayed(mUpdateCallBack, bgCheckInterval);
            }
        }
    };

    /**
     * handleMessage does nothing; the handler only schedules mUpdateCallBack through postDelayed
     * and removeCallbacks on the looper of the thread that built this instance.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg)
        {
        }
    };

    /**
     * Kills the game processes through GameUtil, clears runningGameId, sets selfKill and
     * relaunches the app's launch activity with quit=true, clearing the existing task and any
     * activities above it.
     */
    public void quitGame(){
        Log.d(TAG, "quit enter");
        GameUtil.getIntance().killGameProcesses(mContext);
        getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("runningGameId").commit();
        getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("selfKill",true).commit();
        Intent i = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("quit", true);
        mContext.startActivity(i);
    }

    /**
     * Runs off the calling thread: GameUtil.killThirdProcesses, then NextChapter in a new task
     * with gameRunning=true, and 800 ms later a broadcast whose action is the package name plus
     * ".action.NextChapter.Download", carrying the detail and dlType "update".
     */
    private void switchToUpdate(final GameDetail remote) {
        new Thread() {
            @Override
            public void run() {
                GameUtil.getIntance().killThirdProcesses();
                Intent i = new Intent(mContext,NextChapter.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("gameRunning", true);
                startActivity(i);
                try {
                    Thread.sleep(800);
                }catch(Exception e){

                }
                String action = getPackageName()+".action.NextChapter.Download";
                Intent bri = new Intent(action);
                bri.putExtra("detail", remote);
                bri.putExtra("dlType", "update");
                sendBroadcast(bri);
            }
        }.start();
    }

    static {
        // Loaded once when the class initializes, before upgradeByPatch can be called.
        System.loadLibrary("applypatch");
    }

    /**
     * Applies the patch at patchPath to origApk and writes newFile; the caller treats false as
     * failure and also checks newFile against nmd5.
     */
    public native boolean upgradeByPatch(String origApk, String omd5, String newFile, String nmd5, String patchPath, int flag);

}
