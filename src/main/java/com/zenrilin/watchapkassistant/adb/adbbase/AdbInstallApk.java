/*
 * Installs an APK on the connected device by chaining shell commands through the command manager.
 * It lists /data/local/tmp/ and creates the directory if the listing is not "Y". It then downloads
 * the file there with curl and runs pm install on it. Each step starts only inside the completion
 * callback of the step before it, so the order holds without blocking. Any non-"Y" result ends the
 * chain through error().
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public class AdbInstallApk extends AdbTask {
    String url;
    String name;

    public AdbInstallApk(AdbCmdManager adbCmdManager, AdbCmdCallback callBack, String url, String name) {
        super(adbCmdManager, callBack);
        this.url = url;
        this.name = name;
    }


    @Override
    protected void docommand() {
        System.out.println("AdbInstallApk.docommand");
        // The AdbCmdItemGetDir passed last decides the result state; a listing that is not "Y"
        // goes on to mkdir instead of failing.
        adbCmdManager.doCommand("1", "ls /data/local/tmp/", new AdbCmdEndEvent() {
            @Override
            public void onCmdEnd(String id, String command, String content, AdbCmdItem cmdItem) {
                if ("Y".equals(cmdItem.getResultState(id, command, content))) {
                    downLoadApk();
                } else {
                    makeDir();
                }
            }
        }, new AdbCmdItemGetDir());
    }

    void makeDir() {
        adbCmdManager.doCommand("2", "mkdir /data/local/tmp/", new AdbCmdEndEvent() {
            @Override
            public void onCmdEnd(String id, String command, String content, AdbCmdItem cmdItem) {
                if ("Y".equals(cmdItem.getResultState(id, command, content))) {
                    downLoadApk();
                } else {
                    error("文件夹创建失败");
                }
            }
        }, new AdbCmdItemMakeDir());
    }

    void downLoadApk() {
        // The name is appended to the /data/local/tmp/ path, so a slash, "." or ".." would point
        // outside that directory; null and empty names are rejected too.
        if (!isPlainFileName(name)) {
            error("文件名无效：" + name);
            return;
        }
        String cmd = "curl -o /data/local/tmp/" + shellQuote(name) + " --url " + shellQuote(url);
        adbCmdManager.doCommand("5", cmd, new AdbCmdEndEvent() {
            @Override
            public void onCmdEnd(String id, String command, String content, AdbCmdItem cmdItem) {
                if ("Y".equals(cmdItem.getResultState(id, command, content))) {
                    installApk();
                } else {
                    // Reports the command string itself, not the device output held in content.
                    error(command);
                }
            }
        }, new AdbCmdItemDownload());
    }

    void installApk() {
        // No name check is needed here, because this method is only reached after downLoadApk
        // passed one.
        String cmd = "pm install /data/local/tmp/" + shellQuote(name);
        adbCmdManager.doCommand("6", cmd, new AdbCmdEndEvent() {
            @Override
            public void onCmdEnd(String id, String command, String content, AdbCmdItem cmdItem) {
                if ("Y".equals(cmdItem.getResultState(id, command, content))) {
                    success("安装完成");
                } else {
                    error(command);
                }
            }
        }, new AdbCmdItemInstall());
    }

    private static boolean isPlainFileName(String fileName) {
        return fileName != null && !fileName.isEmpty() && !fileName.contains("/")
                && !".".equals(fileName) && !"..".equals(fileName);
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it literally. For example, a'b.apk becomes 'a'\''b.apk'. A null value becomes 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

}
