/*
 * Uploads one local file to a given path on the device through UploadFileToWf and reports the
 * result; unlike the install task it passes no download url and runs no shell commands itself.
 */
package com.zenrilin.watchapkassistant.adb.task;

import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;

//推送文件
public class AdbUploadFileTask extends AdbTask
{
    String apkfilePath,aimPath;
    String ipaddress;
    public AdbUploadFileTask(final AdbCmdManager adbCmdManager, AdbCmdCallback callBack,String ipaddress,String filePath,String aimPath)
    {
        super(adbCmdManager, callBack);
        this.ipaddress=ipaddress;
        this.aimPath=aimPath;
        apkfilePath=filePath;
    }

    protected void docommand()
    {
        System.out.println("AdbUploadFileTask.docommand.start");

        // A null download url is passed here; false from upload becomes an error.
        boolean filePushResult=new UploadFileToWf().upload(adbCmdManager,apkfilePath,aimPath,ipaddress,callBack,null);
        if(!filePushResult)
        {
            error("文件上传失败，请关闭蓝牙后重试");
            return;
        }

        success("上传完成");
        System.out.println("AdbUploadFileTask.docommand.end");
    }




}
