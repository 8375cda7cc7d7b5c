/*
 * Turns package list output into a list of names by stripping every 'package:' marker from each
 * CRLF-separated line. Null output gives an empty list, and empty lines stay as empty entries.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

import java.util.ArrayList;
import java.util.List;

public class AdbCmdItemGetSoft extends AdbCmdItem {
    @Override
    public String getResultState(String id, String command, String content) {
        return "Y";
    }

    @Override
    public Object getResultData(String id, String command, String content) {
        //返回值
        List<String> packages = new ArrayList<>();
        if(content != null) {
            String[] lists = content.split("\r\n");
            for(String s : lists) {
                packages.add(s.replace("package:", ""));
            }
        }

        return packages;
    }
}
