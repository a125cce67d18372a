/*
 * Covers flows, scheduled events and file uploads on an app started with fileDir set to a
 * temporary folder. TickEvent is registered with a once-a-second cron before the start, and its
 * static counters show each run and the last message. Tests go through the /api/zen endpoints with
 * a developer token and check the results in zen_flow, zen_config, the file folder and TickEvent.
 * cloudUpload is shared by the cloud upload tests: it starts an object-store stub process on a
 * free port, starts the app with the cloud's setting keys, and checks where each upload lands.
 */
package app.core;

import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.enums.ZenRole;
import com.velsavan.interfaces.IEvent;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.UploadKit;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Flows, cron events and local uploads through the started example (issue 7); the cloud uploads
 * are in OssUploadTest and TosUploadTest.
 */
class FlowCronUploadTest {
    static final String DB = "t_flow";
    static Path fileDir;
    /**
     * A developer token signed in once in start and sent by every zen call and upload.
     */
    static String token;

    public static class Tick {
        /**
         * Filled from the JSON params that zen/trigger sends.
         */
        public String msg;
    }

    public static class TickEvent implements IEvent<Tick> {
        /**
         * Static, because the test reads the counters without holding the registered instance.
         * Atomic and volatile, because execute runs on the event or scheduler thread.
         */
        static final AtomicInteger runs = new AtomicInteger();
        static volatile String lastMsg;

        @Subscribe
        @Override
        public void execute(Tick tick) {
            runs.incrementAndGet();
            lastMsg = tick.msg;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        fileDir = Files.createTempDirectory("t_flow_files");
        // Six fields with seconds first: runs every second. It is registered before start so the
        // scheduler sees it on start-up.
        EventBusKit.registerEvent(new TickEvent(), "*/1 * * * * ?");
        TestSupport.start(DB, "fileDir", fileDir.toString());
        token = TestSupport.login(DB, "flowdev", "Passw0rd1", ZenRole.DEVELOPER.value());
    }

    static JsonObject zen(String method, String body) throws Exception {
        // Posts to /api/zen/<method> with the shared token and returns the parsed answer.
        return TestSupport.post("/api/zen/" + method, body, "Token", token);
    }

    /**
     * Posts a multipart form with one file (and the given fields) and parses the answer.
     */
    static JsonObject upload(String path, String tok, String fileName, String content, String... fields) throws Exception {
        // A boundary made unique by nanoTime so it cannot occur inside the content.
        String b = "----flowcron" + System.nanoTime();
        StringBuilder sb = new StringBuilder();
        // fields are read as name, value pairs; a trailing name without a value is ignored,
        // because the loop needs i + 1 < length.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                    .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        // The file part is always named "file" and sent as text/plain; the final boundary ends
        // with "--".
        sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--").append(b).append("--\r\n");
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestSupport.port + path))
                .header("Content-Type", "multipart/form-data; boundary=" + b).header("Token", tok)
                .POST(HttpRequest.BodyPublishers.ofString(sb.toString())).build();
        // The body is parsed whatever the HTTP status, so failures show up as the answer's success
        // and message fields.
        return JsonKit.parse(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    static void waitFor(java.util.function.BooleanSupplier cond) throws Exception {
        // Polls up to 50 times at 100 ms, about 5 s, and returns silently on timeout, so callers
        // assert the condition again.
        for (int i = 0; i < 50 && !cond.getAsBoolean(); i++) Thread.sleep(100);
    }

    @Test
    void flows() throws Exception {
        // The saved flows config maps a flow id to an API path without the /do/ prefix.
        TestSupport.sql(DB, "INSERT INTO zen_config(name,content,app,create_gmt,update_gmt) VALUES('flows',?,'example',0,0)",
                "{\"flowput\":\"put/flowdoc\"}");
        // put with a flow: the record is inserted and a zen_flow row started for it
        JsonObject put = TestSupport.post("/do/put/flowdoc", "{\"title\":\"first\"}", "Token", token);
        assertTrue(put.get("success").getAsBoolean(), put.toString());
        List<Map<String, Object>> docs = TestSupport.query(DB, "SELECT id,title FROM example_flowdoc");
        assertEquals(1, docs.size());
        String docId = docs.get(0).get("id").toString();
        List<Map<String, Object>> rows = TestSupport.query(DB, "SELECT * FROM zen_flow WHERE flow_id='flowput'");
        assertEquals(1, rows.size());
        assertEquals(docId, rows.get(0).get("target_id"));
        // A newly started flow has status 0, and its params hold the posted body, including the
        // title "first".
        assertEquals(0, ((Number) rows.get(0).get("status")).intValue());
        assertFalse(rows.get(0).get("creator").toString().isEmpty());
        assertTrue(rows.get(0).get("params").toString().contains("first"));

        // zen/flows lists the file config/flows with the enabled mark, then toggles the patch flow on
        JsonArray flows = zen("flows", "{}").getAsJsonArray("data");
        // zen/flows lists the two flows of the file config/flows; only flowput, present in the
        // saved config, is marked enabled with 1.
        assertEquals(2, flows.size());
        for (JsonElement f : flows) {
            JsonObject o = f.getAsJsonObject();
            assertEquals(o.get("id").getAsString().equals("flowput") ? 1 : 0, o.get("enable").getAsInt());
        }
        // Enabling a flow with a /do/ path stores it in zen_config without the prefix, as
        // patch/flowdoc.
        assertTrue(zen("flows", "{\"id\":\"flowpatch\",\"path\":\"/do/patch/flowdoc\"}").get("success").getAsBoolean());
        assertTrue(TestSupport.query(DB, "SELECT content FROM zen_config WHERE name='flows'").get(0).get("content").toString()
                .contains("\"flowpatch\":\"patch/flowdoc\""));

        // patch with a flow starts it instead of updating the record
        JsonObject patch = TestSupport.post("/do/patch/flowdoc", "{\"id\":\"" + docId + "\",\"title\":\"second\"}", "Token", token);
        assertTrue(patch.get("success").getAsBoolean(), patch.toString());
        // The title stays "first", because the patch only started the flowpatch flow.
        assertEquals("first", TestSupport.query(DB, "SELECT title FROM example_flowdoc").get(0).get("title"));
        assertEquals(1, TestSupport.query(DB, "SELECT id FROM zen_flow WHERE flow_id='flowpatch' AND target_id=?", docId).size());

        // zen/flow lists the enabled flows of the app
        TestSupport.sql(DB, "INSERT INTO zen_flow(id,app,path,enable) VALUES('fl_on','example','put/flowdoc',1),('fl_off','example','x/y',0)");
        JsonArray enabled = zen("flow", "{}").getAsJsonArray("data");
        assertEquals(1, enabled.size(), enabled.toString());
        assertEquals("fl_on", enabled.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("put/flowdoc", enabled.get(0).getAsJsonObject().get("path").getAsString());
    }

    @Test
    void flowWriteErrors() throws Exception {
        // a flow row that can't be written is an error, not a stored flow or a changed status
        com.velsavan.domain.FlowDO flow = new com.velsavan.domain.FlowDO();
        flow.setFlowId("flowlost");
        flow.setStatus(0);
        // Renaming the table makes both writes fail; finally renames it back for the other tests.
        TestSupport.sql(DB, "RENAME TABLE zen_flow TO zen_flow_off");
        try {
            assertThrows(RuntimeException.class, () -> FlowDao.insertFlow(flow));
            assertThrows(RuntimeException.class, () -> FlowDao.updateFlowStatus("fl_lost", 1));
        } finally {
            TestSupport.sql(DB, "RENAME TABLE zen_flow_off TO zen_flow");
        }
    }

    @Test
    void cronEvents() throws Exception {
        // runs every second from the start
        waitFor(() -> TickEvent.runs.get() >= 2);
        assertTrue(TickEvent.runs.get() >= 2);
        JsonArray events = zen("events", "{}").getAsJsonArray("data");
        // TickEvent is the only registered event, so the list has exactly one entry.
        assertEquals(1, events.size());
        assertEquals("*/1 * * * * ?", events.get(0).getAsJsonObject().get("cron").getAsString());

        // a new cron is saved and rescheduled at once: no more runs
        String far = "0 0 0 1 1 ? 2099";
        JsonObject saved = zen("events", "{\"name\":\"TickEvent\",\"cron\":\"" + far + "\",\"desc\":\"tick\"}");
        assertTrue(saved.get("success").getAsBoolean(), saved.toString());
        String content = TestSupport.query(DB, "SELECT content FROM zen_config WHERE name='events'").get(0).get("content").toString();
        assertTrue(content.contains(far) && content.contains("tick"), content);
        // The short pause lets a run already under way finish before the count is taken; the 1.5 s
        // after it spans more than one old period.
        Thread.sleep(300);
        int runs = TickEvent.runs.get();
        Thread.sleep(1500);
        assertEquals(runs, TickEvent.runs.get());
        // a cron that can't be parsed is refused and changes nothing
        assertFalse(zen("events", "{\"name\":\"TickEvent\",\"cron\":\"every day\"}").get("success").getAsBoolean());
        // A refused cron leaves the saved events config byte for byte as it was.
        assertEquals(content, TestSupport.query(DB, "SELECT content FROM zen_config WHERE name='events'").get(0).get("content").toString());
        JsonObject item = zen("events", "{}").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(far, item.get("cron").getAsString());
        assertEquals("tick", item.get("desc").getAsString());

        // trigger posts the event with its JSON parameters; an unknown event fails
        assertTrue(zen("trigger", "{\"name\":\"TickEvent\",\"params\":\"{\\\"msg\\\":\\\"hi\\\"}\"}").get("success").getAsBoolean());
        waitFor(() -> "hi".equals(TickEvent.lastMsg));
        assertEquals("hi", TickEvent.lastMsg);
        assertFalse(zen("trigger", "{\"name\":\"NoSuchEvent\"}").get("success").getAsBoolean());
    }

    @Test
    void localUpload() throws Exception {
        JsonObject answer = upload("/api/zen/pair", token, "note.txt", "hello file");
        assertTrue(answer.get("success").getAsBoolean(), answer.toString());
        String url = answer.getAsJsonObject("data").get("url").getAsString();
        // A local upload answers a path relative to fileDir: a six-digit folder, a word name and
        // the .txt extension.
        assertTrue(url.matches("\\d{6}/\\w+\\.txt"), url);
        assertEquals("hello file", Files.readString(fileDir.resolve(url)));
        // UploadKit on the local folder: text in a new folder, a stream under a short name, read back and removed
        UploadKit.put("kit/a.txt", "kit text");
        assertEquals("kit text", UploadKit.get("kit/a.txt"));
        UploadKit.put("b.txt", new ByteArrayInputStream("bee".getBytes()));
        try (InputStream in = UploadKit.getAsStream("b.txt")) {
            assertEquals("bee", new String(in.readAllBytes()));
        }
        UploadKit.remove("b.txt");
        // remove deletes the file from the upload folder.
        assertFalse(Files.exists(fileDir.resolve("b.txt")));

        // Setting env to TRIAL makes the upload answer the TRAIL_FAIL message; finally puts back
        // LOCAL_DEV for the other tests.
        AppConfig.set("env", "TRIAL");
        try {
            JsonObject trial = upload("/api/zen/pair", token, "note.txt", "x");
            assertFalse(trial.get("success").getAsBoolean());
            assertEquals(com.velsavan.enums.ZenException.TRAIL_FAIL.asResult().getMessage(), trial.get("message").getAsString());
        } finally {
            AppConfig.set("env", "LOCAL_DEV");
        }
    }

    /**
     * Upload job through a cloud backend against stubs/ObjectStoreStub.java (started here): a public
     * multipart upload lands in the public bucket, a presigned PUT in the private one, and UploadKit
     * writes and reads text. The settings name the cloud's keys for ak, sk, endpoint, public, private.
     */
    static void cloudUpload(String db, String... keys) throws Exception {
        // The stub's storage root; each bucket is a subfolder, pub for public and priv for
        // private.
        Path dir = Files.createTempDirectory(db);
        int stubPort;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            stubPort = s.getLocalPort();
        }
        // Launches the stub as a single Java source file with its port and storage root; inheritIO
        // shows its output in the test log.
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "stubs/ObjectStoreStub.java", "" + stubPort, dir.toString())
                .inheritIO().start();
        try {
            // Waits up to about 10 s for the stub to accept connections.
            for (int i = 0; i < 100; i++) {
                try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", stubPort)) {
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            // keys[0] to keys[4] name the settings for the access key, secret key, endpoint,
            // public bucket and private bucket. The optional keys[5] and keys[6] give one more
            // setting; without them the setting x is set to an empty string.
            TestSupport.start(db, keys[0], "ak", keys[1], "sk", keys[2], "http://127.0.0.1:" + stubPort,
                    keys[3], "pub", keys[4], "priv", "storageDomain", "https://cdn.test", keys.length > 5 ? keys[5] : "x",
                    keys.length > 6 ? keys[6] : "");
            // Signs in with the SIGNATURE role, and the uploads below use that token.
            String tok = TestSupport.login(db, "upuser", "Passw0rd1", ZenRole.SIGNATURE.value());

            JsonObject answer = upload("/api/zen/pair", tok, "cloud.txt", "cloud body", "public", "public");
            assertTrue(answer.get("success").getAsBoolean(), answer.toString());
            String url = answer.getAsJsonObject("data").get("url").getAsString();
            assertTrue(url.startsWith("https://cdn.test/"), url);
            assertEquals("cloud body", Files.readString(dir.resolve("pub/" + url.substring(17))));

            // Without the public field the upload goes to the private bucket, and url is the bare
            // object name.
            JsonObject hidden = upload("/api/zen/pair", tok, "hidden.txt", "private body");
            String name = hidden.getAsJsonObject("data").get("url").getAsString();
            assertEquals("private body", Files.readString(dir.resolve("priv/" + name)));

            // A JSON body with only fileName asks for a presigned PUT instead of an upload; the
            // answer gives method, target and path.
            JsonObject sign = TestSupport.post("/api/zen/pair", "{\"fileName\":\"put.txt\"}", "Token", tok).getAsJsonObject("data");
            assertEquals("PUT", sign.get("method").getAsString());
            // a virtual-host target (TOS: <bucket>.127.0.0.1) is sent path style, as the stub resolves no bucket hosts
            String target = sign.get("target").getAsString().replaceFirst("//(\\w+)\\.127\\.0\\.0\\.1(:\\d+)", "//127.0.0.1$2/$1");
            HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(target))
                    .PUT(HttpRequest.BodyPublishers.ofString("signed")).build(), HttpResponse.BodyHandlers.ofString());
            // The stub stores the PUT body under priv at the returned path.
            assertEquals(200, put.statusCode());
            assertEquals("signed", Files.readString(dir.resolve("priv/" + sign.get("path").getAsString())));

            UploadKit.put("kit/a.txt", "kit text");
            // Through a cloud backend UploadKit writes text into the public bucket, under the same
            // key it reads back.
            assertEquals("kit text", Files.readString(dir.resolve("pub/kit/a.txt")));
            assertEquals("kit text", UploadKit.get("kit/a.txt"));
            UploadKit.remove("kit/a.txt");
            assertFalse(Files.exists(dir.resolve("pub/kit/a.txt")));
        } finally {
            // Stops the stub whatever the outcome; the storage folder is not deleted here.
            stub.destroy();
        }
    }
}
