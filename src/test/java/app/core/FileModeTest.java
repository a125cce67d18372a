/*
 * Starts the app without zenDbHost, so API definitions and models come from the classpath config
 * files. It then runs EngineTest.apiCalls against its own database and checks the tables the
 * start-up schema sync made. The second test changes the cached model of item in memory and drops
 * zen_pay, then runs SchemaSyncer directly to see columns added, changed and the missing table
 * recreated. Both tests run in @Order order and share the database and the model cache.
 */
package app.core;

import com.velsavan.domain.model.Column;
import com.velsavan.enums.ZenException;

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
 * File mode (no zenDbHost): definitions from config/&lt;type&gt;/&lt;name&gt;, models from config/tables on
 * the classpath; the start-up schema sync makes the example_* and zen_* tables.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileModeTest {
    static final String DB = "t_filemode";

    @BeforeAll
    static void startFileMode() throws Exception {
        // Only the database is given, with no zen settings, which puts the app in file mode.
        TestSupport.start(DB);
    }

    /**
     * Maps each column name to its full type as MySQL reports it, such as varchar(50), read from
     * information_schema.
     */
    static Map<String, String> columnTypes(String table) throws Exception {
        Map<String, String> types = new HashMap<>();
        for (Map<String, Object> c : query(null, "SELECT column_name n, column_type t FROM information_schema.columns WHERE table_schema=? AND table_name=?", DB, table)) {
            types.put((String) c.get("n"), (String) c.get("t"));
        }
        return types;
    }

    @Test
    @Order(1)
    void apiTypesOverHttp() throws Exception {
        EngineTest.apiCalls(DB);
        // a signed-in user: uid comes from the server; a role above the user's answers NO_PERMISSION
        String token = login(DB, "fm_sign", "Passw0rd1", 1);
        String uid = (String) query(DB, "SELECT id FROM zen_user WHERE username='fm_sign'").get(0).get("id");
        assertTrue(post("/do/put/item", "{\"title\":\"mine2\",\"code\":\"M2\"}", "Token", token).get("success").getAsBoolean());
        assertEquals(uid, EngineTest.row(DB, "M2").get("creator"));
        // count/secret needs a role above this user's, so the signed-in call answers NO_PERMISSION
        // rather than NO_LOGIN.
        assertEquals(ZenException.NO_PERMISSION.getMessage(), post("/do/count/secret", "{}", "Token", token).get("message").getAsString());
    }

    @Test
    @Order(2)
    void schemaSyncCreatesAndChangesTables() throws Exception {
        List<Map<String, Object>> tables = query(null, "SELECT table_name n FROM information_schema.tables WHERE table_schema=?", DB);
        List<Object> names = tables.stream().map(t -> t.get("n")).toList();
        assertTrue(names.containsAll(List.of("example_item", "example_cat", "zen_user", "zen_token", "zen_message", "zen_config", "zen_flow", "zen_pay")), names.toString());
        assertEquals("varchar(50)", columnTypes("example_item").get("title"));

        // a new column and a longer one in the model: the next sync adds and changes them
        List<Column> columns = SchemaCache.getTableSchema("item").getColumns();
        columns.stream().filter(c -> c.getName().equals("title")).findFirst().orElseThrow().setLength(80);
        Column note = new Column();
        note.setName("note");
        note.setType(FieldType.Text.getCode());
        columns.add(note);
        // Dropping zen_pay makes the sync recreate it, as checked by columnTypes("zen_pay") below.
        sql(DB, "DROP TABLE zen_pay");
        // The returned text holds the DDL the sync produced; the column types read afterwards show
        // it was applied.
        String ddl = new SchemaSyncer().syncSchema(true);
        assertTrue(ddl.contains("ADD COLUMN `note`") && ddl.contains("CHANGE COLUMN `title`"), ddl);
        Map<String, String> types = columnTypes("example_item");
        assertEquals("varchar(80)", types.get("title"));
        assertEquals("text", types.get("note"));
        assertFalse(columnTypes("zen_pay").isEmpty());
        // nothing left to do afterwards
        assertEquals("", new SchemaSyncer().syncSchema(true));
    }
}
