/*
 * Runs the app's MongoDB mode against a stub server launched as a separate Java process, with a
 * driver client on the same stub to seed and inspect collections directly. Startup picks a free
 * port, launches the stub, waits for it, and starts the example with the mongoDB setting pointing
 * at it. The test methods share that one stub and database and insert distinct ids, so they do not
 * disturb each other whatever order they run in. The checks cover each /do/ API type, the
 * parameter-to-document conversion, ZenEngine's CRUD calls, and the unique-value check on a
 * hand-made schema.
 */
package app.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.velsavan.ZenEngine;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.JsonKit;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Mongo mode against stubs/MongoStub.java: the /do/ API types and ZenEngine on collections of the
 * database "example" (config/tables mgitem, mgowner).
 */
class MongoTest {
    /**
     * Held so the stub process can be killed after all tests have run.
     */
    static Process stub;
    static MongoClient client;
    static MongoDatabase db;

    @BeforeAll
    static void startAll() throws Exception {
        int mongoPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            mongoPort = socket.getLocalPort();
        }
        // The stub runs as a single-file source program under the same JVM and class path as the
        // tests, with the chosen port as its only argument.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "stubs/MongoStub.java", "" + mongoPort)
                .directory(new File(System.getProperty("user.dir"))).inheritIO().start();
        // Waits up to 300 × 100 ms = 30 s for the stub to listen before the client and the
        // application connect.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", mongoPort)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        String uri = "mongodb://127.0.0.1:" + mongoPort;
        client = MongoClients.create(uri);
        db = client.getDatabase("example");
        // Besides the Mongo URI, this still recreates the MariaDB database t_mongo and waits for
        // its zen_user table, because TestSupport.start always does both.
        TestSupport.start("t_mongo", "mongoDB", uri);
    }

    @AfterAll
    static void stopAll() {
        if (client != null) client.close();
        // Forcible destroy, because the stub has no shutdown request.
        if (stub != null) stub.destroyForcibly();
    }

    static JsonObject call(String api, String body) throws Exception {
        return TestSupport.post("/do/" + api, body);
    }

    /**
     * Returns the first match, or null when none exists, which is how deletions are checked.
     */
    static Document item(String name) {
        return db.getCollection("mgitem").find(Filters.eq("name", name)).first();
    }

    @Test
    void apiTypes() throws Exception {
        // Seeds the owner that the join checks below resolve through each item's owner field.
        db.getCollection("mgowner").insertOne(new Document("_id", "o1").append("title", "Owner One"));
        // put: echoes id and name, stores typed fields and the times
        JsonObject put = call("put/mgitem", "{\"name\":\"apple\",\"category\":\"fruit\",\"amount\":5,\"owner\":\"o1\",\"tags\":[1,2.5]}");
        assertTrue(put.get("success").getAsBoolean(), put.toString());
        String id = put.getAsJsonObject("data").get("id").getAsString();
        assertTrue(put.getAsJsonObject("data").has("createGmt"), put.toString());
        Document apple = item("apple");
        assertEquals(id, apple.get("_id"));
        // amount comes back as an Integer, while the tags list keeps each element's own type: the
        // whole 1 as a Long and 2.5 as a Double.
        assertEquals(5, apple.get("amount"));
        assertTrue(apple.getLong("create_gmt") > 0);
        assertEquals(List.of(1L, 2.5), apple.get("tags"));
        // unique check on name
        assertFalse(call("put/mgitem", "{\"name\":\"apple\",\"category\":\"x\",\"amount\":1}").get("success").getAsBoolean());
        // _import_: each listed row is inserted
        assertTrue(call("put/mgitem", "{\"_import_\":1,\"list\":[{\"name\":\"pear\",\"category\":\"fruit\",\"amount\":\"7\",\"owner\":\"o1\"},"
                + "{\"name\":\"leek\",\"category\":\"veg\",\"amount\":\"2\"}]}").get("success").getAsBoolean());
        // The imported "7" was a string in the request and is stored as the integer 7.
        assertEquals(7, item("pear").get("amount"));
        // The three documents are apple, pear and leek; the refused duplicate apple added nothing.
        assertEquals(3, db.getCollection("mgitem").countDocuments());

        // select: page with the total, sorted by amount
        JsonObject page = call("select/mgitem", "{\"category\":\"fruit\",\"pageSize\":1}").getAsJsonObject("data");
        assertEquals(2, page.get("total").getAsInt());
        assertEquals("apple", page.getAsJsonArray("list").get(0).getAsJsonObject().get("name").getAsString());
        // get
        JsonObject got = call("get/mgitem", "{\"name\":\"pear\"}").getAsJsonObject("data");
        assertEquals(7, got.get("amount").getAsInt());
        assertNotNull(got.get("id"));
        // list with an AND filter, and gp counts per category with no filter
        JsonArray list = call("list/mgitem", "{\"min\":6,\"category\":\"fruit\"}").getAsJsonArray("data");
        assertEquals(1, list.size());
        assertEquals("pear", list.get(0).getAsJsonObject().get("name").getAsString());
        // Groups come back with fruit (count 2) ahead of veg (count 1).
        JsonArray groups = call("list/mggp", "{}").getAsJsonArray("data");
        assertEquals("fruit", groups.get(0).getAsJsonObject().get("category").getAsString());
        assertEquals(2, groups.get(0).getAsJsonObject().get("count").getAsInt());
        // join: items of the category with their owner's title
        JsonObject join = call("join/mgitem", "{\"category\":\"fruit\"}").getAsJsonObject("data");
        assertEquals(2, join.get("total").getAsInt());
        // The owner's title arrives in the row under the key titleLeft.
        assertEquals("Owner One", join.getAsJsonArray("list").get(0).getAsJsonObject().get("titleLeft").getAsString());
        // the total counts the joined rows: leek has no owner, so none
        assertEquals(0, call("join/mgitem", "{\"category\":\"veg\"}").getAsJsonObject("data").get("total").getAsInt());
        // two conditions on each side: all four hold
        JsonObject both = call("join/mgitem", "{\"category\":\"fruit\",\"min\":6,\"title\":\"Owner One\",\"titleLike\":\"one\"}").getAsJsonObject("data");
        // Adding min 6 on the item side drops apple, leaving pear as the only fruit that meets all
        // four conditions.
        assertEquals(1, both.get("total").getAsInt());
        assertEquals("pear", both.getAsJsonArray("list").get(0).getAsJsonObject().get("name").getAsString());
        // a left condition on id reads the left row's _id
        assertEquals(2, call("join/mgitem", "{\"category\":\"fruit\",\"ownerId\":\"o1\"}").getAsJsonObject("data").get("total").getAsInt());
        // sum, and gp sums per category
        assertEquals(12, call("sum/mgitem", "{\"category\":\"fruit\"}").getAsJsonObject("data").get("amount").getAsInt());
        JsonArray sums = call("sum/mggp", "{}").getAsJsonArray("data");
        // Sums come back in category order: fruit 12 first, veg 2 (leek) second.
        assertEquals(12, sums.get(0).getAsJsonObject().get("total").getAsInt());
        assertEquals(2, sums.get(1).getAsJsonObject().get("total").getAsInt());
        // count
        assertEquals(1, call("count/mgitem", "{\"category\":\"veg\"}").get("data").getAsInt());

        // patch by id, then delete by id
        assertTrue(call("patch/mgitem", "{\"id\":\"" + id + "\",\"amount\":9}").get("success").getAsBoolean());
        // The patch changed only amount, from 5 to 9.
        assertEquals(9, item("apple").get("amount"));
        assertTrue(call("delete/mgitem", "{\"id\":\"" + id + "\"}").get("success").getAsBoolean());
        assertNull(item("apple"));
        // pear and leek remain after the delete.
        assertEquals(2, db.getCollection("mgitem").countDocuments());

        // gp counts and sums: items without a category form a group with no category key
        db.getCollection("mgitem").insertOne(new Document("_id", "nc").append("name", "plain").append("amount", 1));
        JsonArray counted = call("list/mggp", "{}").getAsJsonArray("data");
        // Three groups: fruit (pear), veg (leek) and the group without a category (plain).
        assertEquals(3, counted.size());
        assertTrue(counted.asList().stream().anyMatch(g -> !g.getAsJsonObject().has("category")));
        JsonArray summed = call("sum/mggp", "{}").getAsJsonArray("data");
        // The category-less group sorts last in the sums and totals plain's amount of 1.
        assertFalse(summed.get(2).getAsJsonObject().has("category"));
        assertEquals(1, summed.get(2).getAsJsonObject().get("total").getAsInt());
    }

    @Test
    void insertDocument() {
        // an id parameter without a value is skipped like any other null value
        ParameterValue id = new ParameterValue();
        id.setName("id");
        ParameterValue name = new ParameterValue();
        name.setName("name");
        name.setValue("fig");
        // With no _id key in the document, an insert of it would leave the id for the MongoDB
        // driver to assign.
        Document doc = MongoQueryBuilder.toDocument(List.of(id, name), SchemaCache.getTableSchema("mgitem"));
        assertFalse(doc.containsKey("_id"));
        assertEquals("fig", doc.get("name"));
    }

    @Test
    void zenEngine() {
        // These owners use ids z1 and z2, so they do not clash with o1 from apiTypes.
        db.getCollection("mgowner").insertMany(List.of(new Document("_id", "z1").append("title", "one").append("score", 1),
                new Document("_id", "z2").append("title", "two").append("score", 2)));
        ZenEngine engine = new ZenEngine();
        assertEquals("one", engine.get("mgowner", "z1").get("title"));
        Map<String, Object> byFilter = engine.get("mgowner", Map.of("title", "two"));
        // A row fetched by filter reports the document's _id under the key id.
        assertEquals("z2", byFilter.get("id"));

        engine.update("mgowner", "z1", Map.of("title", "uno"));
        // The first map is the change and the second the filter, so the owner titled "two" becomes
        // "dos".
        engine.update("mgowner", Map.of("title", "dos"), Map.of("title", "two"));
        List<JsonObject> rows = engine.selectByIds("mgowner", List.of("z1", "z2"));
        assertEquals(2, rows.size());
        assertEquals("uno", db.getCollection("mgowner").find(Filters.eq("_id", "z1")).first().get("title"));
        assertEquals("dos", db.getCollection("mgowner").find(Filters.eq("_id", "z2")).first().get("title"));
        assertTrue(rows.stream().anyMatch(r -> "dos".equals(r.get("title").getAsString())));

        engine.inc("mgowner", "z2", "score", 3);
        // 2 + 3 = 5: inc adds to the stored score rather than replacing it.
        assertEquals(5, db.getCollection("mgowner").find(Filters.eq("_id", "z2")).first().get("score"));
        engine.delete("mgowner", "z1");
        assertNull(db.getCollection("mgowner").find(Filters.eq("_id", "z1")).first());
    }

    @Test
    void uniqueCheckOnSnakeColumnWithCamelParameter() {
        // a put parameter named ownerCode is checked against the unique column owner_code, not dropped
        SchemaCache.getTableCache().put("mgcode", JsonKit.parse("{\"name\":\"mgcode\",\"columns\":[{\"name\":\"id\",\"type\":5},"
                + "{\"name\":\"owner_code\",\"type\":2}],\"indices\":[{\"index\":\"Unique\",\"columns\":[\"owner_code\"]}]}", TableSchema.class));
        db.getCollection("mgcode").insertOne(new Document("_id", "k1").append("owner_code", "K1"));
        ParameterValue code = new ParameterValue();
        code.setName("ownerCode");
        code.setValue("K2");
        assertTrue(SchemaBuilder.isUniqueValueFree("mgcode", List.of(code)));
        code.setValue("K1");
        // K1 now matches the seeded document k1, so the value is taken.
        assertFalse(SchemaBuilder.isUniqueValueFree("mgcode", List.of(code)));
    }
}
