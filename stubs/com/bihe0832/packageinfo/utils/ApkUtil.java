// Stand-in for com.bihe0832's packageinfo library, which no registry here serves: hands on to apk-parser.
package com.bihe0832.packageinfo.utils;

import com.bihe0832.packageinfo.bean.ApkInfo;

import net.dongliu.apk.parser.ApkFile;

import java.io.File;
import java.io.IOException;

public class ApkUtil {

    /**
     * Reads the APK's binary manifest into info.
     */
    public static void getApkInfo(String path, ApkInfo info) throws IOException {
        try (ApkFile apkFile = new ApkFile(new File(path))) {
            info.packageName = apkFile.getApkMeta().getPackageName();
        }
    }
}
