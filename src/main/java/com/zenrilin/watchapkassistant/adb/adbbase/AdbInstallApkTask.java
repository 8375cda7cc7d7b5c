/*
 * Performs the same install as a single blocking sequence. Each FutureTaskManager.doCommand call
 * returns a result before the next line runs, so this needs its own thread, which AdbTask.start
 * provides. Progress text is sent to onStateChange before each step. The first step that is not
 * "Y" reports an error and returns.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public class AdbInstallApkTask extends AdbTask {
    String url;
    String name;

    public AdbInstallApkTask(AdbCmdManager adbCmdManager, AdbCmdCallback callBack, String url, String name) {
        super(adbCmdManager, callBack);
        this.url = url;
        this.name = name;
    }

    @Override
    protected void docommand() {
        System.out.println("AdbInstallApk.docommand.start");
        if (callBack != null) callBack.onStateChange("正在检查临时文件夹是否存在");

        FutureTaskResult result = FutureTaskManager.doCommand(adbCmdManager, "1", "ls /data/local/tmp/", new AdbCmdItemGetDir());
        // Only a listing that is not "Y" triggers mkdir; a failed mkdir aborts with the device
        // output appended.
        if (!"Y".equals(result.getResultState())) {
            if (callBack != null) callBack.onStateChange("开始创建临时文件夹");
            FutureTaskResult r = FutureTaskManager.doCommand(adbCmdManager, "2", "mkdir /data/local/tmp/", new AdbCmdItemMakeDir());
            if (!"Y".equals(r.getResultState())) {
                error("文件夹创建失败：" + r.getContent());
                return;
            }
        }
        // This check runs after the directory step, so an invalid name still runs ls, and possibly
        // mkdir, first.
        if (!isPlainFileName(name)) {
            error("文件名无效：" + name);
            return;
        }
        // --connect-timeout 10 limits curl's connection attempt to ten seconds, which bounds the
        // blocking wait when the url cannot be reached.
        String cmd = "curl -o /data/local/tmp/" + shellQuote(name) + " --url " + shellQuote(url) + " --connect-timeout 10";
        if (callBack != null) callBack.onStateChange("正在下载文件");
        result = FutureTaskManager.doCommand(adbCmdManager, "3", cmd, new AdbCmdItemDownload());
        if (!"Y".equals(result.getResultState())) {
            error("文件下载失败，请关闭手机的蓝牙连接后重试");
            return;
        }
        cmd = "pm install /data/local/tmp/" + shellQuote(name);
        if (callBack != null) callBack.onStateChange("正在安装APK");
        result = FutureTaskManager.doCommand(adbCmdManager, "4", cmd, new AdbCmdItemInstall());
        if ("Y".equals(result.getResultState())) {
            success("安装完成");
        } else {
            error("安装失败：" + result.getContent());
        }
        System.out.println("AdbInstallApk.docommand.end");
    }

    private static boolean isPlainFileName(String fileName) {
        return fileName != null && !fileName.isEmpty() && !fileName.contains("/")
                && !".".equals(fileName) && !"..".equals(fileName);
    }

    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
