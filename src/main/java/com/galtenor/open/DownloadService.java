/*
 * Downloads a file named by an Intent and reports on it through broadcasts. A static map keyed by
 * file name holds a slot for each request, so a request for a name already being fetched is
 * dropped. The download runs on a new thread, resuming a partial file with an HTTP Range request
 * when one exists. Progress, finish and error broadcasts go out only for type null or "apk". For
 * type "shell", the archive must match its md5; it is then unpacked under the app's .platformcache
 * folder, and the shell version and an "updating" flag are stored.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/* 
 * file download with progress
 * */
public class DownloadService extends FakeServiceHelper {
	public static final String TAG = "DownloadService";
	/**
	 * Size of the read buffer, used both for the network copy and for each zip entry in unZipFile.
	 */
	public final static int BUFFER_SIZE = 1024;
	private BusyManager busyManager;
	public final static String ACTION_DLOADSVC = "com.galtenor.open.action.apkverchk";

	// output intents
	public final static String PROGRESS_INTENT = "com.galtenor.open.download.progress";
	/**
	 * Together with PROGRESS_INTENT, these are the broadcast actions sent by publishProgress,
	 * publishResults and publishError.
	 */
	public final static String FINISH_INTENT = "com.galtenor.open.download.finished";
	public final static String ERROR_INTENT = "com.galtenor.open.download.error";

	// input parameters
	public final static String URL = "urlpath";
	/**
	 * Extra keys read by onHandleIntent; publishResults sends the file path, name, url, md5, type
	 * and version back under the same keys.
	 */
	public final static String FILENAME = "filename";
	public final static String FILEPATH = "filepath";
	public final static String MD5 = "md5";
	public final static String TYPE = "type";
	public final static String VERSION = "version";
	public final static String FORCE = "force";
	public final static String SIZE = "size";

	// output parameters
	public final static String PROGRESS = "progress";
	/**
	 * PROGRESS carries a whole percent and ERROR carries a string from the app's resources.
	 */
	public final static String ERROR = "error";
	public final static String RESULT = "result";

	/**
	 * Static, so it is shared by every instance. Each read and write locks on the map itself, and
	 * an entry lives only while its download thread runs.
	 */
	private static final Map<String, OTAUpdateInfo> downloadMap = new HashMap<String, OTAUpdateInfo>();
	
	/**
	 * Handed to GameUtil before the shell version is saved.
	 */
	private Context mContext;
	
	public DownloadService(BusyManager busyManager, Context context) {
		super(context);
		mContext = context;
		this.busyManager = busyManager;
	}

	/**
	 * Returns right after starting the thread, so the caller never waits on network or disk.
	 */
	public void onHandleIntent(Intent intent) {

		final String url = intent.getStringExtra(URL);
		final String fileName = intent.getStringExtra(FILENAME);
		final String dir = intent.getStringExtra(FILEPATH);
		final String md5 = intent.getStringExtra(MD5);
		final String savePathOrigin = dir + File.separator + fileName;
		final String type = intent.getStringExtra(TYPE);
		final String version = intent.getStringExtra(VERSION);
		final boolean force = intent.getBooleanExtra(FORCE, false);
		final String size = intent.getStringExtra(SIZE);

		Log.d(TAG, "url:" + url + " fileName:" + fileName + "  dir:" + dir);

		// The check and the put share one lock, so two callers cannot both start the same file
		// name. A duplicate returns without any broadcast.
		synchronized (downloadMap) {
			if (downloadMap.containsKey(fileName)) {
				Log.d(TAG, "already in map " + fileName);

				return;
			}
			OTAUpdateInfo otaui = new OTAUpdateInfo(type, force, url, version, size,
					md5);
			downloadMap.put(fileName, otaui);
			Log.d(TAG, "put into downloadMap " + fileName);
		}

		final Runnable r = new Runnable() {
			@Override
			public void run() {
				// The runnable registers itself while it runs, and the outer finally removes it on
				// every path, including the early returns.
				busyManager.add(this);
				// The status set here to "downloading" is set to "finished" by publishResults.
				if (type == null || type.equals("apk")) {
					SharedPreferences share = getSharedPreferences(
							"excl_lb_kxqp", Context.MODE_PRIVATE);
					share.edit().putString("apkDownloadStatusOpen", "downloading").commit();
				}
				
				byte data[] = new byte[BUFFER_SIZE];
				int downloaded = 0;
				String packageName = getPackageName();

				try {
					// create download dir if absent
					File file = new File(dir);
					// mkdirs returns false both on failure and when the folder already exists, so
					// the isDirectory check decides instead.
					file.mkdirs(); 
					if (!file.isDirectory()) {
						if(type == null || type.equals("apk")){
							int resId = getResources().getIdentifier(
									"lebian_ds_error_create_dir_failed",
									"string", packageName);
							publishError(getResources().getString(resId));
						}
						return;
					} else {
						try {
							String cmd = "chmod 755 "+dir;
							Runtime run = Runtime.getRuntime();
							// If exec throws an IOException, this is treated the same as failing
							// to create the folder.
							run.exec(cmd);
						} catch (IOException e) {
							e.printStackTrace();
							if(type == null || type.equals("apk")){
								int resId = getResources().getIdentifier(
										"lebian_ds_error_create_dir_failed",
										"string", packageName);
								publishError(getResources().getString(resId));
							}
							return;
						}
					}
					
					String savePath = savePathOrigin;
					// A shell download uses a fixed temp name, so for that type fileName only keys
					// downloadMap.
					if (type != null && type.equals("shell")) {
						savePath = dir + File.separator + "shell.zip.dload";
					}
					file = new File(savePath);
					URL downloadUrl = new URL(url);
					HttpURLConnection con = (HttpURLConnection) downloadUrl
							.openConnection();
					con.setConnectTimeout(60000);
					con.setReadTimeout(60000);
					// Asking for identity encoding keeps getContentLength and the Range offsets in
					// raw bytes.
					con.setRequestProperty("Accept-Encoding","identity");

					// in case file already exists, then resume download
					if (file.exists()) {
						// The bytes already on disk become the resume offset. For example, 4000
						// existing bytes give "bytes=4000-".
						downloaded = (int) file.length();
						con.setRequestProperty("Range", "bytes=" + downloaded + "-");
						int resCode = con.getResponseCode();
						// Without a 206, a plain request is opened and the local length is
						// compared with the full remote length.
						if (resCode != HttpURLConnection.HTTP_PARTIAL) { // not support partial content request
							con.disconnect();
							con = (HttpURLConnection) downloadUrl.openConnection();
							con.setConnectTimeout(60000);
							con.setReadTimeout(60000);
							con.setRequestProperty("Accept-Encoding","identity");
							// Equal lengths mean the file is already complete, so finish is
							// reported without reading any data.
							if (downloaded == con.getContentLength()){
								if (type == null || type.equals("apk"))
									publishResults(dir, fileName, url, md5, type, version); 
								con.disconnect();
								return;
								
							}else if (downloaded < con.getContentLength()) {
								int resId = getResources().getIdentifier(
                                        "lebian_network_error", "string", packageName);
								if (type == null || type.equals("apk"))
								{
									publishError(getResources().getString(resId));								
								}
								// the server can't resume it: the next try downloads the whole file
								file.delete();
								con.disconnect();
								return;

							} else {
								// need to restart download
								file.delete();
								// The local file is longer than the reported length, or the length
								// is unknown (-1). The download starts over from zero on the new
								// connection.
								downloaded = 0;
							}
						}
					} 

					// After a 206, the content length covers only the remaining bytes, so the
					// offset is added. For example, 4000 + 6000 gives 10000. On a fresh download,
					// downloaded is 0.
					int total = con.getContentLength() + downloaded;
					int lastProgress = 0;
					BufferedInputStream in = new BufferedInputStream(con.getInputStream());
					RandomAccessFile raf = new RandomAccessFile(file, "rw");
					try {
						// Writing starts after the bytes already kept. After a restart the file
						// was deleted, so this seeks to 0.
						raf.seek(downloaded);
						while (true) {
							int count = in.read(data);
							if (count == -1)
								break;
							downloaded += count;

							raf.write(data, 0, count);

							// For example, 7000 of 10000 gives 70. A broadcast goes out only when
							// the value changes, and 100 is never sent; completion is reported by
							// the finish broadcast.
							int percentage = (int) ((float) downloaded / total * 100.0f);
							if (percentage != lastProgress) {
								lastProgress = percentage;
								if (percentage != 100) {
								  if (type == null || type.equals("apk")) {
									  publishProgress(percentage);
								  }
								}
							}
						}
					} finally {
						// Runs even when a read fails; the exception then reaches the outer catch.
						con.disconnect();
						in.close();
						raf.close();
					}
					
					String cmd = "chmod 644 "+savePath;
					Runtime run = Runtime.getRuntime();
					run.exec(cmd);
					
					if (type!=null && type.equals("shell")) { // unzip file
						// only the archive whose md5 the update names is unpacked
						if (md5 == null || !md5.equalsIgnoreCase(GameUtil.getIntance().computeFileMd5(savePath))) {
							new File(savePath).delete();
							return;
						}
						String to = "/data/data/"+getPackageName()+"/.platformcache";
						File dirFile=new File(to);
						if(!dirFile.exists() || !dirFile.isDirectory())
						     dirFile.mkdir();
						to = to + "/tmp/shell";
						dirFile=new File(to);
						// Loose files left from an earlier update are deleted before unpacking.
						// Subfolders are kept.
						if(dirFile.exists() && dirFile.isDirectory()){
							File files[] = dirFile.listFiles();
							for (File element : files) {
								if (element.exists() && !element.isDirectory()) {
									element.delete();
								}
							}
						}else
							dirFile.mkdir();
						// A bad archive is deleted and the method returns with no broadcast; the
						// finally still frees the map entry.
						try {
							unZipFile(new File(savePath), to + "/");
						} catch (ZipException e) {
							new File(savePath).delete();
							return;
						}catch(IOException e){
							new File(savePath).delete();
							return;
						}
						
						// Every entry not ending in .dex gets chmod 755 in the temp folder.
						// Folders, .dex files and .jar files then stay there, while the rest are
						// copied one level up, replacing any file of the same name.
						dirFile=new File(to);
						if(dirFile.exists() && dirFile.isDirectory()){
							File files[] = dirFile.listFiles();
							int len = files.length;
							String dstDir = "/data/data/"+getPackageName()+"/.platformcache/";
							for (int i = 0; i < len; i++) {
								String dstPath = dstDir + files[i].getName();
								File dstFile = new File(dstPath);

								if (!files[i].getName().endsWith(".dex")) {
									cmd = "chmod 755 " + files[i].getAbsolutePath();
									run.exec(cmd);
								}
								if (files[i].isDirectory())
									continue;
								if (files[i].getName().endsWith(".dex") || files[i].getName().endsWith(".jar"))
									continue;

								if (dstFile.exists()) {
									dstFile.delete();
								}

								GameUtil.getIntance().copyFile(files[i].getAbsoluteFile(), dstFile);
								cmd = "chmod 755 " + dstPath ;
								run.exec(cmd);
							}
						}
						
						GameUtil.getIntance().setContext(mContext);
						GameUtil.getIntance().saveShellVersionToFile(version);
						new File(savePath).delete();
						// MODE_MULTI_PROCESS is used only on API 11 and above.
						SharedPreferences.Editor edit = getSharedPreferences("excl_lb_shell",Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
						edit.putBoolean("updating", true);
						edit.commit();
					}
					
					if (type == null || !type.equals("shell")) { // shell updates send no results
						publishResults(dir, fileName, url, md5, type, version);
					}
				} catch (Exception e) {
					if (type == null || type.equals("apk")) // report errors only when type is apk 
					{
						int resId = getResources().getIdentifier(
								"lebian_ds_error_dload_failed",
								"string", packageName);
						publishError(getResources().getString(resId));						
					}
				} finally {
					// Frees the file name so a later request can start it again.
					synchronized (downloadMap) {
						downloadMap.remove(fileName);
					}
					busyManager.remove(this);
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * Extracts each entry under folderPath and creates parent folders as needed. Zip and I/O
	 * errors go to the caller, and the zip file is closed in the finally block.
	 */
	private void unZipFile(File zipFile, String folderPath)throws ZipException, IOException {
		if (!folderPath.endsWith(File.separator))
			folderPath = folderPath + File.separator;
		// The trailing separator makes the prefix check end at a folder boundary, so ".../shell/"
		// does not accept ".../shellx".
		String folderCanonical = new File(folderPath).getCanonicalPath() + File.separator;
		ZipFile zfile = new ZipFile(zipFile);
		Enumeration<?> zList = zfile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[BUFFER_SIZE];
		try {
			while (zList.hasMoreElements()) {
				ze = (ZipEntry) zList.nextElement();
				// skip entries that would land outside the target folder
				if (!new File(folderPath + ze.getName()).getCanonicalPath().startsWith(folderCanonical))
					continue;
				if (ze.isDirectory()) {
					String dirstr = folderPath + ze.getName();
					File f = new File(dirstr);
					f.mkdir();
					continue;
				}
				// Entries can come without their folder entry before them, so the parents are
				// created here.
				new File(folderPath + ze.getName()).getParentFile().mkdirs();
				OutputStream os = new BufferedOutputStream(new FileOutputStream(folderPath + ze.getName()));
				InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
				try {
					int readLen = 0;
					while ((readLen = is.read(buf, 0, BUFFER_SIZE)) != -1) {
						os.write(buf, 0, readLen);
					}
					os.flush();
				} finally {
					os.close();
					is.close();
				}
			}
		} finally {
			zfile.close();
		}
	}
	
	/**
	 * Called for every type except shell, so the "finished" status is written even for types other
	 * than apk.
	 */
	private void publishResults(String dir, String fileName,String url, String md5, String type, String version) {
		SharedPreferences sp = getSharedPreferences("excl_lb_kxqp", Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("apkDownloadStatusOpen", "finished");
		editor.commit();
		
		Intent intent = new Intent(FINISH_INTENT);
    	intent.putExtra(FILEPATH, dir);
    	intent.putExtra(FILENAME, fileName);
    	intent.putExtra(URL, url);
    	intent.putExtra(MD5, md5);
    	intent.putExtra(TYPE, type);
    	intent.putExtra(VERSION, version);
    	sendBroadcast(intent);
    }

    /**
     * Logs the value, then broadcasts PROGRESS_INTENT with the percent.
     */
    private void publishProgress(int progress) {
    	Log.d(TAG, "publishProgress entered progress:"+progress);
        Intent intent = new Intent(PROGRESS_INTENT);
        intent.putExtra(PROGRESS, progress);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts ERROR_INTENT carrying an already-resolved message string.
     */
    private void publishError(String error) {
        Intent intent = new Intent(ERROR_INTENT);
        intent.putExtra(ERROR, error);
        sendBroadcast(intent);
    }

}
