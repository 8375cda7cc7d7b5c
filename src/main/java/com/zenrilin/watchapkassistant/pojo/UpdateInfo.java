package com.zenrilin.watchapkassistant.pojo;

/**
 * The web server's config/json/app_version: the newest version's code, its name and where to get it.
 */
public class UpdateInfo {
    private int code;
    private String version;
    private String downloadurl;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }
}
