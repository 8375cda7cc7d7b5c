/*
 * Base for device command tasks: start() runs the subclass's docommand() on a new thread, and
 * success() and error() log the outcome and forward it to the callback when one was given.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

public abstract class AdbTask {
    AdbCmdManager adbCmdManager;
    AdbCmdCallback callBack;

    public AdbTask(AdbCmdManager adbCmdManager, AdbCmdCallback callBack) {
        this.adbCmdManager = adbCmdManager;
        this.callBack = callBack;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception from docommand becomes an error callback, so the caller learns of
                // the failure instead of the thread ending silently.
                try {
                    docommand();
                } catch (Exception e) {
                    e.printStackTrace();
                    error("执行失败：" + e.getMessage());
                }
            }
        }).start();
    }

    protected abstract void docommand();

    void success(Object message) {
        System.out.println("SUCCESS " + message);
        if (callBack != null) callBack.success(message);
    }

    void error(Object message) {
        System.err.println("ERROR " + message);
        if (callBack != null) callBack.error(message);
    }

}
