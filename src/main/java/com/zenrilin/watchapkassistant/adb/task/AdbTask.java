/*
 * Base for ADB jobs: start runs the subclass's docommand on a new thread, and the subclass reports
 * the outcome through success or error, which log it and forward it to callBack when one is set.
 */
package com.zenrilin.watchapkassistant.adb.task;

import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;

//ADB任务基类
public abstract class AdbTask
{
    //指令管理
    AdbCmdManager adbCmdManager;
    AdbCmdCallback callBack;

    public AdbTask(final AdbCmdManager adbCmdManager, AdbCmdCallback callBack)
    {
        this.adbCmdManager = adbCmdManager;
        this.callBack = callBack;
    }

    //在新线程中执行
    public void start()
    {
        Thread tmp=new Thread(new Runnable() {
            @Override
            public void run() {

                try
                {
                    docommand();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    // Any exception from docommand is reported as an error with its message, so a
                    // throwing step still reaches the callback.
                    error("执行失败："+e.getMessage());
                }
            }
        });
        tmp.start();
    }

    /**
     * Each subclass ends its paths with success or error; that is how the callback receives a
     * result.
     */
    protected abstract void docommand();



    void success(Object msg)
    {
        System.out.println("SUCCESS "+msg);
        if(callBack!=null)   callBack.success(msg);
    }
    void error(Object msg)
    {
        System.err.println("ERROR "+msg);
        if(callBack!=null)  callBack.error(msg);
    }


}
