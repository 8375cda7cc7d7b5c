/*
 * Force-stops every third-party app on the device. It lists packages with pm list packages -3,
 * then sends am force-stop for each one. A failed stop is logged and the loop goes on, and success
 * is reported even when some stops failed or the list came back empty or null.
 */
package com.zenrilin.watchapkassistant.adb.task;

import android.util.Log;

import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemEmpty;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemGetSoft;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskResult;

import java.util.List;

//清理
public class AdbCleanTask extends AdbTask
{
    public AdbCleanTask(final AdbCmdManager adbCmdManager, AdbCmdCallback callBack)
    {
        super(adbCmdManager, callBack);
    }

    protected void docommand()
    {
        System.out.println("AdbCleanTask.docommand.start");
        FutureTaskResult taskResult = FutureTaskManager.doCommand(adbCmdManager,"1", "pm list packages -3", new AdbCmdItemGetSoft());
        List<String> packages = (List<String>)taskResult.getResultData();

        if ((packages != null) && (!packages.isEmpty()))
        {
            for (String packageName : packages)
            {
                Log.e("AdbCleanTask", "清理进程:" + packageName);

                FutureTaskResult taskResult2 = FutureTaskManager.doCommand(adbCmdManager,"2", "am force-stop "+shellQuote(packageName), new AdbCmdItemEmpty());
                if(!"Y".equals(taskResult2.getResultState()))
                {
                    Log.e("AdbCleanTask", "清理异常:" + taskResult2.getContent());
                }
            }
        }
        success("清理完成");
    }

    /**
     * Wraps s in single quotes and turns each embedded quote into '\'' so the shell reads it
     * literally, e.g. it's becomes 'it'\''s'; null becomes 'null'.
     */
    private static String shellQuote(String s)
    {
        return "'"+String.valueOf(s).replace("'","'\\''")+"'";
    }
}
