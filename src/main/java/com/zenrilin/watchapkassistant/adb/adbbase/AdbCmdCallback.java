/*
 * Callback with success, error and state-change hooks taking untyped payloads.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public interface AdbCmdCallback {
    void success(Object data);
    void error(Object data);
    void onStateChange(Object data);
}
