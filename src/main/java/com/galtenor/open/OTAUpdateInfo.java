package com.galtenor.open;

/**
 * One update of the shell itself (an APK or a shell package) offered by chksdkupdate.php.
 */
public class OTAUpdateInfo {
    public String type;
    public boolean force;
    public String url;
    public String version;
    public String size;
    public String md5;

    public OTAUpdateInfo(String type, boolean force, String url, String version, String size, String md5) {
        this.type = type;
        this.force = force;
        this.url = url;
        this.version = version;
        this.size = size;
        this.md5 = md5;
    }
}
