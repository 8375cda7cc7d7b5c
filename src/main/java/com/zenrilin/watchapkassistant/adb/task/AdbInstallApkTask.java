/*
 * Pushes a local APK to the device and installs it, step by step on the task thread. It picks a
 * target folder (/data/local/tmp/, else /storage/sdcard0/, else it creates /data/local/tmp/),
 * uploads the file there through UploadFileToWf, runs pm install -r and then removes the copy.
 * Every command goes through FutureTaskManager.doCommand, whose result is checked before the next
 * step, and progress text goes to callBack.onStateChange when a callback is set.
 */
package com.zenrilin.watchapkassistant.adb.task;

import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemGetDir;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemInstall;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemMakeDir;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskResult;

//推送并安装
public class AdbInstallApkTask extends AdbTask
{
    String apkfilePath;
    String name,ipaddress;
    String downloadUrl;
    public AdbInstallApkTask(final AdbCmdManager adbCmdManager, AdbCmdCallback callBack,String ipaddress,String filePath,String name,String downloadUrl)
    {
        super(adbCmdManager, callBack);
        this.ipaddress=ipaddress;
        this.name=name;
        apkfilePath=filePath;
        this.downloadUrl=downloadUrl;
    }

    protected void docommand()
    {
        System.out.println("AdbInstallApk.docommand.start");


        String filePath="/data/local/tmp/";
        if(callBack!=null)
        {
            callBack.onStateChange("正在检查临时文件夹是否存在");
        }
        FutureTaskResult taskResult=FutureTaskManager.doCommand(adbCmdManager,"1","ls "+filePath, new AdbCmdItemGetDir());
        // When listing /data/local/tmp/ fails, /storage/sdcard0/ is tried; only if that also fails
        // is /data/local/tmp/ created, so filePath then stays at the first folder.
        if(!"Y".equals(taskResult.getResultState()))
        {
            //判断备用的发送文件夹是否存在
            String filePathTic="/storage/sdcard0/";
            FutureTaskResult taskResultTic=FutureTaskManager.doCommand(adbCmdManager,"1","ls "+filePathTic, new AdbCmdItemGetDir());
            if("Y".equals(taskResultTic.getResultState()))
            {
                filePath=filePathTic;
            }else
            {
                if(callBack!=null)
                {
                    callBack.onStateChange("开始创建临时文件夹");
                }
                FutureTaskResult taskResult2=FutureTaskManager.doCommand(adbCmdManager,"2","mkdir "+filePath, new AdbCmdItemMakeDir());
                if(!"Y".equals(taskResult2.getResultState()))
                {
                    error("文件夹创建失败："+taskResult2.getContent());
                    return;
                }
            }
        }

        // filePath ends in a slash, so name is appended directly, e.g. /data/local/tmp/ plus
        // app.apk.
        String aimPath=filePath+name;
        // Upload reports only true or false; the reason for a failure is not passed on.
        boolean filePushResult=new UploadFileToWf().upload(adbCmdManager,apkfilePath,aimPath,ipaddress,callBack,downloadUrl);
        if(!filePushResult)
        {
            error("文件推送失败，请关闭蓝牙后重试");
            return;
        }

        //推送成功
        String cmd2="pm install -r "+shellQuote(filePath+name);
        if(callBack!=null)
        {
            callBack.onStateChange("正在安装APK");
        }
        // pm install -r replaces an app that is already installed; on failure the command output
        // goes into the error.
        FutureTaskResult taskResult4=FutureTaskManager.doCommand(adbCmdManager,"4",cmd2, new AdbCmdItemInstall());
        if(!"Y".equals(taskResult4.getResultState()))
        {
            error("安装失败："+taskResult4.getContent());
            return;
        }

        //删除文件
        String cmd3="rm "+shellQuote(filePath+name);
        // The result of rm is not checked, so success follows whatever it returns.
        FutureTaskManager.doCommand(adbCmdManager,"5",cmd3, new AdbCmdItemInstall());

        success("安装完成");
        System.out.println("AdbInstallApk.docommand.end");
    }

    private static String shellQuote(String s)
    {
        return "'"+String.valueOf(s).replace("'","'\\''")+"'";
    }




}
