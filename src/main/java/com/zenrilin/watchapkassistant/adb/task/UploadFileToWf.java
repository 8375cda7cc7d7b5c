/*
 * Copies a local file to a device over ADB by having the device run curl against up to three
 * sources in turn. If downloadUrl is given, only that source is used. Otherwise it tries this
 * phone's HTTP server (when ipaddress is set), then uploads to a file server and downloads from
 * there. That last step runs only when Bluetooth is off or absent and the file is at most 50 MiB.
 * A transfer counts only when the curl command reports "Y" and a later ls of the target path also
 * reports "Y".
 */
package com.zenrilin.watchapkassistant.adb.task;

import android.bluetooth.BluetoothAdapter;

import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemDownload;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemGetDir;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskResult;
import com.zenrilin.watchapkassistant.adb.http.HttpManager;
import com.zenrilin.watchapkassistant.util.FileUploadUtil;
import com.zenrilin.watchapkassistant.util.HttpRequestUtil;

import java.io.File;

public class UploadFileToWf {

    /**
     * 将文件传到手表：
     * 有downloadUrl时手表直接从该地址下载；
     * 否则有ipaddress时手表通过http从本机下载；
     * 失败且蓝牙未开启时，上传到服务器再由手表下载
     * @param adbCmdManager
     * @param apkfilePath
     * @param aimPath
     * @param ipaddress
     * @param callBack
     * @param downloadUrl
     * @return
     */
    public boolean upload(AdbCmdManager adbCmdManager, String apkfilePath, String aimPath, String ipaddress, AdbCmdCallback callBack, String downloadUrl) {

        if (downloadUrl != null) {
            // The -o option writes to aimPath, and --connect-timeout 5 limits only connection
            // setup, not the whole transfer.
            String cmd = "curl -o "+shellQuote(aimPath)+" "+shellQuote(downloadUrl) +" --connect-timeout 5";
            if (callBack != null){
                callBack.onStateChange("正在下载文件");
            }
            FutureTaskResult taskResult3 = FutureTaskManager.doCommand(adbCmdManager, "3", cmd, new AdbCmdItemDownload());
            // This branch returns at once, so a failed download here never falls back to the other
            // sources.
            return "Y".equals(taskResult3.getResultState()) && checkFileExit(adbCmdManager, aimPath);
        }
        // Registered with the phone's server too, which serves only the files it knows by their MD5
        String md5 = HttpManager.getInstance().getFileMd5(apkfilePath);
        // 如果手表支持网络， 则先用这种方式尝试
        if (ipaddress != null) {
            String httpUrl = "http://"+ipaddress+":"+HttpManager.PORT_DEFALT+"/"+md5;
            // The ipaddress and port are built into the URL unquoted, then the whole URL is quoted
            // as one argument.
            String cmd1 = "curl -o "+shellQuote(aimPath)+" "+shellQuote(httpUrl) +" --connect-timeout 5";


            if (callBack != null){
                callBack.onStateChange("正在下载文件");
            }
            FutureTaskResult taskResult3 = FutureTaskManager.doCommand(adbCmdManager, "3", cmd1, new AdbCmdItemDownload());
            // Any failure here falls through to the fallback instead of returning false.
            if ("Y".equals(taskResult3.getResultState())) {
                boolean fileExit = checkFileExit(adbCmdManager, aimPath);
                if (fileExit) {
                    return true;
                }
            }
        }

        // 蓝牙已开启时不使用备选方案
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter, meaning no Bluetooth hardware, counts as off, so the fallback can still
        // run.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return false;
        }

        // 文件大小限制，超过50M则不去传
        if (new File(apkfilePath).length() > 50 * 1024 * 1024) {
            return false;
        }

        if (callBack != null){
            callBack.onStateChange("使用备选方案，文件上传中");
        }

        boolean uploadResult = false;
        try {
            FileUploadUtil fileUploadUtil = new FileUploadUtil();
            uploadResult = fileUploadUtil.upload(apkfilePath);
        } catch (Exception e) {
            // Upload exceptions are only printed, and uploadResult stays false.
            e.printStackTrace();
        }

        if (uploadResult) {
            // The server is expected to serve the file under the same MD5 computed earlier.
            String dowanloadUrl = HttpRequestUtil.FILE_SERVER_URL + "downloadFile/" + md5;
            String cmd = "curl -o "+shellQuote(aimPath)+" "+shellQuote(dowanloadUrl) +" --connect-timeout 5";
            if (callBack != null){
                callBack.onStateChange("使用备选方案，正在下载文件");
            }
            FutureTaskResult taskResult3 = FutureTaskManager.doCommand(adbCmdManager, "3", cmd, new AdbCmdItemDownload());
            if ("Y".equals(taskResult3.getResultState())) {
                boolean fileExit = checkFileExit(adbCmdManager, aimPath);
                if (fileExit) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * 检测文件是否存在
     * @param adbCmdManager
     * @param aimPath
     * @return
     */
    private boolean checkFileExit(AdbCmdManager adbCmdManager, String aimPath){
        // Existence rests only on the result state produced by the AdbCmdItemGetDir handler for
        // this ls.
        FutureTaskResult taskApkExitResult = FutureTaskManager.doCommand(adbCmdManager, "1", "ls "+shellQuote(aimPath), new AdbCmdItemGetDir());
        if ("Y".equals(taskApkExitResult.getResultState())){
            return true;
        }
        return false;
    }

    /**
     * 将参数用单引号包裹，作为shell的单个参数
     * @param value
     * @return
     */
    private static String shellQuote(String value) {
        // Each quote is closed, escaped and reopened, so "it's" becomes 'it'\''s'; value must be
        // non-null.
        return "'" + value.replace("'", "'\\''") + "'";
    }

}
