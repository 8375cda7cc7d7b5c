/*
 * Connection outcomes AdbManager reports, called from its background threads.
 */
package com.zenrilin.watchapkassistant.adb.adbmanager;

public interface AdbManagerIf
{
    public void onConnectSuccess();   //连接成功
    public void onConnectError();     //连接失败
    public void onConnectClose();   //连接中断

}
