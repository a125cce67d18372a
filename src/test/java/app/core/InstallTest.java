/*
 * Drives a full install against a freshly made MariaDB database. The example is started with no
 * database settings, so it comes up in setup mode, and the test then posts the install form.
 * Because the install completes on another thread, the test polls the database until the config
 * row holding the app title appears. Only then does it check the root's role bit, the end of setup
 * mode, the written properties file, the synced example table and a working root login.
 */
package app.core;

import com.google.gson.JsonObject;

import java.io.FileReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static app.core.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Install from setup mode: no dbHost, a fresh working directory; the install request writes
 * app.properties, builds the pools, syncs the schema and makes the root account a DEVELOPER.
 */
class InstallTest {
    static final String DB = "t_install";

    @Test
    void installLeavesSetupMode() throws Exception {
        Path dir = Files.createTempDirectory("install");
        // The properties file is later read from config/app.properties under this directory, so
        // the application is expected to take its working directory from user.dir.
        System.setProperty("user.dir", dir.toString());
        sql(null, "DROP DATABASE IF EXISTS " + DB);
        sql(null, "CREATE DATABASE " + DB + " CHARACTER SET utf8mb4");
        // Binding port 0 lets the operating system pick a free port; the socket is closed again
        // before the application binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        example.Application.main(new String[]{"-p" + port});
        // Waits at most 50 × 100 ms = 5 s for the server to accept connections; if it never does,
        // nothing fails here and the assertions below fail instead.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // A non-null instance is what marks setup mode; it is checked again after install to be
        // null.
        assertNotNull(AppSetup.instance);
        assertTrue(post("/install/check", "{}").get("success").getAsBoolean());

        JsonObject answer = post("/install", "{\"dbHost\":\"127.0.0.1\",\"dbPort\":\"3306\",\"dbName\":\"" + DB + "\",\"dbUser\":\"zen\","
                + "\"dbPasswd\":\"zen\",\"appTitle\":\"Shop\",\"appDesc\":\"demo\",\"rootName\":\"root\",\"rootPassword\":\"Root#1234\"}");
        assertTrue(answer.get("success").getAsBoolean(), answer.toString());
        // DbInitHandler runs on the event thread; its last step stores the app title
        List<Map<String, Object>> config = List.of();
        // Up to 100 polls of 100 ms, about 10 s, and the loop stops at the first non-empty result.
        for (int i = 0; i < 100 && config.isEmpty(); i++) {
            Thread.sleep(100);
            try {
                config = query(DB, "SELECT content FROM zen_config WHERE content LIKE '%Shop%'");
            } catch (Exception notYet) {
                // zen_config is not made yet
            }
        }
        assertFalse(config.isEmpty());
        List<Map<String, Object>> root = query(DB, "SELECT tag FROM zen_user WHERE username='root'");
        // 1L << 4 = 16 is the tag TestSupport.login stores for role 5, the role the install is
        // expected to grant the root.
        assertEquals(1L << 4, ((Number) root.get(0).get("tag")).longValue());
        assertNull(AppSetup.instance);

        Properties properties = new Properties();
        try (FileReader reader = new FileReader(dir.resolve("config/app.properties").toFile())) {
            properties.load(reader);
        }
        assertEquals(JDBC + DB, properties.getProperty("dbHost"));
        assertEquals("zen", properties.getProperty("dbUser"));
        assertFalse(query(null, "SELECT 1 FROM information_schema.tables WHERE table_schema=? AND table_name='example_item'", DB).isEmpty());
        // the root signs in with the password given at install
        JsonObject login = post("/api/auth/login", "{\"username\":\"root\",\"password\":\"Root#1234\"}");
        assertTrue(login.get("success").getAsBoolean(), login.toString());
    }
}
