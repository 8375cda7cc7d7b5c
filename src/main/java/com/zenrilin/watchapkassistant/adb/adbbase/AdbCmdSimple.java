/*
 * Accepts every result as success and passes the cleaned output through unchanged as the data.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public class AdbCmdSimple extends AdbCmdItem {
    @Override
    public String getResultState(String id, String command, String content) {
        //返回值
        return "Y";
    }

    @Override
    public Object getResultData(String id, String command, String content) {
        //返回值
        return content;
    }
}
