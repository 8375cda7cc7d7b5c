/*
 * Turns the manager's callback into a blocking call. The caller's thread waits until the command
 * ends, whether it is sent now or after queued ones. It then gets the command's id, text, cleaned
 * output, state and parsed data together.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FutureTaskManager {

    static ExecutorService executorService = Executors.newCachedThreadPool();

    public static FutureTaskResult doCommand(AdbCmdManager adbCmdManager, String id, String command, AdbCmdItem cmdItem) {
        // A fresh lock per call pairs this caller with its own end event only.
        final Object lock = new Object();
        final FutureTaskResult futureTaskResult = new FutureTaskResult();
        Log.e("FutureTaskManager", "doCommand: "+command );
        boolean doCmdResult = adbCmdManager.doCommand(id, command, new AdbCmdEndEvent() {
            @Override
            public void onCmdEnd(String id, String command, String content, AdbCmdItem cmdItem) {
                synchronized (lock){
                    futureTaskResult.setId(id);
                    futureTaskResult.setCommand(command);
                    futureTaskResult.setContent(content);
                    // Every shown command item returns Y or N here, never null, which is what ends
                    // the wait below.
                    futureTaskResult.setResultState(cmdItem.getResultState(id, command, content));
                    futureTaskResult.setResultData(cmdItem.getResultData(id, command, content));
                    lock.notifyAll();
                }
            }
        }, cmdItem);

        // Null means the stream write failed; no end event will arrive.
        if(!doCmdResult) return null;

        synchronized (lock) {
            try {
                // The command may have ended already, before this wait. If interrupted, the
                // method returns whatever fields were set so far, possibly none.
                while (futureTaskResult.getResultState() == null) lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return futureTaskResult;
    }

}
