/*
 * Checks the example application over real HTTP and WebSocket, with one server started for the
 * whole class. Start-up swaps System.out for a buffer to capture the start-up banner, then adds
 * and signs in a role-5 user whose token the tests send where sign-in is needed. The server, its
 * port and the router's static headers are shared, so a header set by one test stays in force for
 * the tests after it. The tests cover routing errors, parameter sources, multipart and
 * XOR-encrypted bodies, CORS, server-sent events, WebSocket, static files and the wheel timer.
 */
package app.core;

import com.google.gson.JsonObject;
import com.velsavan.kit.JsonKit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static app.core.TestSupport.http;
import static app.core.TestSupport.post;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Issue 3: the example application started with -p&lt;port&gt;, over real HTTP and WebSocket.
 */
class ServerTest {
    /**
     * Everything written to standard output while the application started, searched later for the
     * address line.
     */
    private static String printed;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        // Output is redirected only during start-up; the finally block restores the real stream
        // even if start fails.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            TestSupport.start("t_server");
        } finally {
            System.setOut(out);
        }
        printed = buffer.toString();
        // Role 5 is stored as tag 1L << 4 = 16.
        token = TestSupport.login("t_server", "srv", "Passw0rd1", 5);
    }

    @Test
    void startsOnThePortGiven() throws Exception {
        try (Socket ignored = new Socket("127.0.0.1", TestSupport.port)) {
            assertTrue(printed.contains("Address: [http://127.0.0.1:" + TestSupport.port + "]"), printed);
            assertTrue(printed.contains("Application started successfully"), printed);
        }
    }

    @Test
    void apiReachesTheControllers() throws Exception {
        // GET with the hook: before marks the data, after appends once
        assertEquals("hi bob before+after", JsonKit.parse(http("GET", "/api/hello/hi?name=bob", null).body()).get("message").getAsString());
        JsonObject answer = post("/api/hello/hi", "{}");
        assertEquals("请求方式错误", answer.get("message").getAsString());
        assertFalse(answer.get("success").getAsBoolean());
        assertEquals("接口不存在:nope/x", post("/api/nope/x", "{}").get("message").getAsString());
        assertEquals("接口不存在", post("/api/hello/nope", "{}").get("message").getAsString());
        assertEquals("内部错误", post("/api/hello", "{}").get("message").getAsString());
        // HttpClient does not follow redirects by default, so the 302 itself is visible here.
        HttpResponse<String> redirect = http("GET", "/api/hello/go", null);
        assertEquals(302, redirect.statusCode());
        assertEquals("/hello.js", redirect.headers().firstValue("Location").orElse(null));
        // a signed-in-only method: refused without a token, answered with one
        assertEquals("用户未登录", post("/api/zen/profile", "{}").get("message").getAsString());
        assertEquals("srv", post("/api/zen/profile", "{}", "Token", token).getAsJsonObject("data").get("username").getAsString());
    }

    @Test
    void requestInputReachesZenData() throws Exception {
        // The App and Zid header values reach the method and come back joined in message.
        JsonObject json = post("/api/hello/echo", "{\"a\":1}", "App", "t9", "Zid", "s7");
        assertEquals("t9 s7", json.get("message").getAsString());
        assertEquals(1, json.getAsJsonObject("data").get("a").getAsInt());
        // The form body is URL-decoded, so x+y arrives as "x y".
        assertEquals("x y", post("/api/hello/echo", "a=x+y&b=2").getAsJsonObject("data").get("a").getAsString());
        // With no body, the query string alone supplies a.
        assertEquals("q", post("/api/hello/echo?a=q", null).getAsJsonObject("data").get("a").getAsString());
        // Without an App header, the first word is 1 instead of a header value.
        assertEquals("1 s7", post("/api/hello/echo", "{}", "Zid", "s7").get("message").getAsString());
        // multipart: a field and a file part; the method answers ORIGINAL (raw text)
        String body = multipart("title", null, "doc".getBytes(), "f", "a.txt", "12345".getBytes());
        // Sending with no extra headers goes to /upload, which answers the title field and the
        // file part's length, 5 bytes.
        assertEquals("doc 5", send(body));
        // encrypted parameters: the "__" part, gzip, XOR with the key cut from the Token
        String sign = "0123456789abcdefghij";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("{\"a\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = zipped.toByteArray();
        // Key from a 20-character sign: the last 11 characters "9abcdefghij" plus characters 1 to
        // 4, "1234", giving the 15 bytes "9abcdefghij1234".
        byte[] key = (sign.substring(sign.length() - 11) + sign.substring(1, 5)).getBytes(StandardCharsets.UTF_8);
        // Byte i is XORed with key[i % 15]; XOR with the same key again restores the gzip data,
        // which the server is expected to do.
        for (int i = 0; i < bytes.length; i++) bytes[i] ^= key[i % key.length];
        String encrypted = multipart("__", "__", bytes);
        // The Token header carries the sign the key was cut from, and a request with headers goes
        // to /echo.
        assertEquals("secret", JsonKit.parse(send(encrypted, "Token", sign)).getAsJsonObject("data").get("a").getAsString());
    }

    /**
     * Takes parts in triples of name, file name or null, and bytes, so parts.length must be a
     * multiple of three. ISO-8859-1 maps each byte to one char and back, so binary content
     * survives getBytes in send unchanged. XB must match the boundary in send's Content-Type.
     */
    private static String multipart(Object... parts) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i += 3) {
            b.append("--XB\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"')
                    .append(parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"")
                    .append("\r\n\r\n").append(new String((byte[]) parts[i + 2], StandardCharsets.ISO_8859_1)).append("\r\n");
        }
        return b.append("--XB--\r\n").toString();
    }

    private static String send(String multipart, String... headers) throws Exception {
        // The path is picked by whether headers were given: /echo with headers, /upload without.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestSupport.port + "/api/hello/" + (headers.length == 0 ? "upload" : "echo")))
                .header("Content-Type", "multipart/form-data; boundary=XB")
                .POST(HttpRequest.BodyPublishers.ofByteArray(multipart.getBytes(StandardCharsets.ISO_8859_1)));
        // Only the first name/value pair is sent; any further headers are ignored.
        if (headers.length > 0) builder.header(headers[0], headers[1]);
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void corsHeadersAndOptions() throws Exception {
        // The headers are static on the router, so they stay set for the tests that run after this
        // one.
        RequestRouter.setHeaders(Map.of("Access-Control-Allow-Origin", "*"));
        HttpResponse<String> options = http("OPTIONS", "/api/hello/hi", null);
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("", options.body());
        HttpResponse<String> get = http("GET", "/api/hello/hi?name=x", null);
        assertEquals("*", get.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(get.body().contains("hi x"));
    }

    @Test
    void serverSentEvents() throws Exception {
        assertEquals("用户未登录", post("/sse", "{\"name\":\"sam\"}").get("message").getAsString());
        // With a token, data carries the key that opens the stream below.
        String key = post("/sse", "{\"name\":\"sam\"}", "Token", token).get("data").getAsString();
        // a second task while the first is still waiting for its stream is refused, not put in its place
        assertEquals("上一个任务还未结束", post("/sse", "{\"name\":\"kim\"}", "Token", token).get("message").getAsString());
        HttpResponse<String> stream = http("GET", "/sse?id=" + key, null);
        assertTrue(stream.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"));
        // The stream ends after the two events, which is what lets body() return at all; each data
        // line is JSON-encoded.
        assertEquals("id:10001\ndata:\"sam\"\n\nid:10002\ndata:\"done\"\n\n", stream.body());
    }

    @Test
    void webSocket() throws Exception {
        // Completes on the first text frame only; later calls to complete have no effect.
        CompletableFuture<String> first = new CompletableFuture<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + TestSupport.port + "/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        first.complete(data.toString());
                        // Returning null lets the client reclaim the message at once; no more are
                        // requested, so only one text frame is delivered.
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        // Each get waits until the frame is sent, keeping the heartbeat ahead of the request.
        ws.sendText("{\"type\":\"_heartBeat\"}", true).get();
        ws.sendText("{\"type\":\"t\",\"id\":\"c1\",\"token\":\"" + token + "\",\"data\":{}}", true).get();
        // The first text frame is the reply to c1, so the heartbeat drew no text answer.
        JsonObject answer = JsonKit.parse(first.get(5, TimeUnit.SECONDS));
        assertEquals("c1", answer.get("id").getAsString());
        assertEquals("系统默认websocket实现", answer.get("message").getAsString());
    }

    @Test
    void staticFiles() throws Exception {
        HttpResponse<String> js = http("GET", "/hello.js", null);
        assertEquals("console.log(\"hello from the example\");\n", js.body());
        assertTrue(js.headers().firstValue("Content-Type").orElse("").contains("javascript"));
        // A missing static file is answered with a JSON error body, not an empty 404.
        assertEquals("资源不存在", JsonKit.parse(http("GET", "/missing.js", null).body()).get("message").getAsString());
    }

    @Test
    void timerRepeatsUntilCancelled() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // A 100 ms timeout that is expected to fire repeatedly; the loop allows up to 5 s for
        // three runs.
        Timeout task = HashedWheelTimer.defaultTimer.newTimeout(runs::incrementAndGet, 100, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 50 && runs.get() < 3; i++) Thread.sleep(100);
        assertTrue(runs.get() >= 3);
        task.cancel();
        // The 300 ms wait lets a run already under way finish before the count is fixed; the count
        // must then stay the same over a further 500 ms.
        Thread.sleep(300);
        int stopped = runs.get();
        Thread.sleep(500);
        assertEquals(stopped, runs.get());
    }
}
