package com.zenrilin.watchapkassistant.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a file to the file server, which keeps it under its MD5 for downloadFile/{md5}.
 */
public class FileUploadUtil {

    /**
     * POSTs the file's bytes to {fileserver}uploadFile; true when the server answers 200.
     */
    public boolean upload(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(HttpRequestUtil.FILE_SERVER_URL + "uploadFile").openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        try (InputStream in = new FileInputStream(path); OutputStream out = conn.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return conn.getResponseCode() == 200;
    }
}
