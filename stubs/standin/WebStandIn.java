// Stand-in for the app's web server and its file server, which can't be had here; not part of the app. On a
// loopback port it serves the files of a folder (config/json/app_version, config/json/applist, icons, APKs),
// takes the file that FileUploadUtil POSTs to uploadFile and serves it again as downloadFile/{md5}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class WebStandIn implements Closeable {
    private final File root;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private HttpServer server;

    public WebStandIn(File root) {
        this.root = root;
    }

    /** Listens on a free loopback port and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    respond(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("web: " + exchange.getRequestMethod() + " " + path);
        byte[] body = null;
        if ("POST".equals(exchange.getRequestMethod()) && "/uploadFile".equals(path)) {
            byte[] data = read(exchange.getRequestBody());
            String md5 = md5(data);
            uploads.put(md5, data);
            body = md5.getBytes("UTF-8");
        } else if (path.startsWith("/downloadFile/")) {
            body = uploads.get(path.substring("/downloadFile/".length()));
        } else {
            File file = new File(root, path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            body = "Not Found".getBytes("UTF-8");
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
