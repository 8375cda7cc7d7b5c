/*
 * Marks directory creation failed only when the output mentions a missing path; any other text,
 * including null, counts as success.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public class AdbCmdItemMakeDir extends AdbCmdItem {
    @Override
    public String getResultState(String id, String command, String content) {
        if(content != null && content.contains("No such file or directory")) return "N";
        return "Y";
    }

    @Override
    public Object getResultData(String id, String command, String content) {
        //返回值
        return null;
    }
}
