/*
 * Base for command interpreters that turn cleaned command output into a state flag and data.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public abstract class AdbCmdItem {
    public abstract String getResultState(String id, String command, String content);
    public abstract Object getResultData(String id, String command, String content);
}
