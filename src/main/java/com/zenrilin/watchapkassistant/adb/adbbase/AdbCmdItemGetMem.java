/*
 * Finds the line whose first field is /data/media in the command output and reports two of its
 * size fields as 'x/y'. When no such line exists, it falls back to a fixed string.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

import java.util.ArrayList;
import java.util.List;

public class AdbCmdItemGetMem extends AdbCmdItem {
    @Override
    public String getResultState(String id, String command, String content) {
        return "Y";
    }

    @Override
    public Object getResultData(String id, String command, String content) {
        //返回值
        if(content != null && !"".equals(content)) {
            String[] arrar = content.split("\r\n");
            for (String s : arrar) {
                String free = getFree(s);
                if (free != null) return free;
            }
        }

        return "未知";
    }

    private String getFree(String s) {
        String[] as = getArrar(s);
        // Needs at least six fields with the mount name first; field 3 then field 1 are used, so
        // '/data/media 8G 2G 6G 25% /x' gives '6G/8G'.
        if(as.length >= 6) {
            if("/data/media".equals(as[0])) {
                return as[3] + "/" + as[1];
            }
        }

        return null;
    }


    /**
     * Same splitting as the directory parser: a single-space split with blank pieces dropped.
     */
    public static String[] getArrar(String s) {
        if(s == null || "".equals(s)) {
            return new String[0];
        }

        String[] ss = s.split(" ");
        List<String> list = new ArrayList<>();
        for(String i : ss) {
            if(!("".equals(i.trim()))) {
                list.add(i);
            }
        }

        String[] as = new String[list.size()];
        for(int i=0;i<list.size();i++) {
            as[i] = list.get(i);
        }

        return as;
    }
}
