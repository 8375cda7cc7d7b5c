/*
 * Downloads an APK on the device with curl and installs it, as a chain of asynchronous commands.
 * Each step is issued with AdbCmdManager.doCommand, and the next one starts inside the previous
 * step's onCmdEnd callback: list /data/local/tmp/, create it if the listing fails, curl the url
 * into it under name, then pm install. docommand returns right after the first command is sent, so
 * success or error is reported later from a callback.
 */
package com.zenrilin.watchapkassistant.adb.task;

import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdEndEvent;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItem;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemDownload;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemGetDir;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemInstall;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemMakeDir;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;

public class AdbInstallApk extends AdbTask
{
    String name,url;
    public AdbInstallApk(final AdbCmdManager adbCmdManager, AdbCmdCallback callBack,String url,String name)
    {
        super(adbCmdManager, callBack);
        this.url=url;
        this.name=name;
    }

    protected void docommand()
    {
        System.out.println("AdbInstallApk.docommand");
        // A result state of "Y" is taken as the folder existing; any other state leads to mkdir.
        adbCmdManager.doCommand("1", "ls /data/local/tmp/", new AdbCmdEndEvent() {

            @Override
            public void onCmdEnd(String id,String command,String content,AdbCmdItem cmdItem)
            {
                String result=cmdItem.getResultState(id, command, content);

                if("Y".equals(result))
                {
                    downLoadApk();
                }else {
                    makeDir();
                }


            }
        },new AdbCmdItemGetDir());
    }

    void makeDir()
    {
        adbCmdManager.doCommand("2", "mkdir /data/local/tmp/", new AdbCmdEndEvent() {

            @Override
            public void onCmdEnd(String id,String command,String content,AdbCmdItem cmdItem)
            {
                String result=cmdItem.getResultState(id, command, content);

                if("Y".equals(result))
                {
                    downLoadApk();
                }else {
                    // Stops the chain here: no download is tried when the folder cannot be made.
                    error("文件夹创建失败");
                }
            }
        },new AdbCmdItemMakeDir());
    }

    void downLoadApk()
    {
        // Both the target path and the url are quoted, e.g. name app.apk gives curl -o
        // '/data/local/tmp/app.apk' followed by the quoted url.
        String cmd="curl -o "+shellQuote("/data/local/tmp/"+name)+" "+shellQuote(url);
        adbCmdManager.doCommand("5",cmd, new AdbCmdEndEvent() {

            @Override
            public void onCmdEnd(String id,String command,String content,AdbCmdItem cmdItem)
            {
                String result=cmdItem.getResultState(id, command, content);
                if("Y".equals(result))
                {
                    installApk();
                }else {
                    // On failure the error message is the full command string that was run.
                    error(command);
                }
            }
        },new AdbCmdItemDownload());
    }

    void installApk()
    {
        // Installs from the same path curl wrote to.
        String cmd="pm install "+shellQuote("/data/local/tmp/"+name);
        adbCmdManager.doCommand("6",cmd, new AdbCmdEndEvent() {

            @Override
            public void onCmdEnd(String id,String command,String content,AdbCmdItem cmdItem)
            {
                String result=cmdItem.getResultState(id, command, content);
                if("Y".equals(result))
                {
                    success("安装完成");
                }else {
                    error(command);
                }
            }
        },new AdbCmdItemInstall());
    }

    private static String shellQuote(String s)
    {
        return "'"+String.valueOf(s).replace("'","'\\''")+"'";
    }

}
