/*
 * Caches table schemas by name and API schemas by request address in two process-wide synchronized
 * maps, filled on demand. In db mode they are loaded through ConfigExporter and SqlApiQuery,
 * otherwise parsed from JSON under config/. Nothing in this class removes entries. Two helpers
 * write a table list or plain text to files.
 */
package app.core;

import com.google.gson.reflect.TypeToken;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.JsonKit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Schema 和表结构的本地缓存管理。
 * 维护内存缓存（tableCache、apiCache）加速反复查询，并支持将内容写出到本地文件。
 */
public final class SchemaCache {

    /**
     * Keyed by table name; synchronizedMap guards each single get or put.
     */
    private static final Map<String, TableSchema> tableCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by the full request address, e.g. "join/orderUser".
     */
    private static final Map<String, ApiSchema> apiCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * 表结构缓存，为空时加载：数据库模式读 thor_table，否则读 classpath 下的 config/tables
     */
    public static synchronized Map<String, TableSchema> getTableCache() {
        // The method is synchronized, so concurrent first callers trigger one bulk load; if it
        // yields nothing, the next call tries again. For duplicate table names the later entry
        // wins.
        if (tableCache.isEmpty()) {
            List<TableSchema> tables = AppConfig.isDbMode() ? ConfigExporter.loadTableSchemas(AppConfig.currentApp())
                    : JsonKit.parse(IOKit.readFile("config/tables"), new TypeToken<List<TableSchema>>() {
                    }.getType());
            if (tables != null) tables.forEach(t -> tableCache.put(t.getName(), t));
        }
        return tableCache;
    }

    /**
     * 将表结构列表序列化为 JSON 写入指定目录下的 tables 文件。
     *
     * @param tables   表结构列表
     * @param outDir   输出目录
     */
    public static void writeTablesFile(List<TableSchema> tables, File outDir) {
        // Writes a file named "tables" in outDir, replacing any existing one; IO errors are
        // printed, not thrown.
        File outputFile = new File(outDir, "tables");
        try (FileWriter fw = new FileWriter(outputFile)){
            String tableInfo = JsonKit.stringify(tables);
            fw.write(tableInfo);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将文本内容写入指定文件。
     *
     * @param content 文本内容
     * @param outputFile 输出文件
     */
    public static void writeTextFile(String content, File outputFile) {
        try (FileWriter fw = new FileWriter(outputFile)){
            fw.write(content);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据请求地址获取 API Schema。优先查内存缓存：
     *
     * <p><b>数据库模式</b>：通过 SqlApiQuery 查询；
     * <b>否则</b>：从 config/ 目录读取 JSON 文件，
     * join 类型解析为 JoinSchema，其余解析为 ApiSchema，并放入缓存。</p>
     *
     * @param requestAddress 请求地址（类型/名称）
     * @return SQL 接口配置
     */
    public static ApiSchema getApiSchema(String requestAddress) {
        ApiSchema apiSchema = apiCache.get(requestAddress);
        if(apiSchema != null) {
            return apiSchema;
        }
        // The address must contain '/': a[0] is the type and a[1] the name, and any further
        // segments are ignored. "join/orderUser" reads config/join/orderUser and parses it as a
        // JoinSchema.
        String[] a = requestAddress.split("/");
        //数据库模式
        if(AppConfig.isDbMode()) {
            apiSchema = SqlApiQuery.findApiSchema(a[0], a[1]);
            // Misses are not cached, so a missing schema is looked up again on every call.
            if (apiSchema != null) apiCache.put(requestAddress, apiSchema);
            return apiSchema;
        }
        String schemaStr = IOKit.readFile("config/"+a[0]+"/"+a[1]);
        if(schemaStr != null) {
            ApiSchema schema;
            if("join".equals(a[0])) {
                schema = JsonKit.parse(schemaStr, JoinSchema.class);
            }
            else {
                schema = JsonKit.parse(schemaStr, ApiSchema.class);
            }
            apiCache.put(requestAddress, schema);
            return schema;
        }
        return null;
    }

    /**
     * 获取表结构 Schema。优先查内存缓存，未命中时仅在数据库模式下通过 SqlApiQuery 查询并缓存。
     *
     * @param table 表名
     * @return 表结构 Schema，不存在时返回 null
     */
    public static TableSchema getTableSchema(String table) {
        // getTableCache runs the bulk load first, so this lookup sees every loaded table.
        TableSchema schema = getTableCache().get(table);
        if(Objects.nonNull(schema)) {
            return schema;
        }
        if(AppConfig.isDbMode()) {
            schema = SqlApiQuery.findTableSchema(table, AppConfig.currentApp());
            // A table found individually is added to the shared cache for later calls.
            if (schema != null) tableCache.put(table, schema);
            return schema;
        }
        //非数据库模式不支持模型查询
        return null;
    }
}
