/*
 * Central utility singleton for a launcher that unpacks game packages embedded in its own APK,
 * reports device data and manages its own processes and components. A Context must be set through
 * setContext before most instance methods run, because they read SharedPreferences, PackageManager
 * and ActivityManager through it. ExtractThread unpacks either the third-party game jars and
 * config or an overlay asset archive on a background thread, and signals finish through
 * extractSync or overlaySync, the extracting and assetsing flags and preference keys. Channel,
 * version and build values come from a static infoMaps cache that BuildInfo fills, and progress
 * and errors reach the UI through the Handler given to setHandler.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUtil {

    public static final boolean DEBUG = false;
    private static final String TAG = "GameUtil";

    public static final String PLATFORM_DIR = "tmp";
    /**
     * Single shared instance, created lazily by getIntance on its first call and reused for the
     * rest of the process.
     */
    public static GameUtil instance = null;

    private Context mContext = null;
    /**
     * Receives progress and out-of-space messages from sendMessage; while it is null those
     * messages are dropped without error.
     */
    private Handler handler = null;

    private int screenWidth;
    private int screenHeight;
    /**
     * Fields that cache values between calls; pkid holds the last line read by getPkId and
     * thirdPkg is filled once by getThirdPkgName.
     */
    private String logid = null;
    private String pkid = null;
    private String thirdPkg = null;
    /**
     * Set by callers before an extraction starts and cleared by extract under extractSync, on both
     * success and failure, so waiters can test it after waking.
     */
    private boolean extracting = false;
    /**
     * When true, extract also asks GameSdk to build a cache for each extracted jar.
     */
    private boolean firstStart = false;
    /**
     * Cleared by upZipFile once the overlay archive is written, just before it notifies
     * overlaySync.
     */
    private boolean assetsing = false;
    private VersionManager vm = null;

    /**
     * Monitors that threads wait on for the end of the game extraction and the overlay extraction;
     * each is signalled with notifyAll inside a block that holds it.
     */
    public static final Object extractSync = new Object();
    public static final Object overlaySync = new Object();

    private GameUtil() {
        vm = VersionManager.getInstance();
    }

    public static GameUtil getIntance() {
        if (instance == null) {
            instance = new GameUtil();
        }
        return instance;
    }

    public void setFirstStart(boolean first) {
        firstStart = first;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setExtracting(boolean b) {
        extracting = b;
    }

    public boolean isExtracting() {
        return extracting;
    }

    public void setAssetsing(boolean b) {
        assetsing = b;
    }

    public boolean isAssetsing() {
        return assetsing;
    }

    public void setContext(Context c) {
        // The VersionManager needs the same Context, because extract and getRunningVersionCode use
        // it to parse local config files.
        mContext = c;
        vm.setContext(c);
    }

    public Context getContext() {
        return mContext;
    }

    public void setScreenWidth(int width) {
        screenWidth = width;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenHeight(int height) {
        screenHeight = height;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Reads the first line of the asset "lbpkid" on every call while a Context is set. If the read
     * fails, the value from the previous successful read is returned, or null if none has ever
     * succeeded.
     */
    public String getPkId() {
        if (mContext != null) {
            try {
                InputStreamReader inputReader = new InputStreamReader(mContext
                        .getResources().getAssets()
                        .open("lbpkid"));
                BufferedReader bufReader = new BufferedReader(inputReader);
                pkid = bufReader.readLine();
                bufReader.close();
            } catch (Exception e) {
                Log.d("GameUtil", "getPkId:" + e);
            }
        }
        return pkid;
    }

    /**
     * Parses the first line of /proc/meminfo, for example "MemTotal:  3882456 kB", where token [1]
     * is the size in KB. 3882456 KB is at least 1048576, so it is printed as 3882456/1024/1024 =
     * "3.70GB"; 524288 KB gives "512MB"; a failed read leaves 0 and gives "0KB".
     */
    public String getTotalMemory() {
        String memInfoPath = "/proc/meminfo";
        long initial_memory = 0;

        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            initial_memory = Long.valueOf(reader
                    .readLine().split("\\s+")[1]);
            reader.close();

        } catch (Exception e) {
        }
        // Units step at 1024 KB and 1048576 KB; the MB branch uses integer division, so 1536000 KB
        // becomes "1500MB".
        return (initial_memory < 1024)
                ? (String.valueOf(initial_memory) + "KB")
                : ((initial_memory < 1048576) ? (String
                .valueOf(initial_memory / 1024) + "MB") : String.format(Locale.ENGLISH,
                "%.2fGB", initial_memory / 1024f / 1024f));
    }

    /**
     * True only when a Context is given and there is an active network that reports itself
     * connected; any transport type counts.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    public void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Free bytes at a path. On FROYO and older it is StatFs available blocks times block size, for
     * example 1000 blocks of 4096 bytes giving 4096000. Newer releases ask File.getFreeSpace on
     * the directory, or on the parent when the path is not a directory.
     */
    public static long getFreeSpace(String file) {
        long ret = 0;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            StatFs stat = new StatFs(file);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            ret = availableBlocks * blockSize;
        } else {
            File f = new File(file);
            if (!f.isDirectory()) {
                f = f.getParentFile();
            }
            ret = f.getFreeSpace();
        }

        return ret;
    }

    /**
     * Same computation as the String overload, for a File argument.
     */
    public static long getFreeSpace(File file) {
        long ret = 0;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            StatFs stat = new StatFs(file.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            ret = availableBlocks * blockSize;
        } else {
            File f = file;
            if (!f.isDirectory()) {
                f = f.getParentFile();
            }
            ret = f.getFreeSpace();
        }

        return ret;
    }

    /**
     * Copies the first archive entry whose name contains soName to folderPath + soName, so
     * folderPath must end with a separator. The search stops at the first match; if that match is
     * a directory, nothing is written. Returns true even when nothing matched, and false only when
     * an exception occurs.
     */
    public boolean extractFrame(String apkFile, String folderPath, String soName) {
        ZipFile zfile = null;
        try {
            zfile = new ZipFile(apkFile);
            Enumeration<? extends ZipEntry> zList = zfile.entries();
            ZipEntry ze = null;
            byte[] buf = new byte[1024];

            new File(folderPath).mkdirs();

            while (zList.hasMoreElements()) {
                ze = zList.nextElement();
                int index = ze.getName().indexOf(soName, 0);
                if (index == -1) {
                    continue;
                } else {
                    if (ze.isDirectory()) {
                        break;
                    } else {
                        // Only the bare soName is kept, so any directory part of the entry name is
                        // dropped from the output path.
                        String target = folderPath + soName;
                        OutputStream os = new BufferedOutputStream(
                                new FileOutputStream(target));
                        InputStream is = new BufferedInputStream(
                                zfile.getInputStream(ze));
                        try {
                            int readLen = 0;
                            while ((readLen = is.read(buf, 0, 1024)) != -1) {
                                os.write(buf, 0, readLen);
                            }
                            os.flush();
                        } finally {
                            is.close();
                            os.close();
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (zfile != null) {
                    zfile.close();
                }
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Background worker that runs one of two extractions chosen by id; it is an inner class, so it
     * uses the outer instance's Context, flags and handler.
     */
    public class ExtractThread extends Thread {

        public ExtractThread(String id, String apkFile, String dstDir,
                             boolean isSmallPkg) {
            this.id = id;
            this.apkFile = apkFile;
            this.dstDir = dstDir;
            this.isSmallPkg = isSmallPkg;
        }

        private String id = null, apkFile = null, dstDir = null;
        private boolean isSmallPkg = false;

        /**
         * An id of "overlay" runs upZipFile; any other id runs extract. Both paths lower the
         * thread priority first so unpacking does not compete with the UI thread.
         */
        public void run() {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                File apk = new File(apkFile);
                if (id.equals("overlay")) {
                    upZipFile(apk, dstDir);
                } else {
                    extract(apk, dstDir);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Creates or truncates an empty private file named "extracted" whether the
                // extraction succeeded or threw, so the file marks only that a run finished.
                try {
                    mContext.openFileOutput("extracted", Context.MODE_PRIVATE)
                            .close();
                } catch (Exception e) {
                }
            }
        }

        /**
         * 根据apk原始压缩包中文件的路径组织结构定义真实的文件路径。 解析出文件名，如果文件路径非apk根目录，则创建相应的目录结构。
         *
         * @param baseDir     不包含文件名部分的基础目录
         * @param absFileName apk压缩包中文件的绝对路径
         */
        private File getRealFileName(String baseDir, String absFileName) {
            String[] dirs = absFileName.split("/");
            File ret = new File(baseDir);
            String substr = null;
            if (dirs.length > 1) {
                for (int i = 0; i < dirs.length - 1; i++) {
                    substr = dirs[i];
                    ret = new File(ret, substr);
                }
                if (!ret.exists()) {
                    ret.mkdirs();
                }
                substr = dirs[dirs.length - 1];
                ret = new File(ret, substr);
                return ret;
            }
            return ret;
        }

        /**
         * Builds folderPath + "overlay_res.zip" while holding overlaySync. An entry is copied only
         * when its name contains "assets", starts with no reserve prefix, and is a key of
         * mOverlayAssetsMap. A generated AndroidManifest.xml and a fixed 40-byte resources.arsc
         * are added at the end. folderPath must end with a separator, because the output paths are
         * built by plain concatenation.
         */
        public int upZipFile(File zipFile, String folderPath)
                throws ZipException, IOException {
            synchronized (overlaySync) {
                int flag = 0;
                long lastTime = 0;
                File file = new File(folderPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                ZipFile zfile = new ZipFile(zipFile);
                Enumeration<? extends ZipEntry> zList = zfile.entries();
                ZipEntry ze = null;
                byte[] buf = new byte[1024];
                int totalExtracted = 0;
                String zipDest = folderPath + "overlay_res.zip";
                File outputZip = new File(zipDest);
                ZipOutputStream zipout = new ZipOutputStream(
                        new BufferedOutputStream(new FileOutputStream(outputZip), 1024));
                while (zList.hasMoreElements()) {
                    ze = zList.nextElement();
                    String filename = ze.getName();
                    // Names without "assets" are skipped before anything else, so lastTime comes
                    // only from entries that pass this test.
                    if (!filename.contains("assets")) {
                        continue;
                    } else if (filename.startsWith(reserve[0]) || filename.startsWith(reserve[1])) {
                        lastTime = ze.getTime();
                    }
                    // After this loop flag is 1 if the name starts with any reserve prefix and 0
                    // otherwise, because a match breaks out before a later mismatch can reset it.
                    for (String str : reserve) {
                        if (filename.startsWith(str)) {
                            flag = 1;
                            break;
                        } else {
                            flag = 0;
                        }
                    }
                    // Names not excluded by prefix are copied only if they are keys of
                    // mOverlayAssetsMap; every other asset is skipped.
                    if (flag == 0) {
                        if (mOverlayAssetsMap.get(filename) == null) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                    }
                    if (flag == 1) {
                        continue;
                    }
                    if (ze.isDirectory()) {
                        continue;
                    } else {
                        zipout.putNextEntry(new ZipEntry(filename));
                        InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
                        int readLen = 0;
                        while ((readLen = is.read(buf)) != -1) {
                            zipout.write(buf, 0, readLen);
                        }
                        totalExtracted++;
                        is.close();
                        zipout.flush();
                        zipout.closeEntry();
                    }
                }
                zfile.close();
                // The manifest text records the chosen entry time, for example
                // "<lastTime>0</lastTime>" when no reserve entry was found. zipFile deletes this
                // file once it has been added.
                file = new File(folderPath, "AndroidManifest.xml");
                String manifestContent = "<?xml version=\"1.0\" encoding=\"utf-8\"?><lastTime>" + lastTime + "</lastTime>";
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(manifestContent.getBytes());
                fos.close();
                zipFile(file, zipout, "");
                // A fixed 40-byte buffer written unchanged as resources.arsc and then zipped;
                // zipFile deletes the file after adding it.
                byte[] resByte = new byte[40];
                resByte[0] = 2;
                resByte[1] = 0;
                resByte[2] = 12;
                resByte[3] = 0;
                resByte[4] = 40;
                resByte[5] = 0;
                resByte[6] = 0;
                resByte[7] = 0;
                resByte[8] = 0;
                resByte[9] = 0;
                resByte[10] = 0;
                resByte[11] = 0;
                resByte[12] = 1;
                resByte[13] = 0;
                resByte[14] = 28;
                resByte[15] = 0;
                resByte[16] = 28;
                resByte[17] = 0;
                resByte[18] = 0;
                resByte[19] = 0;
                resByte[20] = 0;
                resByte[21] = 0;
                resByte[22] = 0;
                resByte[23] = 0;
                resByte[24] = 0;
                resByte[25] = 0;
                resByte[26] = 0;
                resByte[27] = 0;
                resByte[28] = 0;
                resByte[29] = 1;
                resByte[30] = 0;
                resByte[31] = 0;
                resByte[32] = 0;
                resByte[33] = 0;
                resByte[34] = 0;
                resByte[35] = 0;
                resByte[36] = 0;
                resByte[37] = 0;
                resByte[38] = 0;
                resByte[39] = 0;
                File arscFile = new File(folderPath, "resources.arsc");
                if (!arscFile.exists()) {
                    arscFile.createNewFile();
                }
                fos = new FileOutputStream(arscFile);
                fos.write(resByte, 0, resByte.length);
                fos.close();
                zipFile(arscFile, zipout, "");
                // The archive must be closed before overlay_res is published, so readers never see
                // a partly written zip.
                zipout.close();
                assetsing = false;
                // MODE_MULTI_PROCESS is used from HONEYCOMB on so other processes of the app read
                // fresh values; older releases fall back to MODE_PRIVATE. The same pattern appears
                // throughout the class.
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                // overlay_id always receives the recorded time as a string, while overlay_res is
                // stored only when at least one asset was copied, so an empty overlay leaves any
                // earlier path in place.
                sharedPreferences.edit().putString("overlay_id", String.valueOf(lastTime)).commit();
                if (totalExtracted > 0) {
                    sharedPreferences.edit().putString("overlay_res", zipDest).commit();
                }
                overlaySync.notifyAll();
                return 0;
            }
        }

        /**
         * Unpacks every file under "extract/3rd/" into folderPath, which must end with a
         * separator. Non-config files become .jar files under a jar directory; config files are
         * written as .tmp and renamed at the end. Returns 0 on success and -1 on failure; on
         * success it also publishes the results and resets extractdone.
         */
        private int extract(File apkFile, String folderPath)
                throws ZipException, IOException {
            new File(folderPath).mkdirs();
            // Marks the run as started with extractdone = 1; only the success path overwrites it
            // with 2 near the end.
            mContext.getSharedPreferences("excl_lb_extractInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit().putInt("extractdone", 1).commit();

            ZipFile zfile = new ZipFile(apkFile);
            Enumeration<? extends ZipEntry> zList = zfile.entries();
            ZipEntry ze = null;
            byte[] buf = new byte[1024];
            String filename = null;
            String extractedJar = null;
            OutputStream os = null;

            try {

                while (zList.hasMoreElements()) {
                    ze = zList.nextElement();
                    int index = ze.getName().indexOf("extract/3rd/");
                    if (index == -1) {
                        continue;
                    }

                    // The offset 8 is the length of "extract/", so the suffix keeps "3rd/...". For
                    // "assets/extract/3rd/apk/game.apk", indexOf gives 7 and the suffix is
                    // "3rd/apk/game.apk".
                    String suffix = ze.getName().substring(index + 8);
                    long totalWrite = -1;
                    if (ze.isDirectory()) {
                        continue;
                    } else {
                        // Space check per entry: targets under /data must leave an extra 20 MB
                        // free, so a 5 MB entry needs 25 MB available there. On failure the
                        // handler gets the required size and the throw takes the failure path
                        // below.
                        long left = getFreeSpace(folderPath);
                        long filesize = ze.getSize();
                        if (folderPath.startsWith("/data")) {
                            filesize += 20 * 1024 * 1024;
                        }
                        if (filesize > left) {
                            Message msg = Message.obtain();
                            msg.what = GameConfig.MSG_NOT_ENOUGH_SPACE;
                            msg.obj = Long.valueOf(filesize);
                            getIntance().sendMessage(msg);
                            throw new RuntimeException("Space not enough to start this app");
                        }

                        String target = folderPath + suffix;
                        // Config entries keep their name plus ".tmp", and the bare name is
                        // remembered for the rename. Only the last config entry seen is renamed
                        // and recorded later.
                        if (ze.getName().indexOf("/config/") != -1) {
                            target += ".tmp";
                            filename = ze.getName().substring(ze.getName().lastIndexOf('/') + 1);
                        } else {
                            // For other entries the extension is swapped for .jar and "/apk/"
                            // becomes "/jar/", so ".../3rd/apk/game.apk" is written to
                            // ".../3rd/jar/game.jar". A target with no '.' makes substring throw.
                            target = target.substring(0, target.lastIndexOf('.')) + ".jar";

                            target = target.replace("/apk/", "/jar/");
                            // A totalWrite of 0 rather than -1 marks a jar whose progress is
                            // reported; config files stay at -1 and report nothing.
                            totalWrite = 0;
                        }
                        new File(target).getParentFile().mkdirs();
                        os = new BufferedOutputStream(
                                new FileOutputStream(target));
                        InputStream is = new BufferedInputStream(
                                zfile.getInputStream(ze));
                        int readLen = 0;
                        int progress = 0;
                        int cur = 0;
                        while ((readLen = is.read(buf, 0, 1024)) != -1) {
                            if (totalWrite != -1) {
                                totalWrite += readLen;
                                // Progress runs from 0 to 90 and a message goes out only when the
                                // whole number changes; for example, 500 of 1000 bytes gives 45. A
                                // size of -1 makes the ratio negative.
                                cur = (int) (90.0 * totalWrite / ze.getSize());
                                if (progress != cur) {
                                    progress = cur;
                                    if (!isSmallPkg) {
                                        Message msg = Message.obtain();
                                        msg.what = GameConfig.MSG_FIRST_START_PROGRESS;
                                        msg.arg1 = progress;
                                        getIntance().sendMessage(msg);
                                    }
                                }
                            }
                            os.write(buf, 0, readLen);
                        }
                        is.close();
                        os.flush();
                        os.close();
                        if (totalWrite != -1) {
                            // Only the last jar extracted is kept in extractedJar for the
                            // meta-info copy after the loop.
                            extractedJar = target;
                            if (firstStart) {
                                // The plugin name is the jar file name without its extension, so
                                // ".../jar/game.jar" gives the cache directories gameplugins/game
                                // and gameplugins/game/lib under the app's data directory.
                                String thirdPkgName = target.substring(target.lastIndexOf('/') + 1, target.lastIndexOf('.'));
                                String gamePluginDataDir = "/data/data/" + mContext.getPackageName() + "/gameplugins/" + thirdPkgName;
                                String gamePluginLibDir = gamePluginDataDir + "/lib";
                                new File(gamePluginLibDir).mkdirs();
                                GameSdk.getInstance().makeCache(target, gamePluginDataDir, gamePluginLibDir);
                            }
                            // Each finished jar sends a final 100 after the 0–90 progress range,
                            // unless this is a small package.
                            if (!isSmallPkg) {
                                Message msg = Message.obtain();
                                msg.what = GameConfig.MSG_FIRST_START_PROGRESS;
                                msg.arg1 = 100;
                                getIntance().sendMessage(msg);
                            }
                        }
                    }
                }
                // Publishing happens under extractSync so that a thread woken by notifyAll sees
                // the renamed config, the saved preferences and extracting == false together.
                synchronized (extractSync) {
                    File tmpFile = new File(folderPath + "3rd/config/" + filename + ".tmp");
                    // The rename drops ".tmp". If no config entry existed, filename is null and
                    // the paths contain "null".
                    tmpFile.renameTo(new File(folderPath + "3rd/config/" + filename));
                    SharedPreferences.Editor editor = mContext.getSharedPreferences(
                            "excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                                    ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                            .edit();
                    editor.putString("components", filename);
                    editor.putString("resExtracted", folderPath);
                    // gid is stored only when the parsed config has a game id; DEF_GAMEID is used
                    // only if putString itself throws.
                    GameDetail detail = vm.parseLocalConfig(folderPath + "3rd/config/" + filename);
                    if (detail != null && detail.gameId != null) {
                        try {
                            editor.putString("gid", detail.gameId);
                        } catch (Exception e) {
                            editor.putString("gid", GameConfig.DEF_GAMEID);
                        }
                    }
                    editor.commit();
                    // saveChId writes the channel id to preferences and external storage as part
                    // of every successful extraction.
                    saveChId();
                    extracting = false;
                    extractSync.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // the extraction failed: waiters are released, and extractdone is not set to done
                synchronized (extractSync) {
                    extracting = false;
                    extractSync.notifyAll();
                }
                return -1;
            } finally {
                // Closes the last output stream and the archive on every path; on success os has
                // already been closed once.
                if (os != null) {
                    os.close();
                }
                zfile.close();
            }
            try {
                // The meta-info copy runs only after the library loads without an Exception; its
                // failures are printed and do not change the return value.
                System.loadLibrary("applypatch");
                if (extractedJar != null) {
                    copyMetaInfo(apkFile.getPath(), extractedJar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The previous extractdone value is read before 2 is written. If that value has the 4
            // bit set, the process kills itself after recording completion.
            int res = mContext.getSharedPreferences(
                    "excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                            ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .getInt("extractdone", 0);
            mContext.getSharedPreferences(
                    "excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                            ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit().putInt("extractdone", 2).commit();
            if ((res & 4) == 4) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return 0;
        }

    }

    /**
     * Returns the lowercase hex MD5 of the file, or null for a null or empty path, a missing file
     * or any read or digest error.
     */
    public String computeFileMd5(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        byte[] buffer = new byte[1024];

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            try {
                int len;
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }

            byte[] mdbytes = digest.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps two with a
                // leading zero: byte 0x0a gives "10a" and then "0a".
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 when the archive cannot be parsed, because the null PackageInfo throws inside the
     * try.
     */
    public int getVerCodeFromApk(String filePath) {
        int vercode = 0;
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(filePath,
                    PackageManager.GET_ACTIVITIES);
            vercode = pi.versionCode;
        } catch (Exception e) {
        }
        return vercode;
    }

    /**
     * Builds a JSON object with only the device and package fields that are non-empty, then
     * Base64-encodes it and URL-encodes the result so it can go into a query string. Returns ""
     * when no Context is set or when encoding fails. gver is the version code of the running APK
     * and is "0" if that cannot be read.
     */
    public String getSDKDataParam() {
        String data = "";
        if (mContext != null) {
            String sdkver = getSDKVersion();
            String andver = getAndroidVersion();
            String model = getModel();
            String imei = getIMEI(mContext);
            String imsi = getIMSI(mContext);
            String screen = getScreenDensity(mContext);
            String nettype = getNetType(mContext);
            String totalmem = getTotalMemory();
            Log.d(TAG, "getSDKDataParam totalmem:" + totalmem);
            String pkgname = mContext.getPackageName();
            String gver = String.valueOf(getVerCodeFromApk(mContext.getApplicationContext().getPackageResourcePath()));

            JSONObject json = new JSONObject();
            try {
                if (sdkver != null && sdkver.length() > 0) {
                    json.put("sdkver", sdkver);
                }
                if (andver != null && andver.length() > 0) {
                    json.put("andver", andver);
                }
                if (model != null && model.length() > 0) {
                    json.put("model", model);
                }
                if (screen != null && screen.length() > 0) {
                    json.put("screen", screen);
                }
                if (nettype != null && nettype.length() > 0) {
                    json.put("nettype", nettype);
                }
                if (imei != null && imei.length() > 0) {
                    json.put("imei", imei);
                }
                if (imsi != null && imsi.length() > 0) {
                    json.put("imsi", imsi);
                }
                if (totalmem != null && totalmem.length() > 0) {
                    json.put("meminfo", totalmem);
                }
                if (pkgname != null && pkgname.length() > 0) {
                    json.put("pkgname", pkgname);
                }
                if (gver != null && gver.length() > 0) {
                    json.put("gver", gver);
                }
                // Base64.DEFAULT inserts line breaks, and URLEncoder turns them into %0A along
                // with '+', '/' and '='.
                data = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
                data = URLEncoder.encode(data, "UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Same encoding as getSDKDataParam, limited to the SDK level, OS release, model, IMEI and
     * IMSI.
     */
    public String getSurveyData() {
        String data = "";
        if (mContext != null) {
            String sdkver = getSDKVersion();
            String andver = getAndroidVersion();
            String model = getModel();
            String imei = getIMEI(mContext);
            String imsi = getIMSI(mContext);

            JSONObject json = new JSONObject();
            try {
                if (sdkver != null && sdkver.length() > 0) {
                    json.put("sdkver", sdkver);
                }
                if (andver != null && andver.length() > 0) {
                    json.put("andver", andver);
                }
                if (model != null && model.length() > 0) {
                    json.put("model", model);
                }
                if (imei != null && imei.length() > 0) {
                    json.put("imei", imei);
                }
                if (imsi != null && imsi.length() > 0) {
                    json.put("imsi", imsi);
                }
                data = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
                data = URLEncoder.encode(data, "UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Unpacks every entry of the archive below folderPath, adding a trailing separator if needed.
     * Each name is checked by resolveZipEntry first, so an entry that resolves outside the folder
     * stops the whole extraction with an IOException. Returns 0 when all entries are written.
     */
    public int unZipFile(File zipFile, String folderPath) throws ZipException,
            IOException {
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        ZipFile zfile = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[1024];
        while (zList.hasMoreElements()) {
            ze = zList.nextElement();
            File entryTarget = resolveZipEntry(folderPath, ze.getName());
            if (ze.isDirectory()) {
                // mkdir creates only the last level; file entries below create any missing parents
                // with mkdirs.
                entryTarget.mkdir();
            } else {
                Log.d("upZipFile", "ze.getName() = " + ze.getName());
                entryTarget.getParentFile().mkdirs();
                OutputStream os = new BufferedOutputStream(
                        new FileOutputStream(entryTarget));
                InputStream is = new BufferedInputStream(
                        zfile.getInputStream(ze));
                int readLen = 0;
                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                    os.write(buf, 0, readLen);
                }
                os.flush();
                os.close();
                is.close();
            }
        }
        zfile.close();
        return 0;
    }

    /**
     * Both paths are made canonical so ".." and symbolic links are resolved before the comparison.
     * For base /sd/out and entry "../x", the target /sd/x does not start with "/sd/out/" and is
     * rejected. The added separator keeps a sibling such as /sd/out2 from passing the prefix test.
     */
    private static File resolveZipEntry(String folderPath, String entryName) throws IOException {
        File base = new File(folderPath).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry outside target folder: " + entryName);
        }
        return target;
    }

    /**
     * Native three-argument form; extract calls the two-argument Java overload further down.
     */
    public native boolean copyMetaInfo(String srcPath, String destPath, String metaPath);

    /**
     * Sends a GET with a 60-second connect timeout and a 30-second read timeout. Returns the UTF-8
     * body only for HTTP 200, and null for any other status or any exception.
     */
    public static String getHttpResponse(URI uri) {
        String ret = null;
        try {
            HttpGet request = new HttpGet();
            request.setURI(uri);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
                    60000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
            HttpResponse httpResponse = httpClient.execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ret = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            }
        } catch (Exception exception) {
        }
        return ret;
    }
    /**
     * The values below come from the static infoMaps cache, filled by BuildInfo on first use;
     * refresh is false here, so later calls reuse the first snapshot.
     */
    public static String getVersionName(Context context) {
        String vername = "";
        getAllInfos(context, false);
        if (infoMaps != null) {
            vername = infoMaps.get("vername");
        }
        return vername;
    }

    public static String getVersionCode(Context context) {
        String vercode = "0";
        getAllInfos(context, false);
        if (infoMaps != null) {
            vercode = infoMaps.get("vercode");
        }
        return vercode;
    }

    /**
     * Prefers the version code of the game APK named by the extracted config's savePath. It falls
     * back to the build info version code when the config, the saved APK or its parse is missing.
     */
    public String getRunningVersionCode() {
        String cur_ver = null;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String resExtracted = sharedPreferences.getString("resExtracted", null);
        String filename = sharedPreferences.getString("components", "");
        if (resExtracted != null && filename != null) {
            if ((new File(resExtracted + "3rd/config/" + filename)).exists()) {
                GameDetail detail = vm.parseLocalConfig(resExtracted + "3rd/config/" + filename);
                if (detail != null && detail.savePath != null && (new File(detail.savePath)).exists()) {
                    cur_ver = String.valueOf(getVerCodeFromApk(detail.savePath));
                }
            }
        }
        if (cur_ver == null) {
            cur_ver = getVersionCode(mContext);
        }
        return cur_ver;
    }

    /**
     * Parses the "apkmainch" entry as an int; a non-numeric value throws NumberFormatException to
     * the caller.
     */
    public static int getApkMainCh(Context context) {
        String apkmainch = "0";
        getAllInfos(context, false);
        if (infoMaps != null) {
            apkmainch = infoMaps.get("apkmainch");
        }
        if (apkmainch.equals("0")) {
            apkmainch = "0";
        }
        return Integer.parseInt(apkmainch);
    }

    /**
     * Parses the "apksubch" entry as an int, with the same parsing rule as the main channel.
     */
    public static int getApkSubCh(Context context) {
        String apksubch = "0";
        getAllInfos(context, false);
        if (infoMaps != null) {
            apksubch = infoMaps.get("apksubch");
        }
        return Integer.parseInt(apksubch);
    }

    public int getApkMainCh() {
        String apkmainch = "0";
        getAllInfos(mContext, false);
        if (infoMaps != null) {
            apkmainch = infoMaps.get("apkmainch");
        }
        if (apkmainch.equals("0")) {
            apkmainch = "0";
        }
        return Integer.parseInt(apkmainch);
    }

    public int getApkSubCh() {
        String apksubch = "0";
        getAllInfos(mContext, false);
        if (infoMaps != null) {
            apksubch = infoMaps.get("apksubch");
        }
        return Integer.parseInt(apksubch);
    }

    /**
     * Checked in order: the stored "clientchid" preference, then manifest meta-data ClientChId as
     * a string, then as an int. The sentinel -123456 means the int is absent. The fallback is "0".
     */
    public String getClientChId() {
        SharedPreferences data = mContext.getSharedPreferences("excl_lb_gameInfo",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String clientchid = data.getString("clientchid", null);
        if (clientchid == null) {
            try {
                ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                clientchid = bundle.getString("ClientChId");
                if (clientchid == null) {
                    int id = bundle.getInt("ClientChId", -123456);
                    if (id != -123456) {
                        clientchid = String.valueOf(id);
                    }
                }
            } catch (Exception e) {
                Log.d("GameUtil", "getClientChId e:" + e);
            }
        }
        if (clientchid == null) {
            clientchid = "0";
        }
        return clientchid;
    }

    /**
     * Plain concatenation with no separator: main channel 12 and client id "34" give "1234".
     */
    public String getApkChInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(getApkMainCh()).append(getClientChId());
        return sb.toString();
    }

    public String getSavedChInfo() {
        SharedPreferences data = mContext.getSharedPreferences("excl_lb_chInfo", Context.MODE_PRIVATE);
        return data.getString("chinfo", null);
    }

    public void saveChInfo() {
        SharedPreferences data = mContext.getSharedPreferences("excl_lb_chInfo", Context.MODE_PRIVATE);
        data.edit().putString("chinfo", getApkChInfo()).commit();
    }

    /**
     * Lookup order is the preference, then the first line of the hidden savedch file on external
     * storage, then a fresh main+sub value, which saveChId also writes to both places. Returns
     * null only if an exception occurs before any value is found.
     */
    public String getSavedChId() {
        String savedch = null;
        try {
            SharedPreferences data = mContext.getSharedPreferences("excl_lb_extractInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            savedch = data.getString("savedch", null);
            if (savedch == null && hasExternalStorage()) {
                String packageName = mContext.getPackageName();
                File f = new File(Environment.getExternalStorageDirectory()
                        .toString()
                        + "/."
                        + packageName
                        + "/game_res/savedch");
                if (f.exists()) {
                    InputStreamReader inputReader = new InputStreamReader(
                            new FileInputStream(f));
                    BufferedReader bufReader = new BufferedReader(inputReader);
                    savedch = bufReader.readLine();
                    bufReader.close();
                }
            }
            if (savedch == null) {
                savedch = String.valueOf(getApkMainCh()) + String.valueOf(getApkSubCh());
                saveChId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return savedch;
    }

    /**
     * Main channel 3 and sub channel 7 give "37". The value goes to preferences first, and then,
     * when external storage is mounted, replaces the savedch file under the hidden package
     * directory.
     */
    public void saveChId() {
        String savedch = String.valueOf(getApkMainCh()) + String.valueOf(getApkSubCh());
        SharedPreferences data = mContext.getSharedPreferences("excl_lb_extractInfo",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        data.edit().putString("savedch", savedch).commit();

        if (hasExternalStorage()) {
            try {
                String packageName = mContext.getPackageName();
                File f = new File(Environment.getExternalStorageDirectory()
                        .toString() + "/." + packageName + "/game_res/savedch");

                f.getParentFile().mkdirs();
                if (f.exists()) {
                    f.delete();
                }
                OutputStreamWriter ow = new FileWriter(f);
                ow.write(savedch, 0, savedch.length());
                ow.flush();
                ow.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses "otaver" as an int from the cached build info.
     */
    public static int getOTAVersion(Context context) {
        String otaver = "0";
        getAllInfos(context, false);
        if (infoMaps != null) {
            otaver = infoMaps.get("otaver");
        }
        return Integer.parseInt(otaver);
    }

    public int getOTAVersion() {
        String otaver = "0";
        getAllInfos(mContext, false);
        if (infoMaps != null) {
            otaver = infoMaps.get("otaver");
        }
        return Integer.parseInt(otaver);
    }

    /**
     * Returns "1" unless the cached build info contains a "platform" key.
     */
    public String getPlatformType() {
        String platform = "1";
        getAllInfos(mContext, false);
        if (infoMaps != null && infoMaps.containsKey("platform")) {
            platform = infoMaps.get("platform");
        }
        return platform;
    }

    public String getPlatformType(Context context) {
        String platform = "1";
        getAllInfos(context, false);
        if (infoMaps != null && infoMaps.containsKey("platform")) {
            platform = infoMaps.get("platform");
        }
        return platform;
    }


    /**
     * Static cache shared by every caller in the process; filled by getAllInfos and replaced only
     * when refresh is true.
     */
    private static Map<String, String> infoMaps = null;

    /**
     * Calls BuildInfo only when the cache is empty or refresh is requested, so a failed first load
     * can be retried on the next call.
     */
    public static void getAllInfos(Context ctx, boolean refresh) {
        if (infoMaps == null || refresh) {
            infoMaps = BuildInfo.getAllInfos(ctx);
        }
    }

    /**
     * Reads the package name from the archive at resExtracted + components and caches it in
     * thirdPkg. A parse failure is printed and leaves thirdPkg null, so the next call tries again.
     */
    public String getThirdPkgName() {
        if (thirdPkg == null) {
            try {
                SharedPreferences sharedPreferences = mContext
                        .getSharedPreferences(
                                "excl_lb_extractInfo",
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                        : Context.MODE_MULTI_PROCESS);
                String file = sharedPreferences.getString("resExtracted", "")
                        + sharedPreferences.getString("components", "");
                if (file != null && file.length() > 0) {
                    thirdPkg = getPackageInfo(file).applicationInfo.packageName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return thirdPkg;
    }

    public int getUserId() {
        SharedPreferences sp = mContext.getSharedPreferences("excl_lb_uid", Context.MODE_PRIVATE);
        return sp.getInt("uid", 0);
    }

    /**
     * Uses "<external storage>/.<package>/" when storage is mounted and "/data/data/<package>/"
     * otherwise; both end with a separator.
     */
    public static String getAppRootDir(Context context) {
        String packageName = context.getPackageName();
        String appDir = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            appDir = Environment.getExternalStorageDirectory().toString() + "/."
                    + packageName + "/";
        } else {
            appDir = "/data/data/" + packageName + "/";
        }
        return appDir;
    }

    public String getSDKVersion() {
        String sdkver = "";
        try {
            sdkver = Integer.toString(Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdkver;
    }

    public String getAndroidVersion() {
        String andver = "";
        try {
            andver = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return andver;
    }

    public String getModel() {
        String model = "";
        try {
            model = Build.BRAND + " " + Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Returns "" when the lookup throws; the telephony call itself may return null, which
     * getSDKDataParam skips.
     */
    public String getIMEI(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * 获取IMSI
     */
    public String getIMSI(Context context) {
        String imsi = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imsi;
    }

    /**
     * Despite the name, returns the pixel size as "widthxheight", for example "1080x1920".
     */
    public String getScreenDensity(Context context) {
        String screen = "";
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screen = dm.widthPixels + "x" + dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screen;
    }

    /**
     * Joins the type and subtype names with no separator, for example "MOBILE" and "LTE" give
     * "MOBILELTE"; "" when there is no active network.
     */
    public String getNetType(Context context) {
        String info = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                info = activeNetInfo.getTypeName() + activeNetInfo.getSubtypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Uses only the first signing certificate and keeps at most the first 128 characters of its
     * hex form.
     */
    public String getSignature(Context context) {
        String signNumber = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];
            signNumber = sign.toCharsString();
            if (signNumber != null && signNumber.length() > 128) {
                signNumber = signNumber.substring(0, 128);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signNumber;
    }

    /**
     * Returns null when the archive cannot be parsed.
     */
    public static PackageInfo getPackageInfo(Context context, String apkFilepath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = pm.getPackageArchiveInfo(apkFilepath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkgInfo;
    }

    /**
     * sourceDir and publicSourceDir are pointed at the archive so PackageManager loads the icon
     * from the uninstalled APK's own resources.
     */
    public static Drawable getAppIcon(Context context, String apkFilepath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = getPackageInfo(context, apkFilepath);

        if (pkgInfo == null) {
            return null;
        } else {
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                appInfo.sourceDir = apkFilepath;
                appInfo.publicSourceDir = apkFilepath;
            }
            return pm.getApplicationIcon(appInfo);
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size, and a negative intrinsic width or height yields null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width < 0 || height < 0) {
                return null;
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public PackageInfo getPackageInfo(String apkFilepath) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = pm.getPackageArchiveInfo(apkFilepath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkgInfo;
    }

    /**
     * A source equal by path to the target returns at once, so a file is never truncated by
     * copying it onto itself; any other target is overwritten.
     */
    public void copyFile(File in, File out) throws Exception {
        Log.d("GameUtil", "copyFile " + in.getPath() + " to " + out.getPath());
        if (in.getPath().equals(out.getPath())) {
            return;
        }
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        InputStream is = new BufferedInputStream(new FileInputStream(in));
        byte buf[] = new byte[8192];
        int size;
        try {
            while ((size = is.read(buf)) != -1) {
                os.write(buf, 0, size);
            }
            os.flush();
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * True only for a connected mobile network; Wi-Fi and other types give false, as does any
     * exception.
     */
    public boolean dataConnection() {
        try {
            boolean res = false;
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                res = (networkInfo.isConnected())
                        && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the process whose name equals the package name, that is the default process, and
     * returns -1 when it is not running.
     */
    public int remoteRunningPid() {
        int pid = -1;
        String remoteName = mContext.getPackageName();
        ActivityManager mActivityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> mProcess = mActivityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : mProcess) {
            String pname = process.processName;
            if (pname.equals(remoteName)) {
                return process.pid;
            }
        }
        return pid;
    }

    /**
     * Returns "" when no spare domain is stored, and null only if reading the preferences throws.
     */
    public static String getSpareDomain(Context context) {
        String spareDomain = null;
        try {
            SharedPreferences p = context
                    .getSharedPreferences("excl_lb_domain",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS);
            spareDomain = p.getString("spareDomainOpen", "");
        } catch (Exception e) {
            Log.d("GameUtil", "getSpareDomain e:" + e);
        }
        return spareDomain;
    }

    /**
     * Stops services outside the excluded processes, clears runningGameId and sets selfKill, then
     * kills every process with this uid except the caller and those whose names end with the three
     * excluded suffixes.
     */
    public void killThirdProcesses() {
        try {
            stopGameServices();

            mContext.getSharedPreferences("excl_lb_gameInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS).edit()
                    .remove("runningGameId").commit();
            mContext.getSharedPreferences(
                    "excl_lb_gameInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS).edit().putBoolean("selfKill", true).commit();

            int thisUid = android.os.Process.myUid();
            int thisPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
                if (runningProcessInfo.uid == thisUid) {
                    if (runningProcessInfo.pid == thisPid) {
                        continue;
                    }
                    Log.d(TAG, "alive " + runningProcessInfo.processName + ", pid=" + runningProcessInfo.pid);
                    if (runningProcessInfo.processName.endsWith(":lebian")
                            || runningProcessInfo.processName.endsWith(":download")
                            || runningProcessInfo.processName.endsWith(":lbmain")) {
                        continue;
                    }
                    android.os.Process.killProcess(runningProcessInfo.pid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kills every other process with this uid, including the suffixed ones, without touching
     * preferences.
     */
    public void pkKillProcesses() {
        Log.e(TAG, "GameUtil pkKillProcesses");
        try {
            stopGameServices();
            int thisUid = android.os.Process.myUid();
            int thisPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
                if (runningProcessInfo.uid == thisUid) {
                    if (runningProcessInfo.pid == thisPid) {
                        continue;
                    }
                    Log.d(TAG, "alive " + runningProcessInfo.processName + ", pid=" + runningProcessInfo.pid);
                    android.os.Process.killProcess(runningProcessInfo.pid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears started and runningGameId and sets selfKill, kills every other process with this uid,
     * then kills the caller. That last step has to stay last, because nothing after it runs.
     */
    public void killAllProcesses() {
        Log.e(TAG, "GameUtil killAllProcesses");
        try {
            stopGameServices();

            mContext.getSharedPreferences("excl_lb_gameInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS).edit()
                    .remove("started").commit();
            mContext.getSharedPreferences(
                    "excl_lb_gameInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS).edit()
                    .remove("runningGameId").commit();
            mContext.getSharedPreferences(
                    "excl_lb_gameInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS).edit().putBoolean("selfKill", true).commit();

            int thisUid = android.os.Process.myUid();
            int thisPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
                if (runningProcessInfo.uid == thisUid) {
                    if (runningProcessInfo.pid == thisPid) {
                        continue;
                    }
                    Log.d(TAG, "all alive " + runningProcessInfo.processName + ", pid=" + runningProcessInfo.pid);
                    android.os.Process.killProcess(runningProcessInfo.pid);
                }
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's own pid is not skipped, so unless the caller runs in one of the excluded
     * suffixed processes it can be killed during the loop.
     */
    public void killGameProcesses(Context context) {
        Log.e(TAG, "GameUtil killGameProcesses");
        try {
            stopGameServices();

            int thisUid = android.os.Process.myUid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
                if (runningProcessInfo.uid == thisUid) {
                    Log.d(TAG, "alive " + runningProcessInfo.processName + ", pid=" + runningProcessInfo.pid);
                    if (runningProcessInfo.processName.endsWith(":lebian")
                            || runningProcessInfo.processName.endsWith(":download")
                            || runningProcessInfo.processName.endsWith(":lbmain")) {
                        continue;
                    }
                    android.os.Process.killProcess(runningProcessInfo.pid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kills every same-uid process whose name ends with the suffix; selfKill is recorded only for
     * ":lbmain".
     */
    public void killProcessBySuffix(String processSuffix) {
        Log.e(TAG, "GameUtil killProcessBySuffix " + processSuffix);
        try {
            if (processSuffix.equals(":lbmain")) {
                mContext.getSharedPreferences(
                        "excl_lb_gameInfo",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS).edit().putBoolean("selfKill", true).commit();
            }
            int thisUid = android.os.Process.myUid();
            int thisPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
                if (runningProcessInfo.uid == thisUid) {
                    if (runningProcessInfo.processName.endsWith(processSuffix)) {
                        Log.d(TAG, "alive " + runningProcessInfo.processName + ", pid=" + runningProcessInfo.pid);
                        android.os.Process.killProcess(runningProcessInfo.pid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns oldvername, using the installed versionName when none is stored, and newvername from
     * the archive at path. updated is true when the archive version equals the stored newvername;
     * for example, stored "2.1" with archive "2.1" sets it. The archive version then becomes
     * oldvername and newvername is cleared.
     */
    public Bundle getParam(String path) {
        final Bundle bundle = new Bundle();
        SharedPreferences gisp = mContext.getSharedPreferences(
                "excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        String newvername = gisp.getString("newvername", null);
        String oldvername = gisp.getString("oldvername", null);
        final PackageInfo info = getPackageInfo(path);
        if (oldvername == null) {
            try {
                PackageInfo pi = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0);
                oldvername = pi.versionName;
            } catch (Exception e) {
            }
        }
        bundle.putString("oldvername", oldvername);
        if (info != null && info.versionName != null) {
            bundle.putString("newvername", info.versionName);
            if (info.versionName.equals(newvername)) {
                bundle.putBoolean("updated", true);
            }
            gisp.edit().putString("oldvername", info.versionName).commit();
            gisp.edit().remove("newvername").commit();
        }
        return bundle;
    }

    /**
     * Reads the ShellVersion meta-data int and returns 0 when it is missing or cannot be read.
     */
    public int getShellVersion() {
        int ver = 0;
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            ver = bundle.getInt("ShellVersion");
        } catch (Exception e) {
            Log.d("GameUtil", "getShellVersion e:" + e);
        }
        return ver;
    }

    public static int getShellVersion(Context context) {
        int ver = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            ver = bundle.getInt("ShellVersion");
        } catch (Exception e) {
            Log.d("GameUtil", "getShellVersion e:" + e);
        }
        return ver;
    }

    /**
     * The stored version is refreshed from the manifest whenever it is missing or shell.jar is
     * absent from the platform cache. The refreshed value is also saved back.
     */
    public String getCurrentShellVersion() {
        SharedPreferences data = mContext.getSharedPreferences("excl_lb_shell",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        String shellVersion = data.getString("currentShellVersion", null);

        String name = mContext.getPackageName();
        String tmpPath = "/data/data/" + name + "/.platformcache/tmp/shell"
                + "/shell.jar";
        File f = new File(tmpPath);
        boolean exists = f.exists();

        if (shellVersion == null || !exists) {
            shellVersion = String.valueOf(getShellVersion());
            saveShellVersionToFile(shellVersion);
        }
        return shellVersion;
    }

    /**
     * Reads preferences through the given context but builds the shell.jar path from mContext, so
     * setContext must have been called.
     */
    public String getCurrentShellVersion(Context context) {
        SharedPreferences data = context.getSharedPreferences("excl_lb_shell",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        String shellVersion = data.getString("currentShellVersion", null);

        String name = mContext.getPackageName();
        String tmpPath = "/data/data/" + name + "/.platformcache/tmp/shell"
                + "/shell.jar";
        File f = new File(tmpPath);
        boolean exists = f.exists();

        if (shellVersion == null || !exists) {
            shellVersion = String.valueOf(getShellVersion(context));
            saveShellVersionToFile(shellVersion, context);
        }
        return shellVersion;
    }

    /**
     * Blank or null values are ignored, so a stored version is never replaced with an empty one.
     */
    public void saveShellVersionToFile(String result) {
        if (result == null || result.trim().length() <= 0) {
            return;
        }
        SharedPreferences shellPreferences = mContext.getSharedPreferences("excl_lb_shell",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        shellPreferences.edit().putString("currentShellVersion", result).commit();
    }

    public void saveShellVersionToFile(String result, Context context) {
        if (result == null || result.trim().length() <= 0) {
            return;
        }
        SharedPreferences shellPreferences = context.getSharedPreferences("excl_lb_shell",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        shellPreferences.edit().putString("currentShellVersion", result).commit();
    }

    /**
     * Returns null when the current pid is not in the running process list.
     */
    public String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                Log.d(TAG, "pid=" + pid + ", name=" + appProcess.processName);
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Off a virtual environment, false is returned for the plugin and service processes, and for
     * the main process when a new version is waiting. Inside a VM the result is always true.
     */
    public boolean execOldOnCreate(Context context, String pName) {
        boolean exec = true;
        VersionManager.getInstance().setContext(context);
        boolean hasNewVersion = VersionManager.getInstance().hasNewVersion();
        if (!GameSdk.isRunningOnVm(context)) {
            if ((hasNewVersion && pName.equals(context.getPackageName()))
                    || pName.contains(":platform.gameplugin")
                    || pName.endsWith(":lebian")
                    || pName.endsWith(":download")
                    || pName.endsWith(":lbmain")) {
                exec = false;
            }
        }
        Log.d(TAG, "exec=" + exec + ", hasNewVersion=" + hasNewVersion + ", pName=" + pName + ", onvm=" + GameSdk.isRunningOnVm(context));
        return exec;
    }

    /**
     * Resets each receiver whose class name does not start with "com.galtenor" to its manifest
     * default state, without killing the app.
     */
    public void enableReceivers(Context context) {
        String packageName = context.getPackageName();
        PackageManager pMgr = context.getPackageManager();
        if (pMgr != null) {
            PackageInfo pinfo = null;
            try {
                pinfo = pMgr.getPackageInfo(packageName,
                        PackageManager.GET_RECEIVERS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pinfo != null && pinfo.receivers != null) {
                for (ActivityInfo ainfo : pinfo.receivers) {
                    if (!ainfo.name.startsWith("com.galtenor")) {
                        ComponentName cn = new ComponentName(packageName, ainfo.name);
                        pMgr.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                    }
                }
            }
        }
    }

    /**
     * These three getters pass refresh = true, so each call reloads the shared infoMaps cache for
     * every other getter as well.
     */
    public int getCompVersion(Context context) {
        String compver = "0";
        getAllInfos(context, true);
        if (infoMaps != null) {
            compver = infoMaps.get("compver");
        }
        return Integer.parseInt(compver);
    }

    public int getCurrentCompVersion() {
        String currcompver = "0";
        getAllInfos(mContext, true);
        if (infoMaps != null) {
            currcompver = infoMaps.get("currcompver");
        }
        return Integer.parseInt(currcompver);
    }

    public String getCurrentMainVersion() {
        String currmainver = "0";
        getAllInfos(mContext, true);
        if (infoMaps != null) {
            currmainver = infoMaps.get("currmainver");
        }
        return currmainver;
    }

    private static final String MAIN_CHID = "0";

    /**
     * Asset prefixes that upZipFile never copies; reserve[0] and reserve[1] also supply the time
     * stored as overlay_id.
     */
    public static final String[] reserve = new String[]{
            "assets/background.png", "assets/main.jar",
            "assets/kxqpplatform.jar", "assets/logid", "assets/lbpkid",
            "assets/origFiles.txt", "assets/origFilesVer.txt",
            "assets/extract"
    };

    /**
     * Only the keys are looked up; the only assets copied into the overlay are those whose names
     * equal a key.
     */
    private final static Map<String, String> mOverlayAssetsMap = new HashMap<String, String>() {{
        put("assets/UCGameConfig.ini", "assets/UCGameConfig.ini");
        put("assets/37wan_config.ini", "assets/37wan_config.ini");
    }};

    /**
     * Exact META-INF names whose entries copyMetaInfo transfers.
     */
    private final static Map<String, String> mOverlayMetaInfMap = new HashMap<String, String>() {{
        //for meta-inf
        put("META-INF/BDPChannel.xml", "META-INF/BDPChannel.xml");
    }};

    /**
     * META-INF prefixes whose matching entries copyMetaInfo transfers under their own names; a
     * prefix match overrides the exact-name lookup.
     */
    private final static String[] mOverlayMetaInfFuzzyMap = new String[]{
            "META-INF/cychannel",
            "META-INF/cyversion"
    };

    /**
     * Copies the channel entries of META-INF (those named in mOverlayMetaInfMap and those starting
     * with an entry of mOverlayMetaInfFuzzyMap) from the installed APK into a game jar; the jar's
     * other entries stay as they were.
     */
    public void copyMetaInfo(String srcZip, String destZip) {
        // The rewritten jar is built in destZip + ".meta" and renamed over destZip. The finally
        // block deletes the temporary file, which is already gone after a successful rename. When
        // no matching entries exist, destZip is left untouched.
        File tmp = new File(destZip + ".meta");
        try {
            ZipFile src = new ZipFile(srcZip);
            Map<String, ZipEntry> metas = new HashMap<String, ZipEntry>();
            Enumeration<? extends ZipEntry> entries = src.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                String target = mOverlayMetaInfMap.get(ze.getName());
                for (String prefix : mOverlayMetaInfFuzzyMap) {
                    if (ze.getName().startsWith(prefix)) {
                        target = ze.getName();
                    }
                }
                if (target != null && !ze.isDirectory()) {
                    metas.put(target, ze);
                }
            }
            if (!metas.isEmpty()) {
                ZipFile dest = new ZipFile(destZip);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
                entries = dest.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry ze = entries.nextElement();
                    // Entries of the jar that share a name with a chosen meta entry are dropped,
                    // so each name appears only once in the output, with the source APK's copy.
                    if (!metas.containsKey(ze.getName())) {
                        copyZipEntry(dest, ze, ze.getName(), out);
                    }
                }
                for (Map.Entry<String, ZipEntry> meta : metas.entrySet()) {
                    copyZipEntry(src, meta.getValue(), meta.getKey(), out);
                }
                out.close();
                dest.close();
                if (!tmp.renameTo(new File(destZip))) {
                    Log.d(TAG, "copyMetaInfo rename failed " + destZip);
                }
            }
            src.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            tmp.delete();
        }
    }

    /**
     * A new entry keeps only the name and modification time, so the copy is recompressed with the
     * stream's default method.
     */
    private static void copyZipEntry(ZipFile zip, ZipEntry ze, String name, ZipOutputStream out) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ze.getTime());
        out.putNextEntry(entry);
        InputStream is = zip.getInputStream(ze);
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        is.close();
        out.closeEntry();
    }

    /**
     * Each file or directory is added at the archive root and deleted from disk after it is added.
     */
    public static void zipFiles(File[] resFileList, File zipFile)
            throws IOException {
        // create the ZIP file
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile), 1024));
        // do the zipping
        for (File resource : resFileList) {
            zipFile(resource, out, "");
        }
        out.close();
    }

    /**
     * Entry names join the parent path and file name with File.separator, and are re-decoded from
     * ISO-8859-1 bytes as GB2312 before use. Directories are walked depth first and deleted after
     * their children. Files are deleted as soon as they are written, so callers must not need the
     * sources afterwards.
     */
    private static void zipFile(File resFile, ZipOutputStream zipout,
                                String rootpath) throws FileNotFoundException, IOException {
        rootpath = rootpath
                + (rootpath.trim().length() == 0 ? "" : File.separator)
                + resFile.getName();
        rootpath = new String(rootpath.getBytes("8859_1"), "GB2312");
        if (resFile.isDirectory()) {
            File[] fileList = resFile.listFiles();
            for (File file : fileList) {
                zipFile(file, zipout, rootpath);
            }
            resFile.delete();
        } else {
            byte buffer[] = new byte[1024];
            BufferedInputStream in = new BufferedInputStream(
                    new FileInputStream(resFile), 1024);
            zipout.putNextEntry(new ZipEntry(rootpath));
            int realLength;
            // read the byte by buffer, and write it to zip
            while ((realLength = in.read(buffer)) != -1) {
                zipout.write(buffer, 0, realLength);
            }
            in.close();
            zipout.flush();
            zipout.closeEntry();
            resFile.delete();
        }
    }

    /**
     * Looks only at the first running task and reports true when its top activity belongs to this
     * package.
     */
    public static boolean isForwardground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                Log.d(TAG, "is forwardground");
                return true;
            }
        }
        Log.d(TAG, "is not forwardground");
        return false;
    }

    /**
     * Class name of the first running task's top activity, or null when the task list is empty.
     */
    public static String getTopActivity(Context context) {
        String result = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            result = topActivity.getClassName();
        }
        return result;
    }

    /**
     * The broadcast is limited to this package, with the id in the "result" extra.
     */
    public static void sendUpdateInfo(Context context, int infoId) {
        Log.d(TAG, "sendUpdateInfo infoId:" + infoId);
        Intent intent = new Intent("com.galtenor.open.action.updateInfo");
        intent.setPackage(context.getPackageName());
        intent.putExtra("result", infoId);
        context.sendBroadcast(intent);
    }

    /**
     * Sets every provider in the package to disabled or to its default state, whatever its current
     * state, and records the choice as pro_disabled.
     */
    public void handleProviders(boolean disable) {
        String packageName = mContext.getPackageName();
        PackageManager pMgr = mContext.getPackageManager();
        if (pMgr != null) {
            PackageInfo pinfo = null;
            try {
                pinfo = pMgr.getPackageInfo(packageName,
                        PackageManager.GET_PROVIDERS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pinfo != null) {
                if (pinfo.providers != null) {
                    for (ProviderInfo ainfo : pinfo.providers) {
                        Log.d(TAG, "handleProviders name=" + ainfo.name);
                        ComponentName cn = new ComponentName(packageName, ainfo.name);
                        int oldflag = pMgr.getComponentEnabledSetting(cn);
                        pMgr.setComponentEnabledSetting(cn, disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                        int newflag = pMgr.getComponentEnabledSetting(cn);
                        Log.d(TAG, "old=" + oldflag + ", set=" + (disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) + ", newflag=" + newflag
                                + ", COMPONENT_ENABLED_STATE_DISABLED=" + PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                + ", COMPONENT_ENABLED_STATE_DEFAULT=" + PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
                    }
                    mContext.getSharedPreferences(
                            "excl_lb_gameInfo",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS).edit().putBoolean("pro_disabled", disable).commit();
                }
            }
        }
    }

    /**
     * Like handleProviders, but writes only providers whose state differs from the target. Returns
     * true when at least one was changed, and still records pro_disabled.
     */
    public boolean checkProviders(boolean disable) {
        boolean setted = false;
        String packageName = mContext.getPackageName();
        PackageManager pMgr = mContext.getPackageManager();
        if (pMgr != null) {
            PackageInfo pinfo = null;
            try {
                pinfo = pMgr.getPackageInfo(packageName,
                        PackageManager.GET_PROVIDERS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pinfo != null) {
                if (pinfo.providers != null) {
                    int expected = disable
                            ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                    for (ProviderInfo ainfo : pinfo.providers) {
                        ComponentName cn = new ComponentName(packageName, ainfo.name);
                        int oldflag = pMgr.getComponentEnabledSetting(cn);
                        Log.d(TAG, "checkProviders name=" + ainfo.name + ", expected=" + expected + ", old=" + oldflag);
                        if (expected != oldflag) {
                            setted = true;
                            pMgr.setComponentEnabledSetting(cn, disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                    : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                            int newflag = pMgr.getComponentEnabledSetting(cn);
                            Log.d(TAG, "old=" + oldflag + ", set=" + (disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                    : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) + ", newflag=" + newflag
                                    + ", COMPONENT_ENABLED_STATE_DISABLED=" + PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                    + ", COMPONENT_ENABLED_STATE_DEFAULT=" + PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
                        }
                    }
                    mContext.getSharedPreferences(
                            "excl_lb_gameInfo",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS).edit().putBoolean("pro_disabled", disable).commit();
                }
            }
        }
        return setted;
    }

    /**
     * Stops every running service hosted in the given pid, looking at up to 3000 services; errors
     * are ignored.
     */
    public void stopProcServices(int pid) {
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(3000);
            for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                if (serviceInfo.pid == pid) {
                    Intent sIntent = new Intent();
                    sIntent.setComponent(serviceInfo.service);
                    mContext.stopService(sIntent);
                    Log.d(TAG, "stop service in " + pid);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops services of this uid except those in the three excluded suffix processes. The kill
     * methods call this first so services are stopped before their processes are killed.
     */
    public void stopGameServices() {
        try {
            int thisUid = android.os.Process.myUid();
            int thisPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(3000);
            for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                if (serviceInfo.uid == thisUid) {
                    if (serviceInfo.process.endsWith(":lebian")
                            || serviceInfo.process.endsWith(":download")
                            || serviceInfo.process.endsWith(":lbmain")) {
                        continue;
                    }
                    Intent sIntent = new Intent();
                    sIntent.setComponent(serviceInfo.service);
                    mContext.stopService(sIntent);
                    Log.d(TAG, "stop services in pid=" + serviceInfo.pid + ", pname=" + serviceInfo.process);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A non-null param selects the Bundle overload and a null one the VM flag overload; both paths
     * then start the activation report.
     */
    public void startApp(GameSdk gameSdk, String path, Bundle param, boolean inVm) {
        if (param != null) {
            gameSdk.startApp(path, param);
        } else {
            gameSdk.startApp(path, inVm);
        }
        notifyActivated(GameConfig.ACTION_ACTIVATED, path);
    }

    /**
     * Runs on a new thread so the HTTP request never blocks the caller. A report is sent only when
     * downloadFinish is set, and the flag is removed before the request, so each flag produces at
     * most one attempt even if the request fails.
     */
    private void notifyActivated(final int action, final String path) {
        new Thread() {
            public void run() {
                try {
                    SharedPreferences data = mContext.getSharedPreferences(
                            "excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS);
                    boolean downloadFinish = data.getBoolean("downloadFinish", false);
                    Log.d(TAG, "notifyActivated downloadFinish:" + downloadFinish);
                    if (downloadFinish) {
                        data.edit().remove("downloadFinish").commit();
                        VersionManager vm = VersionManager.getInstance();
                        String spareUrl = getSpareDomain(mContext);
                        String url = null;
                        // A stored spare domain replaces the built-in host.
                        if (spareUrl != null && spareUrl.length() > 0) {
                            url = "http://" + spareUrl + "/sdkstatistics.php";
                        } else {
                            url = "http://stats.example:8095/sdkstatistics.php";
                        }
                        StringBuilder getURL = new StringBuilder(url);
                        getURL.append("?action=" + action);
                        JSONObject json = new JSONObject();
                        // The payload holds the main channel, the MD5 of the started file (null if
                        // it is missing) and the user id when VersionManager has one, encoded the
                        // same way as getSDKDataParam.
                        json.put("chid", getIntance().getApkMainCh());
                        json.put("md5", GameUtil.this.computeFileMd5(path));
                        String uid = vm.getUserId();
                        if (uid != null) {
                            json.put("uid", uid);
                        }
                        String encodedData = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
                        getURL.append("&data=" + URLEncoder.encode(encodedData, "UTF-8"));
                        HttpPost request = new HttpPost(getURL.toString());
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpResponse response = httpClient.execute(request);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String result = EntityUtils.toString(response.getEntity());
                            Log.d(TAG, "notifyActivated result:" + result
                                    + ", response = " + response);
                        } else {
                            Log.d(TAG, "notifyActivated error getStatusCode:" + response.getStatusLine().getStatusCode());
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "notifyActivated HttpPost Exception:");
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
