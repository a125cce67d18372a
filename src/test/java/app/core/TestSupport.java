package app.core;

import com.velsavan.kit.JsonKit;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * Starts the example application in this JVM (each test class runs in its own JVM) on MariaDB
 * (user zen/zen, database of the test's choosing) and Redis, and talks to it over HTTP.
 */
public final class TestSupport {
    /**
     * Ends with "/" so that a database name can be appended. With nothing appended, the connection
     * has no default schema.
     */
    public static final String JDBC = "jdbc:mysql://127.0.0.1:3306/";
    public static int port;
    private static final HttpClient client = HttpClient.newHttpClient();

    private TestSupport() {
    }

    /**
     * Recreates the database, points the settings at it and at Redis, starts the example and waits
     * until the start-up schema sync has made the zen_* tables.
     */
    public static void start(String db, String... settings) throws Exception {
        sql(null, "DROP DATABASE IF EXISTS " + db);
        sql(null, "CREATE DATABASE " + db + " CHARACTER SET utf8mb4");
        // The settings must be in place before main, which reads them on start.
        AppConfig.set("dbHost", JDBC + db);
        AppConfig.set("dbUser", "zen");
        AppConfig.set("dbPasswd", "zen");
        AppConfig.set("redis", "redis://127.0.0.1:6379");
        // Settings come in name/value pairs; an odd trailing entry is ignored.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            AppConfig.set(settings[i], settings[i + 1]);
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        example.Application.main(new String[]{"-p" + port});
        // Waits up to 10 s for the sync and then up to 5 s for the port. Neither wait fails on
        // timeout, so the caller's assertions reveal it.
        for (int i = 0; i < 100 && !tableExists(db, "zen_user"); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    private static boolean tableExists(String db, String table) throws Exception {
        return !query(null, "SELECT table_name FROM information_schema.tables WHERE table_schema=? AND table_name=?", db, table).isEmpty();
    }

    /**
     * Runs a statement on the database (null: no database selected).
     */
    public static int sql(String db, String sql, Object... params) throws Exception {
        // A null db connects with no schema selected, which is needed for DROP and CREATE
        // DATABASE.
        try (Connection conn = DriverManager.getConnection(JDBC + (db == null ? "" : db), "zen", "zen");
             PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            return st.executeUpdate();
        }
    }

    public static List<Map<String, Object>> query(String db, String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(JDBC + (db == null ? "" : db), "zen", "zen");
             PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        // The column label is used, so SQL aliases become the map keys.
                        row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /**
     * Sends a request; a body starting with '{' goes as JSON, any other as a form. Headers come in
     * name/value pairs.
     */
    public static HttpResponse<String> http(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (body != null) {
            // A body starting with "[" also goes as JSON. A null body sends no Content-Type.
            builder.header("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
        }
        for (int i = 0; i + 1 < headers.length; i += 2) builder.header(headers[i], headers[i + 1]);
        builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * POSTs and parses the JSON answer.
     */
    public static JsonObject post(String path, String body, String... headers) throws Exception {
        return JsonKit.parse(http("POST", path, body, headers).body());
    }

    /**
     * Adds a zen_user with the password and the role (a ZenRole value, its bit as TagKit numbers it),
     * and signs it in: answers the token.
     */
    public static String login(String db, String username, String password, int role) throws Exception {
        String id = new IdGenerator().generate();
        // tag = 1L << (role - 1): role 5 gives 16. pwd holds the SHA-256 of the password, and both
        // times are 0.
        sql(db, "INSERT INTO zen_user(id,username,nick,tag,fm,pwd,create_gmt,update_gmt) VALUES(?,?,?,?,?,?,0,0)",
                id, username, username, 1L << (role - 1), "example", CryptoKit.sha256(password));
        JsonObject answer = post("/api/auth/login", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
        // The login answer carries the token as its data string.
        return answer.get("data").getAsString();
    }
}
