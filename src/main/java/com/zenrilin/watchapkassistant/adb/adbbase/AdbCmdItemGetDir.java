/*
 * Turns a long-format directory listing into list rows for folders, files and links, and reports
 * failure when the output mentions a missing path or denied permission. The output is split into
 * CRLF-separated lines. Each line's permission prefix picks the row type and icon, and the name is
 * taken from its space-separated fields.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

import com.zenrilin.watchapkassistant.R;
import com.zenrilin.watchapkassistant.ui.listview.CommonListView;

import java.util.ArrayList;
import java.util.List;

public class AdbCmdItemGetDir extends AdbCmdItem {
    @Override
    public String getResultState(String id, String command, String content) {
        // Either error text anywhere in the output marks the whole command failed.
        if(content != null && content.contains("No such file or directory")) return "N";
        if(content != null && content.contains("Permission denied")) return "N";
        return "Y";
    }

    @Override
    public Object getResultData(String id, String command, String content) {
        //返回值
        List<CommonListView> list = new ArrayList<>();
        if(content != null && !"".equals(content)) {
            // Lines are split only on CRLF; a line with any other prefix produces no row.
            String[] arrar = content.split("\r\n");
            for(String s : arrar) {
                if(s.startsWith("dr")) {
                    CommonListView rowData = new CommonListView();
                    rowData.setType("folder");
                    rowData.setImageId(R.drawable.icon_folder);
                    String filename = getFileName(s);
                    if(filename != null) {
                        rowData.setTitle(filename);
                        list.add(rowData);
                    }
                } else if(s.startsWith("-rw")) {
                    CommonListView rowData = new CommonListView();
                    rowData.setType("file");
                    rowData.setImageId(R.drawable.icon_file);
                    String filename = getFileName(s);
                    if(filename != null) {
                        rowData.setTitle(filename);
                        list.add(rowData);
                    }
                } else if(s.startsWith("lr")) {
                    CommonListView rowData = new CommonListView();
                    rowData.setType("link");
                    rowData.setImageId(R.drawable.icon_link);
                    // Only the single field at index 9 becomes the title, so a link row needs at
                    // least ten fields and a multi-word name keeps only that field.
                    String[] as = getArrar(s);
                    if(as.length > 9) {
                        rowData.setTitle(as[9]);
                        list.add(rowData);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Fields 0 to 6 are skipped and fields from index 7 on are joined with single spaces, with
     * backslashes removed, so 'a  b' in a name becomes 'a b'. Fewer than eight fields returns
     * null, which drops the row.
     */
    private String getFileName(String s) {
        String[] as = getArrar(s);
        if(as.length >= 8) {
            String filename = "";
            for(int i=7;i<as.length;i++) {
                filename += as[i] + " ";
            }
            return filename.trim().replace("\\", "");
        } else {
            return null;
        }
    }


    /**
     * Splits on single spaces and drops blank pieces, so runs of spaces act as one separator; kept
     * pieces are not trimmed. Example: 'a  b' gives [a, b], and null or empty gives an empty
     * array.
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
