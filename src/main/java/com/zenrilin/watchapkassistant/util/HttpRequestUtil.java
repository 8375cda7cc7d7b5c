package com.zenrilin.watchapkassistant.util;

public class HttpRequestUtil {

    /**
     * Base for request URLs; the trailing slash lets relative paths be appended directly.
     * The system property watchapkassistant.base_url points it elsewhere.
     */
    public static final String BASE_URL = System.getProperty("watchapkassistant.base_url", "http://203.0.113.10:8081/");

    /**
     * The file server that takes uploads and serves downloadFile/{md5}; the system property
     * watchapkassistant.file_server_url points it elsewhere.
     */
    public static final String FILE_SERVER_URL = System.getProperty("watchapkassistant.file_server_url", "http://203.0.113.1:9088/");

}
