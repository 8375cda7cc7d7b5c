/*
 * Supplies fake command output that a test-mode manager feeds back.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public interface GetAdbResultTest {
    String getResult(AdbCmdManager adbCmdManager);
}
