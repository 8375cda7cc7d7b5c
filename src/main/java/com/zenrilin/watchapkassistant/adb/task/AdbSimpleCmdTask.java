/*
 * Runs one shell command given by the caller and reports its output.
 */
package com.zenrilin.watchapkassistant.adb.task;

import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdSimple;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskResult;

public class AdbSimpleCmdTask  extends AdbTask
{


    private String cmd;

    public AdbSimpleCmdTask(final AdbCmdManager adbCmdManager, AdbCmdCallback callBack, String cmd)
    {
        super(adbCmdManager, callBack);
        this.cmd=cmd;
    }
    protected void docommand()
    {
        // The command is sent unquoted and the result state is not checked, so whatever the shell
        // printed goes to success.
        FutureTaskResult taskResult=FutureTaskManager.doCommand(adbCmdManager,"1",cmd, new AdbCmdSimple());
        success(taskResult.getContent());
    }


}
