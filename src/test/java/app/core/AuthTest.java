/*
 * Calls the built-in auth endpoints over HTTP on the example server that `TestSupport` starts with
 * schema `t_auth`. `@BeforeAll` points `appDomain` at this server and signs in `r5user`; its token
 * and user id are shared by several tests. The tests cover password sign-in and bans, third-party
 * redirects, QR scanning with time-stamped codes, SSO against a second JVM that shares the
 * database and Redis, partner tokens and codes, and phone binding. Tests change `AppConfig` values
 * and clear some of them again afterwards.
 */
package app.core;

import com.google.gson.JsonObject;
import com.velsavan.enums.UserBasicTag;
import com.velsavan.enums.ZenAction;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.TagKit;
import com.velsavan.kit.UserKit;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static app.core.TestSupport.http;
import static app.core.TestSupport.post;
import static app.core.TestSupport.query;
import static app.core.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Issue 5: the built-in auth controller, over HTTP against the started example (and a second instance for SSO).
 */
class AuthTest {
    private static final String DB = "t_auth";
    /**
     * Token of `r5user`, sent by `get` and by the partner and code calls.
     */
    private static String token;
    private static String uid;

    @BeforeAll
    static void start() throws Exception {
        // `partner.r5.test` is the domain the partner entries and the code redirect use.
        TestSupport.start(DB, "zenCodeDomain", "partner.r5.test");
        AppConfig.set("appDomain", "http://127.0.0.1:" + TestSupport.port);
        // Returns a token for `r5user`, used as the "Token" header.
        token = TestSupport.login(DB, "r5user", "Passw0rd1", 1);
        uid = idOf("username", "r5user");
    }

    @Test
    void passwordSignIn() throws Exception {
        // A separate user, so that signing out and banning leave the shared token untouched.
        String t = TestSupport.login(DB, "r5out", "Passw0rd1", 1);
        assertEquals("密码错误", message(login("r5out", "Passw0rd2")));
        assertEquals("用户不存在", message(login("r5nobody", "Passw0rd1")));
        assertEquals("密码不能为空", message(login("r5out", "")));
        // With a token, the check reports signed in; without one, it reports `passwordMode` "1".
        assertTrue(post("/api/auth/check", "{}", "Token", t).getAsJsonObject("data").get("logined").getAsBoolean());
        assertEquals("1", post("/api/auth/check", "{}").getAsJsonObject("data").get("passwordMode").getAsString());
        assertEquals("r5out", post("/api/zen/profile", "{}", "Token", t).getAsJsonObject("data").get("username").getAsString());
        assertTrue(post("/api/auth/logout", "{}", "Token", t).get("success").getAsBoolean());
        // Logging out deletes the token row, after which the profile call is refused.
        assertTrue(query(DB, "SELECT id FROM zen_token WHERE id=?", t).isEmpty());
        assertEquals("用户未登录", message(post("/api/zen/profile", "{}", "Token", t)));
        // Sets the FORBIDDEN tag bit with OR, so even the right password is then refused.
        sql(DB, "UPDATE zen_user SET tag=tag|? WHERE username='r5out'", TagKit.getValue(UserBasicTag.FORBIDDEN.value()));
        assertEquals("已被禁止登陆", message(login("r5out", "Passw0rd1")));
    }

    @Test
    void thirdPartyJumpsToTheProvider() throws Exception {
        AppConfig.set("loginClientId", "r5client");
        AppConfig.set("loginClientSecret", "r5secret");
        AppConfig.set("loginAgentId", "1000005");
        // Pairs of `loginMode` and the host its provider URL must point to.
        String[][] modes = {{"wework", "open.work.weixin.qq.com"}, {"dingding", "oapi.dingtalk.com"}, {"feishu", "open.feishu.cn"}};
        for (String[] mode : modes) {
            AppConfig.set("loginMode", mode[0]);
            // Each mode answers JUMP, with the provider URL as data that carries the client id.
            JsonObject answer = post("/api/auth/third", "{}");
            assertEquals(ZenAction.JUMP.getValue(), answer.get("action").getAsInt());
            String url = answer.get("data").getAsString();
            assertEquals(mode[1], URI.create(url).getHost(), url);
            assertTrue(url.contains("r5client"), url);
        }
        // a state this server never issued: JustAuth refuses it before reaching the provider
        HttpResponse<String> back = http("GET", "/api/auth/callback?code=c5&state=forged", null);
        assertEquals(302, back.statusCode());
        assertEquals("/example_", back.headers().firstValue("Location").orElse(null));
        // Cleared so the other tests see no third-party mode.
        AppConfig.set("loginMode", "");
    }

    @Test
    void wechatScan() throws Exception {
        AppConfig.set("qrLoginUrl", "https://wx.r5.test/qr");
        try {
            JsonObject fresh = post("/api/auth/wxSubcribe", "{}").getAsJsonObject("data");
            assertEquals("https://wx.r5.test/qr", fresh.get("url").getAsString());
            String code = fresh.get("code").getAsString();
            // The code's plain value is the id under which the scan's token gets created.
            String qrId = StringKit.decrypt(code).getValue();
            // No token exists yet, so the poll carries no data.
            assertFalse(wx("code", code).has("data"));
            // Once a token with id `qrId` exists for `uid`, the same poll returns a token whose
            // row belongs to `uid`.
            UserKit.createToken(uid, qrId);
            String t = wx("code", code).get("data").getAsString();
            assertEquals(uid, query(DB, "SELECT uid FROM zen_token WHERE id=?", t).get(0).get("uid"));
            // the code carries its own time: one made 400 s ago is past the 300 s limit
            UserKit.createToken(uid, qrId);
            assertEquals(ZenAction.REFRESH.getValue(), wx("code", encodeAt(qrId, DateKit.now() - 400)).get("action").getAsInt());
            assertTrue(query(DB, "SELECT id FROM zen_token WHERE id=?", qrId).isEmpty());

            String open = "r5open" + StringKit.objectId();
            // "xy" signs in by open id: two calls create one user and two tokens, both for that
            // user.
            String t1 = wx("xy", StringKit.encrypt(open)).get("data").getAsString();
            String t2 = wx("xy", StringKit.encrypt(open)).get("data").getAsString();
            String id = idOf("open_id", open);
            assertEquals(1, query(DB, "SELECT id FROM zen_user WHERE open_id=?", open).size());
            assertEquals(id, query(DB, "SELECT uid FROM zen_token WHERE id=?", t1).get(0).get("uid"));
            assertEquals(id, query(DB, "SELECT uid FROM zen_token WHERE id=?", t2).get(0).get("uid"));
            // A stamp 700 s old is refused with a timeout message.
            assertEquals("登录超时", message(wx("xy", encodeAt(open, DateKit.now() - 700))));
        } finally {
            AppConfig.set("qrLoginUrl", "");
        }
    }

    @Test
    void singleSignOnBetweenTwoInstances() throws Exception {
        int portB;
        // Port 0 picks a free port; closing the socket frees it for B to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            portB = socket.getLocalPort();
        }
        // Shared by both instances; its 16 characters fit an AES-128 key.
        String key = "r5-sso-token-16b";
        Path dir = Files.createTempDirectory("r5sso");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/app.properties"), "dbHost=" + TestSupport.JDBC + DB + "\ndbUser=zen\ndbPasswd=zen\n"
                + "redis=redis://127.0.0.1:6379\nappDomain=http://127.0.0.1:" + portB + "\nssoToken=" + key + "\nzenCodeDomain=127.0.0.1\n");
        // A child JVM on the same classpath, started in the temp directory so it reads
        // `config/app.properties` there; its output goes to `b.log`.
        Process b = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "example.Application", "-p" + portB).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("b.log").toFile()).start();
        try {
            // Waits up to 300 × 100 ms = 30 s for B to accept connections.
            for (int i = 0; i < 300 && !up(portB); i++) Thread.sleep(100);
            // A's SSO login page is B.
            AppConfig.set("ssoHost", "http://127.0.0.1:" + portB + "/login");
            AppConfig.set("ssoToken", key);
            String redirect = "http://127.0.0.1:" + TestSupport.port + "/page";
            // B, not signed in: keeps the sso data under a new key and hands the key to the login page
            String ssoKey = onB(portB, "/api/auth/check", "{\"sso\":\"1\",\"redirect\":\"" + redirect + "\"}")
                    .getAsJsonObject("data").get("ssoKey").getAsString();
            String target = "http://127.0.0.1:" + TestSupport.port + "/api/auth/ssoCheck?ssoKey=" + ssoKey;
            assertEquals(target, JsonKit.parse(CacheKit.get(ssoKey)).get("target").getAsString());
            // a page on a host that zenCodeDomain does not list gets no sso data
            assertFalse(onB(portB, "/api/auth/check", "{\"sso\":\"1\",\"redirect\":\"http://other.r5.test/page\"}").getAsJsonObject("data").has("ssoKey"));
            // B, signed in: adds the token and sends the browser to A
            assertEquals(target, onB(portB, "/api/auth/sso", "{\"ssoKey\":\"" + ssoKey + "\"}", "Token", token).get("data").getAsString());
            assertEquals(token, JsonKit.parse(CacheKit.get(ssoKey)).get("token").getAsString());
            // A asks B for the data (the key AES-encrypted with ssoToken) and lands on the auth page with B's token
            HttpResponse<String> landed = http("GET", "/api/auth/ssoCheck?ssoKey=" + ssoKey, null);
            assertEquals(302, landed.statusCode(), landed.body());
            assertEquals("/example_/auth_/" + token + "?redirect=" + StringKit.urlEncode(redirect), landed.headers().firstValue("Location").orElse(null));
        } finally {
            AppConfig.set("ssoHost", "");
            b.destroy();
            b.waitFor();
            // Deepest paths first, so files are deleted before their directories.
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    void partnerAccess() throws Exception {
        String open = "r5p" + StringKit.objectId(), phoned = "r5q" + StringKit.objectId();
        // Two partner entries on the same domain, one of them with `phoned` set.
        ConfigStore.upsertConfig("oauth", "[{\"id\":\"p1\",\"domain\":\"partner.r5.test\",\"accessId\":\"" + open + "\",\"secretKey\":\"s1\"},"
                + "{\"id\":\"p2\",\"domain\":\"partner.r5.test\",\"accessId\":\"" + phoned + "\",\"secretKey\":\"s2\",\"phoned\":true}]", "example");
        // The token comes back as the plain body; the same credentials give the same token, and an
        // unknown id or a wrong secret gives an empty body.
        String tokenP = get("/api/auth/token?accessId=" + open + "&secretKey=s1").body();
        String tokenQ = get("/api/auth/token?accessId=" + phoned + "&secretKey=s2").body();
        assertEquals(tokenP, get("/api/auth/token?accessId=" + open + "&secretKey=s1").body());
        assertEquals("", get("/api/auth/token?accessId=r5nope&secretKey=s1").body());
        assertEquals("", get("/api/auth/token?accessId=" + open + "&secretKey=s2").body());
        String callback = "http://partner.r5.test/cb";
        // The open partner is sent straight to the callback with `userId` appended; the user is
        // `r5user`, from the Token header that `get` sends.
        assertEquals(callback + "?userId=" + uid, get("/api/auth/url?token=" + tokenP + "&callback=" + callback).headers().firstValue("Location").orElse(null));
        // the partner's own query stays in the redirect back to it
        assertEquals("/example_/auth_?phoned=false&redirect=" + StringKit.urlEncode(callback + "?from=app&userId=" + uid),
                get("/api/auth/url?token=" + tokenQ + "&callback=" + StringKit.urlEncode(callback + "?from=app")).headers().firstValue("Location").orElse(null));
        // Without a token parameter, the call is refused.
        assertEquals("token异常", message(JsonKit.parse(get("/api/auth/url?callback=" + callback).body())));
        assertEquals("r5user", JsonKit.parse(get("/api/auth/userInfo?token=" + tokenP + "&userId=" + uid).body())
                .getAsJsonObject("data").get("username").getAsString());
        assertEquals("token无效", message(JsonKit.parse(get("/api/auth/userInfo?token=r5bad&userId=" + uid).body())));

        JsonObject jump = post("/api/auth/code", "{\"redirect\":\"http://partner.r5.test/back\"}", "Token", token);
        assertEquals(ZenAction.JUMP.getValue(), jump.get("action").getAsInt());
        // The code is the `zcode` parameter of the JUMP URL; a second call gives a different URL,
        // and a host not listed is refused.
        String code = jump.get("data").getAsString().replace("http://partner.r5.test/back?zcode=", "");
        assertNotEquals(jump.get("data"), post("/api/auth/code", "{\"redirect\":\"http://partner.r5.test/back\"}", "Token", token).get("data"));
        assertEquals("非法的跳转域名", message(post("/api/auth/code", "{\"redirect\":\"http://evil.r5.test/\"}", "Token", token)));
        // `code2user` turns the code into the user, given a known `accessId`.
        assertEquals(uid, JsonKit.parse(get("/api/auth/code2user?accessId=" + open + "&code=" + code).body())
                .getAsJsonObject("data").get("id").getAsString());
        assertEquals("accessId参数异常", message(JsonKit.parse(get("/api/auth/code2user?accessId=r5nope&code=" + code).body())));
        assertEquals("code错误", message(JsonKit.parse(get("/api/auth/code2user?accessId=" + open + "&code=r5bad").body())));
    }

    @Test
    void phoneBinding() throws Exception {
        String t = TestSupport.login(DB, "r5phone", "Passw0rd1", 1);
        assertEquals("请输入正确的手机号", message(post("/api/auth/sendSms", "{\"phone\":\"12345\"}", "Token", t)));
        String id = post("/api/auth/sendSms", "{\"phone\":\"13800138005\"}", "Token", t).get("data").getAsString();
        // `sendSms` returns the message id; the row holds the number and the text.
        var row = query(DB, "SELECT mobile, content FROM zen_message WHERE id=?", id).get(0);
        assertEquals("13800138005", row.get("mobile"));
        // Takes the first six digits after any non-digits, e.g. "code 482913, valid" gives
        // "482913".
        String code = row.get("content").toString().replaceAll("\\D*(\\d{6}).*", "$1");
        // the code holds for the five minutes the message states, and for the number it went to
        assertTrue(RedisCache.getInstance(null).getPool().ttl("phoned:" + idOf("username", "r5phone")) > 4 * 60);
        // Another number, a wrong code and a malformed number are each refused; only the right
        // pair binds the mobile.
        assertEquals("验证码错误", message(post("/api/auth/phoned", "{\"phone\":\"13800138006\",\"code\":\"" + code + "\"}", "Token", t)));
        assertEquals("验证码错误", message(post("/api/auth/phoned", "{\"phone\":\"13800138005\",\"code\":\"x\"}", "Token", t)));
        assertEquals("请输入正确的手机号", message(post("/api/auth/phoned", "{\"phone\":\"1380\",\"code\":\"" + code + "\"}", "Token", t)));
        assertTrue(post("/api/auth/phoned", "{\"phone\":\"13800138005\",\"code\":\"" + code + "\"}", "Token", t).get("success").getAsBoolean());
        assertEquals("13800138005", query(DB, "SELECT mobile FROM zen_user WHERE username='r5phone'").get(0).get("mobile"));
    }

    /**
     * The values go into the JSON unescaped, so they must hold no quote or backslash.
     */
    private static JsonObject login(String username, String password) throws Exception {
        return post("/api/auth/login", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
    }

    private static JsonObject wx(String name, String value) throws Exception {
        return post("/api/auth/wxSubcribe", "{\"" + name + "\":\"" + value + "\"}");
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return http("GET", path, null, "Token", token);
    }

    /**
     * Asserts failure first, with the answer as the failure text, then returns its message.
     */
    private static String message(JsonObject answer) {
        assertFalse(answer.get("success").getAsBoolean(), answer.toString());
        return answer.get("message").getAsString();
    }

    /**
     * The column is pasted into the SQL and the value bound; returns the first row's id and throws
     * if there is no row.
     */
    private static String idOf(String column, String value) throws Exception {
        return (String) query(DB, "SELECT id FROM zen_user WHERE " + column + "=?", value).get(0).get("id");
    }

    /**
     * True once B accepts a TCP connection.
     */
    private static boolean up(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonObject onB(int port, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        // Headers are name/value pairs; an odd trailing name is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) builder.header(headers[i], headers[i + 1]);
        return JsonKit.parse(HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * A code as StringKit.encrypt makes it, but stamped with the given time (the codec keeps the time in the code).
     */
    private static String encodeAt(String plain, long time) {
        // Seeded with the time, so the same time always gives the same mask bytes.
        Random random = new Random(time);
        StringBuilder hex = new StringBuilder();
        // Each byte, in the default charset, is XORed with the next random byte and written as two
        // uppercase hex digits.
        for (byte b : plain.getBytes()) hex.append(String.format("%02X", (b & 0xFF) ^ random.nextInt(256)));
        String stamp = Long.toString(time, 32).toUpperCase();
        // The stamp is left-padded with underscores to 8 characters and placed after the first hex
        // digit; for a 7-character stamp S and hex "A1B2", the result is "A_S1B2". A stamp over 8
        // characters makes `repeat` throw.
        return hex.charAt(0) + "_".repeat(8 - stamp.length()) + stamp + hex.substring(1);
    }
}
