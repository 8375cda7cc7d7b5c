/*
 * Launches an app by finding its component name in dumpsys package output and passing it to am
 * start -n.
 */
package com.zenrilin.watchapkassistant.adb.task;

import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemGetDir;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdSimple;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskResult;

public class AdbOpenAppTask extends AdbTask
{
    private String packageName;

    public AdbOpenAppTask(final AdbCmdManager adbCmdManager, AdbCmdCallback callBack, String packageName)
    {
        super(adbCmdManager, callBack);
        this.packageName = packageName;
    }

    protected void docommand()
    {
        String lanchAtv = null;
        // grep narrows the output to lines that contain the package name.
        String cmd="dumpsys package "+shellQuote(packageName)+" | grep "+shellQuote(packageName);
        FutureTaskResult taskResult = FutureTaskManager.doCommand(adbCmdManager,"1",cmd, new AdbCmdSimple());
        String result=taskResult.getContent();
        if((result!=null)&&(!result.isEmpty()))
        {
            String[] lines=result.split("\r\n");
            // The first word on any line that contains packageName followed by a slash wins, e.g.
            // the word com.example.app/.MainActivity for package com.example.app; later lines are
            // still walked but skipped.
            for(String line:lines)
            {
                if(lanchAtv==null)
                {
                    String[] tmpWords = AdbCmdItemGetDir.getArrar(line);

                    for (String word : tmpWords)
                    {
                        if(word.contains(packageName+"/"))
                        {
                            lanchAtv=word;
                            break;
                        }
                    }
                }
            }
        }

        if(lanchAtv==null)  error("启动类获取失败");
        else
        {
            String cmdOpen="am start -n "+shellQuote(lanchAtv);
            // The result of am start is not checked; success is reported once the command has run.
            FutureTaskManager.doCommand(adbCmdManager,"2",cmdOpen, new AdbCmdSimple());
            success("启动成功");
        }
    }

    private static String shellQuote(String s)
    {
        return "'"+String.valueOf(s).replace("'","'\\''")+"'";
    }
}
