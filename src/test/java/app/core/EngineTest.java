/*
 * Tests the API engine when definitions and models are held in a zen database. startDbMode builds
 * that database from thor.sql, copies the classpath table models into thor_table and each API
 * definition into thor_api, and then starts the app with zenDbHost pointing at it. apiCalls posts
 * to every API type under /do/<type>/<name> and checks the rows straight in the business database;
 * FileModeTest reuses it together with row and the call helpers. The tests run in @Order order on
 * one database, so later ones rely on rows earlier ones left, such as apple deleted and P1 and B1
 * still present.
 */
package app.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.ZenEngine;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static app.core.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The API engine in database mode: definitions and models come from thor_api/thor_table/thor_app in
 * the zen database (zenDbHost), rows go to the business database. FileModeTest runs the same calls
 * from the classpath files.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EngineTest {
    static final String DB = "t_engine", ZEN = "t_engine_zen";
    /**
     * Each entry is type/name, which is both the classpath resource path under config/ and the
     * path after /do/.
     */
    static final String[] APIS = {"put/item", "put/cat", "select/item", "get/item", "list/item", "list/itemgp",
            "join/item", "sum/item", "sum/itemgp", "count/item", "count/secret", "patch/item", "delete/item", "get/ghost"};

    @BeforeAll
    static void startDbMode() throws Exception {
        sql(null, "DROP DATABASE IF EXISTS " + ZEN);
        sql(null, "CREATE DATABASE " + ZEN + " CHARACTER SET utf8mb4");
        for (String statement : resource("thor.sql").split(";")) {
            // Blank pieces, such as the text after the last semicolon, are skipped.
            if (!statement.isBlank()) sql(ZEN, statement);
        }
        sql(ZEN, "INSERT INTO thor_app(name,parent) VALUES('example',NULL)");
        for (JsonElement t : JsonKit.parseAsArray(resource("config/tables"))) {
            JsonObject table = t.getAsJsonObject();
            // A model without indices stores NULL in the indices column.
            sql(ZEN, "INSERT INTO thor_table(name,app,columns,indices,update_gmt) VALUES(?,'example',?,?,0)", table.get("name").getAsString(),
                    table.get("columns").toString(), table.has("indices") ? table.get("indices").toString() : null);
        }
        for (String api : APIS) {
            // name, type and table live in their own columns, the rest in content
            JsonObject schema = JsonKit.parse(resource("config/" + api));
            // remove returns the removed element. For "put/item" the row gets name item, type put,
            // the table from the file and the remaining JSON as content.
            String table = schema.remove("table").getAsString();
            schema.remove("name");
            schema.remove("type");
            sql(ZEN, "INSERT INTO thor_api(name,type,app,table_name,content) VALUES(?,?,'example',?,?)", api.split("/")[1],
                    api.split("/")[0], table, schema.toString());
        }
        // The app is started on the business database, with key-value pairs that point zenDbHost,
        // zenDbUser and zenDbPasswd at the zen database.
        TestSupport.start(DB, "zenDbHost", JDBC + ZEN, "zenDbUser", "zen", "zenDbPasswd", "zen");
    }

    static String resource(String name) throws Exception {
        // A missing resource yields a null stream, so readAllBytes fails with a
        // NullPointerException.
        try (InputStream in = EngineTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JsonObject call(String api, String body, String... headers) throws Exception {
        // A null answer means the response could not be parsed; the API name is the failure
        // message.
        JsonObject answer = post("/do/" + api, body, headers);
        assertNotNull(answer, api);
        return answer;
    }

    static JsonObject data(String api, String body) throws Exception {
        JsonObject answer = call(api, body);
        // Like call, but it also requires success to be true and shows the whole answer when it is
        // not.
        assertTrue(answer.get("success").getAsBoolean(), api + " " + answer);
        return answer;
    }

    static Map<String, Object> row(String db, String code) throws Exception {
        // code is used as the lookup key; the first matching row is returned, or null when there
        // is none.
        List<Map<String, Object>> rows = query(db, "SELECT * FROM example_item WHERE code=?", code);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Every API type over /do, then the rows in the database. Shared with FileModeTest.
     */
    static void apiCalls(String db) throws Exception {
        // Two categories: c1 fruit and c2 veg, which the join, group and count checks below rely
        // on.
        data("put/cat", "{\"id\":\"c1\",\"name\":\"fruit\"}");
        data("put/cat", "{\"id\":\"c2\",\"name\":\"veg\"}");
        // put: the id, the tenant (App header), the day and the times come from the server
        JsonObject put = call("put/item", "{\"title\":\"apple\",\"catId\":\"c1\",\"price\":3,\"amount\":300,\"code\":\"A1\"}", "App", "shop1");
        // The id the server generated is kept for the get, patch and delete calls later.
        String apple = put.getAsJsonObject("data").get("id").getAsString();
        assertEquals("apple", put.getAsJsonObject("data").get("title").getAsString());
        assertEquals("c1", put.getAsJsonObject("data").get("catId").getAsString());
        Map<String, Object> a1 = row(db, "A1");
        assertEquals(apple, a1.get("id"));
        assertEquals("shop1", a1.get("tenant"));
        // day must equal DateKit.today(), and create_gmt must be within 60 units of DateKit.now().
        assertEquals(DateKit.today(), ((Number) a1.get("day")).longValue());
        assertTrue(Math.abs(DateKit.now() - ((Number) a1.get("create_gmt")).longValue()) < 60);
        data("put/item", "{\"title\":\"pear\",\"catId\":\"c1\",\"price\":5,\"amount\":500,\"code\":\"P1\"}");
        data("put/item", "{\"title\":\"leek\",\"catId\":\"c2\",\"price\":2,\"amount\":200,\"code\":\"L1\"}");
        // A second item with code L1 is refused with the DUPLICATE message.
        assertEquals(ZenException.DUPLICATE.getMessage(), call("put/item", "{\"title\":\"dup\",\"code\":\"L1\"}").get("message").getAsString());
        // _import_ with a list inserts several rows in one call; the prices are sent as strings.
        data("put/item", "{\"_import_\":1,\"list\":[{\"title\":\"b1\",\"catId\":\"c2\",\"price\":\"7\",\"code\":\"B1\"},"
                + "{\"title\":\"b2\",\"catId\":\"c2\",\"price\":\"8\",\"code\":\"B2\"}]}");
        // Three single puts plus two imported rows give 5; the refused duplicate added nothing.
        assertEquals(5L, query(db, "SELECT count(*) n FROM example_item").get(0).get("n"));
        assertEquals("b2", row(db, "B2").get("title"));

        // select: a page with the total; page 1 of size 1 holds the second of the two matches (ascending price)
        JsonObject page = data("select/item", "{\"keyword\":\"p\",\"page\":1,\"pageSize\":1}").getAsJsonObject("data");
        assertEquals(2, page.get("total").getAsInt());
        assertEquals("pear", page.getAsJsonArray("list").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("apple", data("get/item", "{\"id\":\"" + apple + "\"}").getAsJsonObject("data").get("title").getAsString());
        // Prices 5 and 7 both match, so the bounds are inclusive: pear and b1 pass, while apple
        // (3), leek (2) and b2 (8) do not.
        JsonArray list = data("list/item", "{\"minPrice\":5,\"maxPrice\":7}").getAsJsonArray("data");
        assertEquals(List.of("b1", "pear"), list.asList().stream().map(e -> e.getAsJsonObject().get("title").getAsString()).toList());
        // The first group is c2, which holds leek, b1 and b2, hence the count of 3.
        JsonObject group = data("list/itemgp", "{}").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("c2", group.get("catId").getAsString());
        assertEquals(3, group.get("count").getAsInt());
        // Price at least 3 among the fruit items gives apple and pear, so the total is 2; nameLeft
        // comes from the joined category name.
        JsonObject join = data("join/item", "{\"minPrice\":3,\"catName\":\"fruit\"}").getAsJsonObject("data");
        assertEquals(2, join.get("total").getAsInt());
        assertEquals("fruit", join.getAsJsonArray("list").get(0).getAsJsonObject().get("nameLeft").getAsString());
        JsonObject sum = data("sum/item", "{}");
        // Price sum is 3+5+2+7+8 = 25, and amount sum is 300+500+200 = 1000, since the imported
        // rows carry no amount.
        assertEquals(25, sum.getAsJsonObject("data").get("price").getAsInt(), sum.toString());
        assertEquals(1000, sum.getAsJsonObject("data").get("amount").getAsInt());
        JsonObject sumGroup = data("sum/itemgp", "{}").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("c2", sumGroup.get("catId").getAsString());
        // In c2 the prices 2, 7 and 8 add up to 17.
        assertEquals(17, sumGroup.get("total").getAsInt());
        // Category c1 holds apple and pear, so the count is 2.
        assertEquals(2, data("count/item", "{\"catId\":\"c1\"}").get("data").getAsInt());

        // patch and delete, checked in the database
        // a missing condition of patch still binds (as NULL) and matches nothing
        data("patch/item", "{\"id\":\"" + apple + "\",\"title\":\"nocode\"}");
        // The first patch lacked code, so the row keeps its title.
        assertEquals("apple", row(db, "A1").get("title"));
        // With both id and code matching, title and price change together.
        data("patch/item", "{\"id\":\"" + apple + "\",\"code\":\"A1\",\"title\":\"apple2\",\"price\":9}");
        assertEquals("apple2", row(db, "A1").get("title"));
        assertEquals(9L, ((Number) row(db, "A1").get("price")).longValue());
        data("delete/item", "{\"id\":\"" + apple + "\"}");
        assertNull(row(db, "A1"));

        // An unknown API name, a protected API called without a token, and an API whose model has
        // no table definition each answer their own message.
        assertEquals(ZenException.ENGINE_API_NOT_FOUND.getMessage(), call("get/nothere", "{}").get("message").getAsString());
        assertEquals(ZenException.NO_LOGIN.getMessage(), call("count/secret", "{}").get("message").getAsString());
        assertEquals("ghost模型不存在", call("get/ghost", "{\"id\":\"x\"}").get("message").getAsString());
    }

    @Test
    @Order(1)
    void apiTypesOverHttp() throws Exception {
        apiCalls(DB);
        // sign-in reads zen_user and zen_token from the zen database that thor.sql makes
        String token = login(ZEN, "engdev", "Passw0rd1", ZenRole.DEVELOPER.value());
        assertTrue(call("count/secret", "{}", "Token", token).get("success").getAsBoolean());
    }

    @Test
    @Order(2)
    void zenEngineAsApplicationCallsIt() throws Exception {
        // The engine the app uses, called directly from Java. get, update and delete take full
        // table names, while inc, selectByIds and execute take the model or API name.
        ZenEngine engine = AppStarter.getEngine();
        String pear = (String) row(DB, "P1").get("id"), b1 = (String) row(DB, "B1").get("id");
        assertEquals("pear", engine.get("example_item", pear).get("title"));
        assertEquals(pear, engine.get("example_item", Map.of("code", "P1")).get("id"));
        engine.update("example_item", pear, new HashMap<>(Map.of("title", "pear2")));
        // The where map selects B1 by code, so its price changes from 7 to 6.
        engine.update("example_item", new HashMap<>(Map.of("price", 6)), Map.of("code", "B1"));
        engine.inc("item", pear, "price", 4);
        assertEquals("pear2", row(DB, "P1").get("title"));
        assertEquals(9L, ((Number) row(DB, "P1").get("price")).longValue());
        assertEquals(6L, ((Number) row(DB, "B1").get("price")).longValue());
        assertEquals(2, engine.selectByIds("item", List.of(pear, b1)).size());
        assertEquals("pear2", engine.selectEntityByIds("item", List.of(pear), Map.class).get(0).get("title"));
        ZenData data = ZenData.create();
        data.getOrigin().addProperty("catId", "c1");
        // Apple was deleted in the first test, so only pear is left in c1 and the count is 1.
        assertEquals(1L, ((Number) engine.execute("count/item", data).getData()).longValue());
        engine.delete("example_item", b1);
        assertNull(row(DB, "B1"));

        // zen_ tables are left alone
        sql(DB, "CREATE TABLE zen_probe(id char(24), title varchar(20), update_gmt bigint)");
        sql(DB, "INSERT INTO zen_probe VALUES('p1','kept',0)");
        assertNull(engine.get("zen_probe", "p1"));
        engine.update("zen_probe", "p1", new HashMap<>(Map.of("title", "changed")));
        engine.delete("zen_probe", "p1");
        assertEquals("kept", query(DB, "SELECT title FROM zen_probe WHERE id='p1'").get(0).get("title"));
    }

    @Test
    @Order(3)
    void refusedWritesAndNullWhere() throws Exception {
        // a price that is not a number is refused, not stored as null
        JsonObject bad = call("put/item", "{\"title\":\"bad\",\"price\":\"cheap\",\"code\":\"X1\"}");
        assertFalse(bad.get("success").getAsBoolean(), bad.toString());
        assertNull(row(DB, "X1"));
        // bindWhereOnly with includeNull binds a null leaf as NULL
        WhereValue leaf = new WhereValue();
        leaf.setName("code");
        leaf.setType(2);
        // No value is set, so the leaf is null; with includeNull it binds NULL, and code = NULL
        // matches no row in SQL, giving a count of 0.
        leaf.setOperator(CompareOp.Eq);
        try (DbConnection db = new DbConnection()) {
            // buildWhere turns the leaf into the SQL condition text, and bindWhereOnly then fills
            // its parameter.
            PreparedStatement st = db.prepare("SELECT count(*) FROM example_item WHERE " + SqlClauseBuilder.buildWhere(leaf, null));
            SqlClauseBuilder.bindWhereOnly(st, null, leaf, true);
            ResultSet rs = st.executeQuery();
            assertTrue(rs.next());
            assertEquals(0, rs.getLong(1));
        }
        // a put refused as a duplicate starts no flow
        ConfigKit.self("flows", JsonKit.parse("{\"flowitem\":\"put/item\"}"));
        assertEquals(ZenException.DUPLICATE.getMessage(), call("put/item", "{\"title\":\"dup\",\"code\":\"P1\"}").get("message").getAsString());
        assertTrue(query(ZEN, "SELECT id FROM zen_flow WHERE flow_id='flowitem'").isEmpty());
    }
}
