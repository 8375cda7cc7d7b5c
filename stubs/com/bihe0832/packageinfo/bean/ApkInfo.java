// Stand-in for com.bihe0832's packageinfo library, which no registry here serves: only what the app reads.
package com.bihe0832.packageinfo.bean;

public class ApkInfo {
    public String packageName;
}
