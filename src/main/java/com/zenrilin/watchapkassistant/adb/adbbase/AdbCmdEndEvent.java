/*
 * Receives a finished command's id, text, cleaned output and interpreter.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public interface AdbCmdEndEvent {
    void onCmdEnd(String id, String command, String content, AdbCmdItem cmdItem);
}
