/*
 * Marks a download failed when the output reports a timed-out or refused connection, and otherwise
 * succeeded; it yields no data.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public class AdbCmdItemDownload extends AdbCmdItem {
    @Override
    public String getResultState(String id, String command, String content) {
        if(content != null && content.contains("Connection timed out")) return "N";
        if(content != null && content.contains("Connection refused")) return "N";
        return "Y";
    }

    @Override
    public Object getResultData(String id, String command, String content) {
        //返回值
        return null;
    }
}
