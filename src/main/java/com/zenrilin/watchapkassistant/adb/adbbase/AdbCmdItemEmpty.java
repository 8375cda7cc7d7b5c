/*
 * Accepts any output except null as success and yields no data.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public class AdbCmdItemEmpty extends AdbCmdItem {
    @Override
    public String getResultState(String id, String command, String content) {
        // Only null gives N; an empty string counts as success.
        if(content == null && !"".equals(content)) return "N";
        return "Y";
    }

    @Override
    public Object getResultData(String id, String command, String content) {
        //返回值
        return null;
    }
}
