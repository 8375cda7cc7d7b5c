package com.zenrilin.watchapkassistant.util;

public class HttpRequestUtil {

    /**
     * Base for request URLs; the trailing slash lets relative paths be appended directly.
     */
    public static final String BASE_URL = "http://203.0.113.10:8081/";

}
