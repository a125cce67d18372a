/*
 * Exports an application's configuration from the database into target/classes/config under the
 * project directory. exportConfig first loads settings into AppConfig and starts the caches and
 * connection pools, since every later step reads through DbConnection. It then writes the table
 * schemas and writes one JSON file per API schema, after removing outputs, parameters, order and
 * where terms on columns for which the table schema's emptyColumn is true. Last it writes flows,
 * menus, one file per dv entry, and an app info file stamped with a build tag.
 */
package app.core;

import com.google.common.base.Strings;
import com.velsavan.domain.FlowConfig;
import com.velsavan.domain.Menu;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.domain.api.Parameter;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.Index;
import com.velsavan.domain.model.Order;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigExporter {
    private static final Logger logger = LoggerFactory.getLogger(ConfigExporter.class);

    /**
     * appName is the last dot-separated segment of clazz, so 'com.acme.shop' gives 'shop'. The
     * method returns quietly when initEnvironment fails. An SQL failure while loading schemas
     * escapes as RuntimeException. A failed write of flows, menus, dv or app files is only
     * printed, and the remaining files are still written.
     */
    public static void exportConfig(File appPath, String clazz) {
        String[] st = clazz.split("\\.");
        final String appName = st[st.length - 1];

        if (!initEnvironment()) {
            return;
        }

        // Later writers all put files inside this directory, so it is created with any missing
        // parents first.
        File targetClassesFile = new File(appPath, "target/classes/config");
        if (!targetClassesFile.exists()) {
            targetClassesFile.mkdirs();
        }

        // db is the key that thor_table rows are filtered on, and it is also stored as dbName in
        // the app file.
        String db = SqlApiQuery.findParentApp(appName);

        List<TableSchema> schemas = loadTableSchemas(db);

        SchemaCache.writeTablesFile(schemas, targetClassesFile);

        List<ApiSchema> apiSchemas = loadApiSchemas(appName, db);
        // Each API is matched to a loaded table by name. An API whose table was not loaded, for
        // example one skipped for a 'zen' prefix or for a parse error, keeps config null and gets
        // no file.
        apiSchemas.forEach( schema -> {
            // The output path is config/<type>/<name>, with one subdirectory per API type.
            File typeFile = new File(targetClassesFile, schema.getType());
            if (!typeFile.exists()) {
                typeFile.mkdir();
            }
            String config = null;
            for (TableSchema tableSchema : schemas) {
                String tableName = schema.getTable();
                if (tableSchema.getName().equals(tableName)) {
                    boolean changed = false;
                    List<String> outputs = schema.getOutputs();
                    if (null != outputs) {
                        // Entries are removed in place, so after a removal i steps back and size
                        // shrinks, and the element shifted into slot i is checked next. For
                        // outputs [a,b,c] with b flagged, b is removed and c is then checked at
                        // index 1.
                        for (int size = outputs.size(), i = 0; i < size; i++) {
                            if(tableSchema.emptyColumn(outputs.get(i))) {
                                outputs.remove(i);
                                i--;
                                size--;
                                changed = true;
                            }
                        }
                    }
                    List<Parameter> params = schema.getParams();
                    if (null != params) {
                        for (int size = params.size(), i = 0; i < size; i++) {
                            // Same in-place removal, matched on each parameter's name.
                            if(tableSchema.emptyColumn(params.get(i).getName())) {
                                params.remove(i);
                                i--;
                                size--;
                                changed = true;
                            }
                        }
                    }
                    Order order = schema.getOrder();
                    // An order on a flagged column is dropped entirely rather than replaced.
                    if (null != order && tableSchema.emptyColumn(order.getName())) {
                        schema.setOrder(null);
                        changed = true;
                    }
                    Where where = schema.getWhere();
                    if (null != where) {
                        pruneWhere(where.getExprs(), tableSchema, changed);
                    }

                    // The schema objects were pruned in place, so the serialised JSON leaves out
                    // the removed entries. Only the first table with a matching name is used.
                    config = JsonKit.stringify(schema);
                    break;
                }
            }
            if (null == config) return;
            File configFile = new File(typeFile, schema.getName());
            SchemaCache.writeTextFile(config, configFile);
        });

        List<FlowConfig> flows = FlowDao.listFlowsByApp(appName);
        File flowFile = new File(targetClassesFile, "flows");
        // Flows for the app are written as one JSON array to config/flows, replacing any earlier
        // file.
        try (FileWriter fileWriter = new FileWriter(flowFile)) {
            fileWriter.write(JsonKit.stringify(flows));
        } catch (IOException e) {
            e.printStackTrace();
        }

        MenuDao dao = MenuDao.getInstance();
        List<Menu> menus = dao.listMenus(appName);
        File menuFile = new File(targetClassesFile, "menus");
        try (FileWriter fileWriter = new FileWriter(menuFile)) {
            fileWriter.write(JsonKit.stringify(menus));
        } catch (IOException e) {
            e.printStackTrace();
        }
        dao = MenuDao.getInstance();
        List<Map<String, Object>> datavList = dao.listDatav(appName);
        if (!datavList.isEmpty()) {
            for (Map map : datavList) {
                // Each dv row map is serialised whole into a file named dv_ plus its id value, so
                // id 7 gives config/dv_7.
                File datavFile = new File(appPath, "target/classes/config/dv_" + map.get("id"));
                try (FileWriter fileWriter = new FileWriter(datavFile)) {
                    fileWriter.write(JsonKit.stringify(map));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Date now = new Date();
        File appFile = new File(targetClassesFile, "app");
        Map<String, String> info;
        // Keys from an existing app file are kept and only tag and dbName are overwritten. When
        // the file cannot be read, a fresh map is used instead.
        try {
            info = JsonKit.parseAsMap(IOKit.readToString(appFile.getPath()));
        } catch (IOException e) {
            info = new HashMap<>();
        }
        // The tag is the export time as ten digits: two-digit year, month, day, hour and minute.
        info.put("tag", DateKit.toString(now, "yyMMddHHmm"));
        info.put("dbName", db);

        try (FileWriter fileWriter = new FileWriter(appFile)) {
            fileWriter.write(JsonKit.stringify(info));
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the where tree. An entry with its own exprs list is a group and is descended into. A
     * leaf is removed when it names a non-empty column for which emptyColumn is true. Leaves
     * without a column are kept. A group whose children are all removed stays in place, now empty.
     */
    private static void pruneWhere(List<Where> where, TableSchema tableSchema, boolean changed) {
        if (null == where) return;
        for(int size = where.size(), i = 0; i < size; i++) {
            Where w = where.get(i);
            if (null != w.getExprs()) {
                pruneWhere(w.getExprs(), tableSchema, changed);
            } else {
                String column = w.getColumn();
                // Removal uses the same step-back indexing as the outputs list above.
                if (StringKit.isNotEmpty(column) && tableSchema.emptyColumn(column)) {
                    where.remove(i);
                    i--;
                    size--;
                    changed = true;
                }
            }
        }
    }

    /**
     * Reads the fixed file /etc/zeto/zen.properties as UTF-8 and copies each entry into AppConfig,
     * then initialises CacheKit and the connection pools. It returns false when the file is
     * missing or unreadable, and in that case neither the cache nor the pools are initialised.
     */
    private static boolean initEnvironment() {
        Properties properties = new Properties();
        File zenFile = new File("/etc/zeto/zen.properties");
        if (!zenFile.exists()) return false;
        try (InputStream input = new FileInputStream(zenFile);
             InputStreamReader inputStreamReader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            properties.load(inputStreamReader);
            properties.forEach((key, value) -> AppConfig.put(key.toString(), value.toString()));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // 初始化类
        CacheKit.init();
        DbConnection.initPools();
        return true;
    }

    /**
     * Turns every thor_table row for the given app key into a TableSchema. Columns and indices are
     * stored as JSON text and are parsed through the type tokens. A null or empty string leaves
     * that list unset. A row that fails to parse is reported on stderr and left out, while an SQL
     * failure aborts the whole load.
     */
    static List<TableSchema> loadTableSchemas(String dbName) {
        List<TableSchema> schemas = new ArrayList<>();
        // The cutoff is DateKit.now() minus 108000 (30 * 60 * 60), counted in DateKit.now()'s own
        // unit. A row whose update_gmt is later than this is marked changed.
        long gmt = DateKit.now() - 30 * 60 * 60;
        String sql = "SELECT `columns`,`indices`,`name`,`update_gmt` FROM `thor_table` WHERE `app`=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement pstmt = conn.prepare(sql);
            pstmt.setString(1, dbName);
            ResultSet resultSet = pstmt.executeQuery();
            while (resultSet.next()) {
                String name = resultSet.getString(3);
                // Tables whose names begin with 'zen' are never exported.
                if (name.startsWith("zen")) continue;
                try {
                    TableSchema s = new TableSchema();
                    String columns = resultSet.getString(1);
                    String indices = resultSet.getString(2);
                    s.setName(name);
                    s.setChanged(resultSet.getLong(4) > gmt);

                    List<Column> cols;
                    List<Index> idxs;
                    if (!Strings.isNullOrEmpty(columns)) {
                        cols = JsonKit.parse(columns, new ColumnListType().getType());
                        s.setColumns(cols);
                    }
                    if (!Strings.isNullOrEmpty(indices)) {
                        idxs = JsonKit.parse(indices, new IndexListType().getType());
                        s.setIndices(idxs);
                    }
                    schemas.add(s);
                } catch (Exception e) {
                    System.err.println(name + "---" + e.getMessage());
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return schemas;
    }

    /**
     * Loads the API definitions for appName whose table belongs to dbName. Because the WHERE
     * clause tests thor_table.app, APIs with no matching table row are dropped despite the LEFT
     * JOIN. A row that fails to parse, or parses to null, is skipped; a parse failure is also
     * printed to stderr.
     */
    private static List<ApiSchema> loadApiSchemas(String appName, String dbName) {
        List<ApiSchema> schemas = new ArrayList<>();
        String sql = "SELECT thor_api.content,thor_api.table_name,thor_api.type FROM thor_api" +
                " LEFT JOIN thor_table ON thor_api.table_name=thor_table.name" +
                " WHERE thor_api.app=? and thor_table.app=?";

        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement pstmt = conn.prepare(sql);
            pstmt.setString(1, appName);
            pstmt.setString(2, dbName);

            ResultSet resultSet = pstmt.executeQuery();
            while (resultSet.next()) {
                String tableName = resultSet.getString(2);
                String schemaType = resultSet.getString(3);
                try {
                    ApiSchema schema;
                    // Rows of type 'join' are parsed as JoinSchema and all other rows as
                    // ApiSchema.
                    if ("join".equals(schemaType)) {
                        schema = JsonKit.parse(resultSet.getString(1), JoinSchema.class);
                    } else {
                        schema = JsonKit.parse(resultSet.getString(1), ApiSchema.class);
                    }

                    if (null != schema) {
                        // The row's table_name replaces whatever table the JSON content held, so
                        // later matching uses the database value.
                        schema.setTable(tableName);
                        schemas.add(schema);
                    }
                } catch (Exception e) {
                    System.err.println(tableName + "---" + schemaType + "---" + e.getMessage());
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return schemas;
    }
}
