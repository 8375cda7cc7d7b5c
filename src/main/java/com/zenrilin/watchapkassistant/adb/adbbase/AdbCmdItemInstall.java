/*
 * Treats the command as succeeded only when its output contains 'Success' anywhere; null output
 * fails and no data is returned.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public class AdbCmdItemInstall extends AdbCmdItem {
    @Override
    public String getResultState(String id, String command, String content) {
        if(content != null && content.contains("Success")) return "Y";

        return "N";
    }

    @Override
    public Object getResultData(String id, String command, String content) {
        //返回值
        return null;
    }
}
