/*
 * Runs shell commands one at a time over one ADB stream and decides when each ends by watching for
 * the shell prompt. doCommand sends a command, or queues it while another one runs. onReceiveMsg
 * collects output until it ends with the prompt; onEnd then cleans the text, calls the end event
 * and starts the next queued command. The first non-empty output seen while no prompt is known is
 * stored as that prompt. In test mode nothing is written: after a one-second pause, the test
 * source's text goes through onReceiveMsg instead.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

import com.tananaev.adblib.AdbStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdbCmdManager {

    AdbStream stream;
    boolean runing = false;
    /**
     * Holds output of the running command only; it is replaced, not cleared, for each new command.
     */
    StringBuffer sb = new StringBuffer();
    AdbCmdEndEvent endEvent;
    AdbCmdItem cmdItem;
    String currentId = "";
    String currentCmd = "";
    String endSign;
    boolean testFlag = false;
    GetAdbResultTest testResultIf;

    /**
     * Waiting commands, taken from index 0 so they run in arrival order.
     */
    List<CmdTaskItem> itemQueue = new ArrayList<>();

    public AdbCmdManager(AdbStream stream) {
        this.stream = stream;
    }

    public void setTestFlag(boolean t, GetAdbResultTest testResultIf) {
        this.testFlag = t;
        this.testResultIf = testResultIf;
    }

    public synchronized boolean doCommand(String id, String command, AdbCmdEndEvent endEvent, AdbCmdItem cmdItem) {
        try {
            if(runing) {
                // Reports true although nothing is sent until earlier commands end.
                itemQueue.add(new CmdTaskItem(id, command, endEvent, cmdItem));
                return true;
            } else {
                // Set before the write, since the reply can come before the write returns.
                runing = true;
                sb = new StringBuffer();
                currentId = id;
                currentCmd = command;
                this.endEvent = endEvent;
                this.cmdItem = cmdItem;
                // The newline submits the command. If the write throws, runing is cleared and
                // false is returned.
                if(!testFlag) stream.write(" " + command + "\n");
                else {
                    // The pause runs off the caller's thread. The fake output ends the command
                    // only if the prompt is already known; otherwise it becomes the prompt.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            onTestEnd();
                        }
                    }).start();
                }
                return true;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            runing = false;
            return false;
        }
    }

    private void onTestEnd() {
        String content = testResultIf.getResult(this);
        onReceiveMsg(content);
    }

    private void onEnd() {
        // Cleared before the end event, so a command issued inside that callback starts at once on
        // this thread, ahead of queued ones.
        runing = false;
        if(endEvent != null) {
            String content = dealContent(sb.toString());
            System.out.println("Msg " + currentId + " End->");
            System.out.println("Command = " + currentCmd);
            // The state is computed here only for the log lines.
            String resultState = cmdItem.getResultState(currentId, currentCmd, content);
            System.out.println("Result State = " + resultState);
            System.out.println("Content = " + content);

            endEvent.onCmdEnd(currentId, currentCmd, content, cmdItem);
        }

        if(!itemQueue.isEmpty()) {
            doQueue();
        }
    }

    private synchronized void doQueue() {
        if(!itemQueue.isEmpty()) {
            CmdTaskItem cmdTaskItem = itemQueue.get(0);
            itemQueue.remove(0);
            doCommand(cmdTaskItem.id, cmdTaskItem.command, cmdTaskItem.endEvent, cmdTaskItem.cmdItem);
        }
    }


    private class CmdTaskItem{
        public String id;
        public String command;
        public AdbCmdEndEvent endEvent;
        public AdbCmdItem cmdItem;
        public CmdTaskItem(String id, String command, AdbCmdEndEvent endEvent, AdbCmdItem cmdItem) {
            this.id = id;
            this.command = command;
            this.endEvent = endEvent;
            this.cmdItem = cmdItem;
        }
    }

    private String dealContent(String content) {
        // Each marker, the prompt and the command text are removed wherever they occur, not only
        // at the ends; for example, command 'ls' also removes 'ls' inside 'tools'.
        String newcontent = content.replace("^@", "").replace(endSign, "").replace(currentCmd, "").trim();
        newcontent = trimBothEndsChars(newcontent, "\r");
        newcontent = newcontent.trim();
        newcontent = trimBothEndsChars(newcontent, "\r");

        return newcontent.trim();
    }


    public static String trimBothEndsChars(String srcStr, String splitter){
        // The splitter is inserted into a regex unescaped, so it must have no special meaning
        // there; '\r\rab\r' with '\r' gives 'ab'.
        String regex = "^" + splitter + "*|" + splitter + "*$";
        return srcStr.replaceAll(regex,"");
    }

    // Holds the lock that doCommand takes, so no command is sent while another one ends.
    public synchronized void onReceiveMsg(String msg) {
        if(runing && endSign != null) {
            sb.append(msg);
            // The check uses the trimmed buffer, so whitespace after the prompt still counts as
            // the end.
            if (sb.toString().trim().endsWith(endSign)) {
                onEnd();
            }
        } else {
            // The first non-empty output is the shell prompt, used to detect the end of each command,
            // also when a command was sent before it was read
            if(endSign == null && msg != null && !"".equals(msg.trim())) {
                endSign = msg.trim();
            }
        }
    }
}
