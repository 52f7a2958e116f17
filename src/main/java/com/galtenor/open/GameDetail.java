/*
 * Describes one game component with plain public fields. It is serializable so that HostService
 * and NextChapter can pass it as an intent extra.
 */
package com.galtenor.open;

import java.io.Serializable;

/**
 * One game component: what its .cfg file holds (see VersionManager.generateCfgFile and
 * parseLocalConfig) and what the update server lists for it.
 */
public class GameDetail implements Serializable {
    /**
     * A fixed version id lets a detail serialized into an intent be read back by the same class.
     */
    private static final long serialVersionUID = 1L;

    public String gameId;
    public String gameLib;
    public String gameName;
    public String url;
    public String savePath;
    public String cfgPath;
    public long size;
    public String version;
    public String level;
    public String metaVersion;
    public String forceUpdate;
    public boolean patch;
    public String omd5;
    public String nmd5;
    public String dmd5;
    public boolean autodl;
    public int flag;
    public String notifyTitle;
    public String notifyMsg;
    /** VersionManager.DS_IDLE, DS_DONE or DS_ONGOING */
    public int downloadStatus = VersionManager.DS_IDLE;

    /**
     * Each argument goes to the field of the same name, in order, and nothing is checked.
     */
    public GameDetail(String gameId, String gameLib, String gameName, String url, String savePath, String cfgPath,
                      long size, String version, String level, String metaVersion, String forceUpdate, boolean patch,
                      String omd5, String nmd5, String dmd5, boolean autodl, int flag, String notifyTitle, String notifyMsg) {
        this.gameId = gameId;
        this.gameLib = gameLib;
        this.gameName = gameName;
        this.url = url;
        this.savePath = savePath;
        this.cfgPath = cfgPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.forceUpdate = forceUpdate;
        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.autodl = autodl;
        this.flag = flag;
        this.notifyTitle = notifyTitle;
        this.notifyMsg = notifyMsg;
    }

    /**
     * The argument order differs from the full constructor: version, level and metaVersion come
     * before gameName, then gameLib, then flag. url, the paths, forceUpdate, the checksums and the
     * notification texts stay null, size is 0, and patch and autodl are false.
     */
    public GameDetail(String gameId, String version, String level, String metaVersion, String gameName, String gameLib, int flag) {
        this(gameId, gameLib, gameName, null, null, null, 0, version, level, metaVersion, null, false,
                null, null, null, false, flag, null, null);
    }
}
