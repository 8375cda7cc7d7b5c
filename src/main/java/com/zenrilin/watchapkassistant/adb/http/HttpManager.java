/*
 * Serves local files over HTTP, each under a key. getFileMd5 registers a file under its MD5 and
 * returns that key; onRequest strips the slashes from the request path, looks the result up and
 * sends either the file or "No Such File". start creates the single server, which listens on port
 * 13301, only once.
 */
package com.zenrilin.watchapkassistant.adb.http;

import com.zenrilin.watchapkassistant.util.MD5Util;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class HttpManager implements HttpServerRequestCallback
{
    static HttpManager instance=null;
    Map<String, String > dataMap=new HashMap<>();

    public static int PORT_DEFALT=13301;

    AsyncHttpServer mServer;
    private HttpManager()
    {
        mServer = new AsyncHttpServer();
        // The pattern matches any path, so every GET and POST reaches onRequest.
        mServer.get("[\\d\\D]*",this);
        mServer.post("[\\d\\D]*", this);
        mServer.listen(PORT_DEFALT);
    }

    public static void start()
    {
        if(instance==null)
            instance=new HttpManager();
    }
    public static HttpManager getInstance()
    {
        return instance;
    }


    /**
     * Registering the same file again maps its MD5 to the latest path given.
     */
    public String getFileMd5(String path)
    {

        String md5=MD5Util.getFileMD5(path);
        dataMap.put(md5,path);
        return md5;
    }



    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
    {
        String uri=request.getPath();
        // Removes every slash, so /3f2a and /3f2a/ both become the key 3f2a.
        uri=uri.replace("/","");
        // The wildcard CORS header lets pages from any origin fetch these files.
        response.getHeaders().add("Access-Control-Allow-Origin", "*");
        String filepath=dataMap.get(uri);
        if(filepath==null)
        {
            response.send("No Such File");
        }else
        {
            File file=new File(filepath);
            response.sendFile(file);

        }

    }
}
