// Object-store stand-in for tests (Aliyun OSS / Volcengine TOS SDKs with their endpoint set to it):
// a tiny HTTP server on 127.0.0.1 that stores, returns and deletes objects as files under
// <dir>/<bucket>/<key>. PUT stores the body, GET returns it, DELETE removes it. Query strings
// (signatures, presigned parameters) are ignored; no authentication is checked.
// The bucket is the first path segment (path style, as the SDKs send it to an IP endpoint).
// Start: java stubs/ObjectStoreStub.java [port] [dir]   (defaults 9000 and /tmp/objstore)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class ObjectStoreStub {
    static Path root;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        root = Path.of(args.length > 1 ? args[1] : "/tmp/objstore").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ObjectStoreStub::handle);
        server.start();
        System.out.println("ObjectStoreStub listening on http://127.0.0.1:" + port + " storing under " + root);
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceFirst("^/", "");
            int i = path.indexOf('/');
            String bucket = i < 0 ? path : path.substring(0, i);
            String key = i < 0 ? "" : path.substring(i + 1);
            Path file = root.resolve(bucket).resolve(key).normalize();
            String method = ex.getRequestMethod();
            System.out.println(method + " bucket=" + bucket + " key=" + key);
            if (bucket.isEmpty() || key.isEmpty() || !file.startsWith(root)) {
                reply(ex, 400, null);
            } else if (method.equals("PUT")) {
                // Any bucket is created on first PUT, unlike OSS and TOS, which answer
                // NoSuchBucket.
                Files.createDirectories(file.getParent());
                try (InputStream in = ex.getRequestBody()) {
                    Files.write(file, in.readAllBytes());
                }
                reply(ex, 200, file);
            } else if (method.equals("GET")) {
                reply(ex, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? file : null);
            } else if (method.equals("DELETE")) {
                Files.deleteIfExists(file);
                reply(ex, 204, null);
            } else {
                reply(ex, 405, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void reply(HttpExchange ex, int status, Path file) throws Exception {
        byte[] body = new byte[0];
        if (file != null) {
            byte[] data = Files.readAllBytes(file);
            ex.getResponseHeaders().add("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)).toUpperCase() + "\"");
            if (!ex.getRequestMethod().equals("PUT")) {
                body = data;
                ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            }
        } else if (status >= 400) {
            // Errors other than 404, 405 included, carry code BadRequest, unlike OSS, which sends
            // MethodNotAllowed.
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + (status == 404 ? "NoSuchKey" : "BadRequest")
                    + "</Code><Message>status " + status + "</Message><RequestId>stub</RequestId></Error>").getBytes();
            ex.getResponseHeaders().add("Content-Type", "application/xml");
        }
        ex.getResponseHeaders().add("x-oss-request-id", "stub");
        ex.getResponseHeaders().add("x-tos-request-id", "stub");
        boolean noBody = body.length == 0;
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
