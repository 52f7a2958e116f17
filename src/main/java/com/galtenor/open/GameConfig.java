/*
 * Compile-time constants shared by the package: feature flags, a default game id, file suffixes,
 * server endpoints, and integer codes in separate groups. Numbers repeat between the groups, for
 * example 3 is both ACTION_DL_PROGRESS and MSG_SHOW_TIPS, so each value means something only
 * inside its own group.
 */
package com.galtenor.open;

public class GameConfig {

	public static final boolean BUILD_FOR_PINKU = false;

	public static final boolean SHOW_UPDATE_PROMPT_BOX_ANY = false;
	public static final boolean SHOW_UPDATE_PROMPT_BOX_FIRST = true;
	public static final boolean PRESTART_AFTER_QUIT = true;

	public static final boolean REMOVE_AUTO_DOWNLOAD = false;

	public static final String DEF_GAMEID = "20000";
	public static final String APK_SUFFIX = ".jar";
	public static final String CFG_SUFFIX = ".cfg";
	public static final String DOMAIN_URL = "http://update.example:8093/getdomain.php";
	public static final String OPEN_URL = "http://update.example:8095";

	public static final int ACTION_DL_START = 1;
	public static final int ACTION_DL_FINISH = 2;
	public static final int ACTION_DL_PROGRESS = 3;
	public static final int ACTION_ACTIVATED = 10;


	/**
	 * Alarm ids, kept distinct from each other.
	 */
	public static final int ALARM_ID_CHK_DLOADCOMP = 5;
	public static final int ALARM_ID_CHK_NEWVER = 6;

	
	/**
	 * Values for Message.what. GameJNI sends MSG_SHOW_TIPS, MSG_EXIT_GAME and MSG_DOWNLOAD_APK
	 * through GameUtil's singleton.
	 */
	public static final int MSG_UPDATE_PROGRESS = 11;
	public static final int MSG_SHOW_TIPS = 3;
	public static final int MSG_EXIT_GAME = 4;
	public static final int MSG_DOWNLOAD_APK = 5;

	public static final int MSG_NOT_ENOUGH_SPACE = 20;
	public static final int MSG_START_AFTER_PLATFORM_UPDATE = 21;
	
	public static final int MSG_FIRST_START_PROGRESS = 22;
	public static final int MSG_FIRST_START_PROGRESS_STOP = 23;
	public static final int MSG_SHOW_NO_NETWORK = 24;
	public static final int MSG_SHOW_ERR_CONN_SVR = 25;
	public static final int MSG_DELAY_START_SERVICE = 26;
	public static final int MSG_DELAY_FINISH = 27;
	public static final int MSG_CHK_DOMAIN = 29;
	public static final int MSG_SHOW_LOADING = 28;
}
