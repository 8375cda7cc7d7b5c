package com.zenrilin.watchapkassistant.adb.adbbase;

/**
 * One finished command as FutureTaskManager hands it back: its id and text, the cleaned output, the
 * "Y"/"N" state and the data its AdbCmdItem made of that output.
 */
public class FutureTaskResult {
    private String id;
    private String command;
    private String content;
    private String resultState;
    private Object resultData;

    public void setId(String id) {
        this.id = id;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getResultState() {
        return resultState;
    }

    public void setResultState(String resultState) {
        this.resultState = resultState;
    }

    public Object getResultData() {
        return resultData;
    }

    public void setResultData(Object resultData) {
        this.resultData = resultData;
    }
}
