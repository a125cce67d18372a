/*
 * Exercises the built-in zen controller end to end. It starts the example app on the t_admin
 * database, signs in a developer and an admin, and posts JSON to /api/zen routes with their
 * tokens. It then checks both the answers and the rows left in the database. Tokens are static
 * state set once in start. Tests that change AppConfig, the tenant check or the zen-ready flag
 * restore them in finally blocks, so later tests see the defaults.
 */
package app.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.ZenMessage;
import com.velsavan.ZenResult;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenRole;
import com.velsavan.interfaces.IHook;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.MultiCacheKit;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static app.core.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The built-in "zen" controller (issue 6) through the started example in file mode, signed in with
 * the role each job names.
 */
class AdminTest {
    /**
     * Database name used both to start the app and for the direct SQL checks through query and
     * sql.
     */
    static final String DB = "t_admin";
    /**
     * Token strings for the developer and the admin, sent as the Token header.
     */
    static String dev, admin;

    /**
     * The role numbers come from ZenRole, so dev holds DEVELOPER (5) and admin holds ADMIN (2).
     */
    @BeforeAll
    static void start() throws Exception {
        TestSupport.start(DB);
        dev = login(DB, "admdev", "Passw0rd1", ZenRole.DEVELOPER.value());
        admin = login(DB, "admadmin", "Passw0rd1", ZenRole.ADMIN.value());
    }

    static JsonObject zen(String token, String method, String body) throws Exception {
        // A null token posts without a Token header, as an anonymous caller.
        return token == null ? post("/api/zen/" + method, body) : post("/api/zen/" + method, body, "Token", token);
    }

    static JsonObject ok(String token, String method, String body) throws Exception {
        JsonObject answer = zen(token, method, body);
        // The failure message carries the method and the whole answer, so a refused call shows its
        // reason.
        assertTrue(answer.get("success").getAsBoolean(), method + " " + answer);
        return answer;
    }

    static Map<String, Object> user(String username) throws Exception {
        // Reads the user's row straight from zen_user; an unknown username makes get(0) throw.
        return query(DB, "SELECT * FROM zen_user WHERE username=?", username).get(0);
    }

    @Test
    void consoleAndProfile() throws Exception {
        // status answers without a token and reports the app name as its message.
        assertEquals("example", post("/api/zen/status", "{}").get("message").getAsString());
        JsonObject menu = ok(admin, "currentWidthMenu", "{}").getAsJsonObject("data");
        assertEquals("admadmin", menu.get("username").getAsString());
        assertTrue(menu.get("app").isJsonObject());
        assertEquals(1, menu.getAsJsonArray("menus").size());
        assertEquals("admadmin", ok(admin, "profile", "{}").getAsJsonObject("data").get("username").getAsString());

        String uid = user("admadmin").get("id").toString();
        String body = "{\"id\":\"" + uid + "\",\"nick\":\"Ann\",\"avatar\":\"a.png\",\"email\":\"a@x.io\",\"mobile\":\"13800000001\","
                + "\"password\":\"Newpass12\",\"password2\":\"%s\"}";
        // password2 differs from password, so the update is refused, and the next check confirms
        // the stored hash still belongs to the old password.
        assertFalse(zen(admin, "profile", String.format(body, "Other123")).get("success").getAsBoolean());
        assertEquals(CryptoKit.sha256("Passw0rd1"), user("admadmin").get("pwd"));
        // An overlong email on its own is also refused.
        assertFalse(zen(admin, "profile", "{\"id\":\"" + uid + "\",\"email\":\"ann.longname@mail.example-company.com\"}").get("success").getAsBoolean());
        // With matching passwords every field is written, and the password is stored as its
        // SHA-256 hash.
        ok(admin, "profile", String.format(body, "Newpass12"));
        Map<String, Object> row = user("admadmin");
        assertEquals(List.of("Ann", "a.png", "a@x.io", "13800000001", CryptoKit.sha256("Newpass12")),
                List.of(row.get("nick"), row.get("avatar"), row.get("email"), row.get("mobile"), row.get("pwd")));
        assertEquals("Ann", ok(admin, "profile", "{}").getAsJsonObject("data").get("nick").getAsString());

        JsonObject app = ok(admin, "app", "{}").getAsJsonObject("data");
        assertEquals(AppConfig.getTag(), app.get("tag").getAsString());
        assertEquals(1, app.getAsJsonArray("menus").size());
        // Changing tag at runtime shows at once in the plain-text answer of GET /api/zen/tag.
        AppConfig.set("tag", "admtag");
        assertEquals("admtag", http("GET", "/api/zen/tag", null).body());
    }

    @Test
    void menus() throws Exception {
        // the example's file config/menus
        JsonArray forAdmin = ok(admin, "menus", "{}").getAsJsonArray("data");
        // The admin sees exactly one menu entry, with id hello.
        assertEquals("hello", forAdmin.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(1, forAdmin.size());
    }

    @Test
    void users() throws Exception {
        // userList and nick both find the developer from the partial keyword admd.
        assertEquals("admdev", ok(dev, "userList", "{\"keyword\":\"admd\"}").getAsJsonArray("data").get(0).getAsJsonObject().get("username").getAsString());
        assertEquals(1, ok(admin, "nick", "{\"keyword\":\"admd\"}").getAsJsonArray("data").size());
        String devId = user("admdev").get("id").toString();
        // Looking up by a list of ids returns id and nick but no username.
        JsonObject anon = ok(admin, "nick", "{\"list\":[\"" + devId + "\"]}").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(devId, anon.get("id").getAsString());
        assertEquals("admdev", anon.get("nick").getAsString());
        assertNull(anon.get("username"));

        // A new user gets the CONSOLE bit: 1L << (3 - 1) is 4.
        ok(dev, "addUser", "{\"username\":\"admnew\",\"password\":\"Passw0rd1\",\"nick\":\"Newbie\"}");
        // The same username again and an overlong username are both refused.
        assertFalse(zen(dev, "addUser", "{\"username\":\"admnew\",\"password\":\"Passw0rd1\"}").get("success").getAsBoolean());
        assertFalse(zen(dev, "addUser", "{\"username\":\"ann.longname@example.com\",\"password\":\"Passw0rd1\"}").get("success").getAsBoolean());
        Map<String, Object> row = user("admnew");
        assertEquals(1L << (ZenRole.CONSOLE.value() - 1), ((Number) row.get("tag")).longValue());
        assertEquals("Newbie", row.get("nick"));
        String id = row.get("id").toString(), set = "{\"id\":\"" + id + "\"%s}";

        ok(dev, "setUser", String.format(set, ",\"password\":\"Second12\",\"password2\":\"Second12\""));
        assertEquals(CryptoKit.sha256("Second12"), user("admnew").get("pwd"));
        // 6 matches no ZenRole constant, so setUser refuses it. 4 (SUPPER) is accepted and stored
        // as bit 1L << 3, which is 8.
        assertFalse(zen(dev, "setUser", String.format(set, ",\"role\":6")).get("success").getAsBoolean());
        ok(dev, "setUser", String.format(set, ",\"role\":4"));
        assertEquals(1L << 3, ((Number) user("admnew").get("tag")).longValue());
        // forbidding ends the user's tokens; a second call lifts it
        String newbie = post("/api/auth/login", "{\"username\":\"admnew\",\"password\":\"Second12\"}").get("data").getAsString();
        ok(newbie, "profile", "{}");
        // An id-only call sets FORBIDDEN's bit 1L << (6 - 1) = 32 next to the role bit, giving 8 |
        // 32 = 40 as checked below.
        ok(dev, "setUser", String.format(set, ""));
        assertTrue(query(DB, "SELECT id FROM zen_token WHERE uid=?", id).isEmpty());
        assertFalse(zen(newbie, "profile", "{}").get("success").getAsBoolean());
        assertEquals((1L << 3) | (1L << 5), ((Number) user("admnew").get("tag")).longValue());
        // The repeat call clears bit 32 and leaves 8.
        ok(dev, "setUser", String.format(set, ""));
        assertEquals(1L << 3, ((Number) user("admnew").get("tag")).longValue());

        // In the TRIAL env, setUser answers with TRAIL_FAIL's message. env is reset in finally so
        // other tests are unaffected.
        AppConfig.set("env", "TRIAL");
        try {
            assertEquals(ZenException.TRAIL_FAIL.getMessage(), zen(dev, "setUser", String.format(set, "")).get("message").getAsString());
        } finally {
            AppConfig.set("env", "");
        }
    }

    @Test
    void settings() throws Exception {
        // set saves app settings and self entries into the zen_config row named after the app; the
        // entry with encrypt 1 is not stored as plain text.
        ok(dev, "set", "{\"app\":{\"title\":\"Admin T\"},\"selfs\":[{\"name\":\"admPlain\",\"value\":\"v1\"},"
                + "{\"name\":\"admSecret\",\"value\":\"s3cret\",\"encrypt\":1}]}");
        JsonObject saved = JsonKit.parse(query(DB, "SELECT content FROM zen_config WHERE name='example' AND app='example'").get(0).get("content").toString());
        // Calling set with an empty body returns the stored content unchanged.
        assertEquals(saved, ok(dev, "set", "{}").getAsJsonObject("data"));
        assertEquals("Admin T", saved.getAsJsonObject("app").get("title").getAsString());
        assertEquals("v1", saved.getAsJsonArray("selfs").get(0).getAsJsonObject().get("value").getAsString());
        assertNotEquals("s3cret", saved.getAsJsonArray("selfs").get(1).getAsJsonObject().get("value").getAsString());
        assertEquals("Admin T", ok(admin, "currentWidthMenu", "{}").getAsJsonObject("data").getAsJsonObject("app").get("title").getAsString());
        // Saved self entries become AppConfig values at once.
        assertEquals("v1", AppConfig.get("admPlain"));
        // the stored (encrypted) value is read back decrypted, as after a restart
        AppConfig.set("admSecret", "");
        // Blanking the value first proves that the value checked next comes from the reload, which
        // must report true.
        assertTrue(DbConnection.loadRemoteConfig("example"));
        assertEquals("s3cret", AppConfig.get("admSecret"));

        ok(dev, "cfgSet", "{\"key\":\"cfgColor\",\"value\":[{\"id\":\"1\",\"value\":\"red\"}]}");
        // A key named color is refused, while cfgColor was accepted.
        assertFalse(zen(dev, "cfgSet", "{\"key\":\"color\",\"value\":[]}").get("success").getAsBoolean());
        // cfg works without a token. The unset cfgNone comes back as an empty array, and other is
        // left out of the answer.
        JsonObject cfg = ok(null, "cfg", "{\"list\":[\"cfgColor\",\"cfgNone\",\"other\"]}").getAsJsonObject("data");
        assertEquals("red", cfg.getAsJsonArray("cfgColor").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(0, cfg.getAsJsonArray("cfgNone").size());
        assertFalse(cfg.has("other"));
        // cfgSet with no value deletes the zen_config row.
        ok(dev, "cfgSet", "{\"key\":\"cfgColor\"}");
        assertTrue(query(DB, "SELECT name FROM zen_config WHERE name='cfgColor'").isEmpty());
    }

    @Test
    void menuCache() throws Exception {
        // Splits thor.sql on semicolons and runs each non-blank part, so the script must not
        // contain semicolons inside a statement.
        for (String statement : new String(AdminTest.class.getClassLoader().getResourceAsStream("thor.sql").readAllBytes(), StandardCharsets.UTF_8).split(";")) {
            if (!statement.isBlank()) sql(DB, statement);
        }
        // The only placeholder is the menu id. Every row made from this statement has role 2 and
        // app admMenus.
        String menu = "INSERT INTO thor_menus(id,label,name,link,parent_id,`order`,type,role,status,app) VALUES(?,'M','m','/m','',1,0,2,1,'admMenus')";
        // Drops any cached menus for admMenus so the first read below goes to the database.
        MultiCacheKit.remove("menu_admMenus");
        // a failed read of thor_menus is not cached as the app's menus
        sql(DB, "RENAME TABLE thor_menus TO thor_menus_off");
        try {
            assertThrows(RuntimeException.class, () -> MenuDao.listMenus("admMenus"));
        } finally {
            // The rename back sits in finally, so a failed assertion still leaves thor_menus in
            // place for other tests.
            sql(DB, "RENAME TABLE thor_menus_off TO thor_menus");
        }
        sql(DB, menu, "am1");
        // Seeing one row shows that the failed read before it left nothing cached.
        assertEquals(1, MenuDao.listMenus("admMenus").size());
        // clearing the Redis cache drops the cached menus and leaves the cache working
        sql(DB, menu, "am2");
        RedisCache.getInstance(AppConfig.get("redis")).clear();
        // Without the clear, the one-row list cached by the previous read would come back instead
        // of two rows.
        assertEquals(2, MenuDao.listMenus("admMenus").size());
    }

    @Test
    void tablesDashboardsMenusInDevMode() throws Exception {
        // Three notes with create_gmt 1, 2 and 3; two of the titles contain apple.
        sql(DB, "INSERT INTO example_admnote(id,title,create_gmt) VALUES('n1','apple pie',1),('n2','pear tart',2),('n3','apple jam',3)");
        JsonArray found = ok(admin, "search", "{\"depend\":\"admnote\",\"keyword\":\"apple\"}").getAsJsonArray("data");
        // Matches come newest create_gmt first, n3 (3) before n1 (1), each with just two fields.
        assertEquals(List.of("n3", "n1"), List.of(found.get(0).getAsJsonObject().get("id").getAsString(), found.get(1).getAsJsonObject().get("id").getAsString()));
        assertEquals(2, found.get(0).getAsJsonObject().size());
        assertEquals(2, ok(admin, "search", "{\"depend\":\"admnote\",\"list\":[\"n1\",\"n2\"]}").getAsJsonArray("data").size());
        // Outside development mode, datav still answers for adm1, and list on admnote is refused
        // for the developer.
        assertEquals("board", ok(admin, "datav", "{\"id\":\"adm1\"}").getAsJsonObject("data").getAsJsonObject("content").get("title").getAsString());
        assertFalse(zen(dev, "list", "{\"table\":\"admnote\",\"id\":\"n2\"}").get("success").getAsBoolean());

        // development mode: the zen tables (thor_*) in the same database
        for (String statement : new String(AdminTest.class.getClassLoader().getResourceAsStream("thor.sql").readAllBytes(), StandardCharsets.UTF_8).split(";")) {
            if (!statement.isBlank()) sql(DB, statement);
        }
        // Adds rows for the app, an ADMIN-level menu dm1 (role 2) and the dashboard dv9, all under
        // app example.
        sql(DB, "INSERT INTO thor_app(name,parent) VALUES('example',NULL)");
        sql(DB, "INSERT INTO thor_menus(id,label,name,link,parent_id,`order`,type,role,status,app) VALUES('dm1','Items','items','/items','',1,0,2,1,'example')");
        sql(DB, "INSERT INTO thor_datav(id,config,data,output,app) VALUES('dv9','{\"title\":\"dev board\"}','{\"k\":1}','{}','example')");
        // The zen-ready flag stays on only inside the try, and finally turns it off again.
        AppConfig.setZenReady(true);
        try {
            // Clearing first makes the admin's menus come from thor_menus, with dm1 at the head.
            ok(dev, "cleanMenu", "{}");
            assertEquals("dm1", ok(admin, "menus", "{}").getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString());
            // cached until cleanMenu, kept up to the user's role
            sql(DB, "INSERT INTO thor_menus(id,label,name,link,parent_id,`order`,type,role,status,app) VALUES('dm2','More','more','/more','',2,0,5,1,'example')");
            assertEquals(1, ok(dev, "menus", "{}").getAsJsonArray("data").size());
            ok(dev, "cleanMenu", "{}");
            // After cleanMenu the developer (5) sees both menus, while the admin (2) sees only
            // dm1, because dm2 needs role 5.
            assertEquals(2, ok(dev, "menus", "{}").getAsJsonArray("data").size());
            assertEquals(1, ok(admin, "menus", "{}").getAsJsonArray("data").size());

            // In this mode datav reads thor_datav, so dv9's config title comes back and an unknown
            // id fails.
            JsonObject dv = ok(admin, "datav", "{\"id\":\"dv9\"}").getAsJsonObject("data");
            assertEquals("dev board", dv.getAsJsonObject("config").get("title").getAsString());
            assertFalse(zen(admin, "datav", "{\"id\":\"none\"}").get("success").getAsBoolean());

            // list returns the n2 row under list, and its outputs name the create_gmt column in
            // the camel form createGmt.
            JsonObject row = ok(dev, "list", "{\"table\":\"admnote\",\"id\":\"n2\"}").getAsJsonObject("data");
            assertEquals("pear tart", row.getAsJsonArray("list").get(0).getAsJsonObject().get("title").getAsString());
            assertTrue(row.getAsJsonArray("outputs").toString().contains("createGmt"));
            // The call with createGmt succeeds, and two rows are expected in example_admnote
            // afterwards.
            ok(dev, "list", "{\"table\":\"admnote\",\"id\":\"n2\",\"createGmt\":2}");
            assertEquals(2, query(DB, "SELECT id FROM example_admnote").size());
        } finally {
            AppConfig.setZenReady(false);
        }
    }

    @Test
    void inbox() throws Exception {
        // the sender started with the application marks queued messages sent; a message to a list reaches neither inbox
        String uid = user("admadmin").get("id").toString(), devId = user("admdev").get("id").toString();
        // One ZenMessage is reused with a new title for each send, and each send to the admin
        // returns a non-null value.
        ZenMessage message = new ZenMessage("notice");
        for (int i = 0; i < 21; i++) {
            message.setTitle("hello" + i);
            assertNotNull(message.send(uid));
        }
        message.setTitle("to dev");
        // This message to the developer also carries a mobile number.
        message.setMobile("13800000002");
        message.send(devId);
        message.send(List.of(uid, devId));
        // Polls page 1 for up to 100 × 100 ms, about 10 seconds. The first page holds 20 messages,
        // so page 1 only fills once all 21 are stored.
        for (int i = 0; i < 100 && ok(admin, "message", "{\"page\":1}").getAsJsonArray("data").isEmpty(); i++) Thread.sleep(100);
        JsonArray first = ok(admin, "message", "{}").getAsJsonArray("data");
        // Newest first, hello20 leads the first page, leaving the oldest message alone on page 1.
        assertEquals(20, first.size());
        assertEquals("hello20", first.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(1, ok(admin, "message", "{\"page\":1}").getAsJsonArray("data").size());
        JsonArray forDev = ok(dev, "message", "{}").getAsJsonArray("data");
        // The developer's inbox holds only the direct message, not the list message.
        assertEquals(1, forDev.size());
        assertEquals("to dev", forDev.get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    void monitor() throws Exception {
        // The developer's monitor view has basic, db pool and thread data, and the admin is
        // refused.
        JsonObject all = ok(dev, "monitor", "{}").getAsJsonObject("data");
        assertEquals("example", all.getAsJsonObject("basic").get("appName").getAsString());
        assertTrue(all.getAsJsonArray("db").get(0).getAsJsonObject().has("poolName"));
        assertFalse(all.getAsJsonArray("threads").isEmpty());
        assertFalse(zen(admin, "monitor", "{}").get("success").getAsBoolean());
        // Passing the current thread id asks about one thread; only success is checked.
        ok(dev, "monitor", "{\"thread\":" + Thread.currentThread().getId() + "}");

        // points is a file next to the classpath config directory. Without it, the answer has no
        // data field.
        Path points = Paths.get(AdminTest.class.getClassLoader().getResource("config").toURI()).resolveSibling("points");
        assertFalse(ok(admin, "points", "{}").has("data"));
        Files.writeString(points, "p1,p2");
        try {
            assertEquals("p1,p2", ok(admin, "points", "{}").get("data").getAsString());
        } finally {
            // Deleted in finally, so later runs start without the file.
            Files.delete(points);
        }
    }

    @Test
    void tenants() throws Exception {
        // One hook serves both registry names: before fails when deny is sent, and after copies
        // the request's tenant into the result.
        IHook hook = new IHook() {
            public ZenResult before(ZenData data) {
                return data.isEmpty("deny") ? null : ZenResult.fail("denied");
            }

            public void after(ZenData data, ZenResult result) {
                result.put("tenant", data.getTenant());
            }
        };
        ComponentRegistry.hookRegistry().add("zenTenant", hook);
        ComponentRegistry.hookRegistry().add("tenantUser", hook);
        // The App header sets the tenant, so shop1 comes back.
        assertEquals("shop1", post("/api/zen/tenant", "{}", "Token", admin, "App", "shop1").getAsJsonObject("data").get("tenant").getAsString());
        assertEquals("denied", zen(admin, "tenantUser", "{\"deny\":1}").get("message").getAsString());
        // Without an App header, tenantUser reports tenant 1.
        assertEquals("1", ok(admin, "tenantUser", "{}").getAsJsonObject("data").get("tenant").getAsString());

        // what ZenApp.multiTenant(check) sets
        AppConfig.setMultiTenant(true);
        // The check refuses only the tenant named bad.
        RequestRouter.setTenantCheck(data -> !"bad".equals(data.getTenant()));
        try {
            assertEquals(1, ok(admin, "app", "{}").getAsJsonObject("data").get("multiTenant").getAsInt());
            String refused = ZenException.NO_PERMISSION.getMessage();
            // A refused tenant gets NO_PERMISSION's message on zen routes and on /do routes alike.
            assertEquals(refused, post("/api/zen/status", "{}", "App", "bad").get("message").getAsString());
            assertEquals(refused, post("/do/list/admnotes", "{}", "App", "bad").get("message").getAsString());
            assertEquals("example", post("/api/zen/status", "{}", "App", "good").get("message").getAsString());
        } finally {
            // Both settings are reset so later tests run without a tenant check.
            RequestRouter.setTenantCheck(null);
            AppConfig.setMultiTenant(false);
        }
    }
}
