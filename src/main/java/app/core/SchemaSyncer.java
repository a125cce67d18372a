/*
 * Builds, and optionally runs, the DDL that brings the database in line with the cached table
 * schemas. syncSchema gathers the cached schemas under their prefixed names and adds the built-in
 * tables when no zen pool exists. It then lists the existing tables: missing ones get a CREATE
 * TABLE from createTable, and present ones are compared column by column with describeTable's
 * output to produce ADD or CHANGE COLUMN statements. Each statement passes through appendSql,
 * which records it in the shared sql buffer and, when execute is set, runs it at once on its own
 * connection. The collected text is returned either way, and columns are never dropped.
 */
package app.core;

import com.google.common.base.Joiner;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaSyncer {

    /**
     * Built-in table schemas held as JSON text. syncSchema parses each into a TableSchema only
     * when DbConnection.hasZenPool() is false, and keys them by their own name, with no prefix.
     */
    private static final List<String> builtinTables = new ArrayList<String>() {
        {
            add("{\"name\":\"zen_user\",\"columns\":[{\"name\":\"id\",\"describe\":\"编号\",\"type\":5,\"required\":false,\"defaultValue\":\"\",\"length\":24},{\"name\":\"app_id\",\"describe\":\"所属应用\",\"type\":5,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"username\",\"describe\":\"用户名\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"mobile\",\"describe\":\"手机号码\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":18},{\"name\":\"pwd\",\"describe\":\"账户密码\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":300},{\"name\":\"nick\",\"describe\":\"昵称\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":100},{\"name\":\"tag\",\"describe\":\"用户标签\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":11},{\"name\":\"from\",\"describe\":\"用户来源\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":10},{\"name\":\"avatar\",\"describe\":\"用户头像\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":200},{\"name\":\"union_id\",\"describe\":\"平台ID\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":100},{\"name\":\"open_id\",\"describe\":\"开放平台ID\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":100},{\"name\":\"email\",\"describe\":\"联系邮箱\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":30},{\"name\":\"fm\",\"describe\":\"应用来源\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":30},{\"name\":\"create_gmt\",\"describe\":\"创建时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"update_gmt\",\"describe\":\"更新时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"meta\",\"describe\":\"标记信息\",\"type\":12,\"required\":false,\"defaultValue\":\"\"}],\"indices\":[{\"index\":\"Normal\",\"columns\":[\"mobile\"]},{\"index\":\"Normal\",\"columns\":[\"open_id\"]},{\"index\":\"Normal\",\"columns\":[\"union_id\"]}]}");
            add("{\"name\":\"zen_token\",\"columns\":[{\"name\":\"id\",\"describe\":\"编号\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":128},{\"name\":\"platform\",\"describe\":\"平台\",\"type\":1,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"expiretime\",\"describe\":\"超时时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"uid\",\"describe\":\"用户编号\",\"type\":5,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"create_gmt\",\"describe\":\"创建时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"update_gmt\",\"describe\":\"更新时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0}]}");
            add("{\"name\": \"zen_message\",\"columns\": [{\"name\": \"id\",\"describe\": \"编号\",\"type\": 5,\"required\": false,\"defaultValue\": \"\",\"length\": 24},{\"name\": \"template_id\",\"describe\": \"模板ID\",\"type\": 5,\"required\": false,\"defaultValue\": \"\",\"length\": 24},{\"name\": \"title\",\"describe\": \"标题\",\"type\": 2,\"required\": false,\"defaultValue\": \"\",\"length\": 200},{\"name\": \"link\",\"describe\": \"外链\",\"type\": 2,\"required\": false,\"defaultValue\": \"\",\"length\": 300},{\"name\": \"mobile\",\"describe\": \"手机号\",\"type\": 2,\"required\": false,\"defaultValue\": \"\",\"length\": 20},{\"name\": \"content\",\"describe\": \"\",\"type\": 10,\"required\": false,\"defaultValue\": \"\"},{\"name\": \"to\",\"describe\": \"接收人\",\"type\": 4,\"required\": false,\"defaultValue\": \"\"},{\"name\": \"from\",\"describe\": \"发送人\",\"type\": 2,\"required\": false,\"defaultValue\": \"\",\"length\": 24},{\"name\": \"create_gmt\",\"describe\": \"创建时间\",\"type\": 6,\"required\": false,\"defaultValue\": \"\",\"length\": 0},{\"name\": \"update_gmt\",\"describe\": \"更新时间\",\"type\": 6,\"required\": false,\"defaultValue\": \"\",\"length\": 0},{\"name\": \"status\",\"describe\": \"状态\",\"type\": 1,\"required\": false,\"defaultValue\": \"0\"}],\"indices\":[{\"index\":\"Normal\",\"columns\":[\"status\"]}]}");
            add("{\"name\":\"zen_config\",\"columns\":[{\"name\":\"name\",\"describe\":\"配置名称\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"content\",\"describe\":\"配置内容\",\"type\":12,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"app\",\"describe\":\"所属应用\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"create_gmt\",\"describe\":\"创建时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"update_gmt\",\"describe\":\"更新时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0}]}");
            add("{\"name\":\"zen_flow\",\"columns\":[{\"name\":\"id\",\"describe\":\"编号\",\"type\":5,\"required\":false,\"defaultValue\":\"\",\"length\":24},{\"name\":\"target_id\",\"describe\":\"对象ID\",\"type\":5,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"flow_id\",\"describe\":\"流程ID\",\"type\":5,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"creator\",\"describe\":\"创建人\",\"type\":8,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"params\",\"describe\":\"参数\",\"type\":4,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"status\",\"describe\":\"状态\",\"type\":1,\"required\":false,\"defaultValue\":\"\",\"length\":11},{\"name\":\"create_gmt\",\"describe\":\"创建时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"update_gmt\",\"describe\":\"更新时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"app\",\"describe\":\"所属应用\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":64},{\"name\":\"path\",\"describe\":\"路径\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":200},{\"name\":\"enable\",\"describe\":\"是否启用\",\"type\":1,\"required\":false,\"defaultValue\":\"\",\"length\":11}],\"indices\":[{\"index\":\"Normal\",\"columns\":[\"target_id\"]}]}");
            add("{\"name\":\"zen_pay\",\"columns\":[{\"name\":\"id\",\"describe\":\"编号\",\"type\":5,\"required\":false,\"defaultValue\":\"\",\"length\":24},{\"name\":\"order_id\",\"describe\":\"菜单名称\",\"type\":5,\"required\":false,\"defaultValue\":\"\",\"length\":24},{\"name\":\"channel\",\"describe\":\"支付渠道\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"type\",\"describe\":\"支付类型\",\"type\":1,\"required\":false,\"defaultValue\":0},{\"name\":\"status\",\"describe\":\"支付状态\",\"type\":1,\"required\":false,\"defaultValue\":0},{\"name\":\"scene\",\"describe\":\"业务场景\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"open_id\",\"describe\":\"三方用户ID\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":100},{\"name\":\"app_id\",\"describe\":\"三方应用ID\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":24},{\"name\":\"amount\",\"describe\":\"交易金额\",\"type\":7,\"required\":false,\"defaultValue\":0},{\"name\":\"trade_id\",\"describe\":\"平台交易编号\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":50},{\"name\":\"creator\",\"describe\":\"创建人\",\"type\":8,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"attach\",\"describe\":\"附加信息\",\"type\":12,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"result\",\"describe\":\"支付结果\",\"type\":12,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"create_gmt\",\"describe\":\"创建时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"update_gmt\",\"describe\":\"更新时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0}],\"indices\":[{\"index\":\"Normal\",\"columns\":[\"trade_id\"]},{\"index\":\"Normal\",\"columns\":[\"order_id\"]},{\"index\":\"Normal\",\"columns\":[\"creator\"]},{\"index\":\"Normal\",\"columns\":[\"status\"]}]}");
        }
    };

    private static final Logger log = LoggerFactory.getLogger(SchemaSyncer.class);
    /**
     * Per-call state that syncSchema sets before any statement is produced and that appendSql
     * reads, so createTable and appendSql depend on syncSchema having started the run.
     */
    private StringBuilder sql;
    private boolean execute=false;

    /**
     * 同步表结构
     */
    public final String syncSchema(Boolean execute) {
        this.execute=execute;
        Map<String, TableSchema> tables = SchemaCache.getTableCache();
        Map<String, TableSchema> allTables = new HashMap<>();
        // Cached schemas are keyed by their bare name; the configured prefix plus an underscore
        // gives the real table name, e.g. prefix "app" and key "order" become "app_order"; zen* tables keep their name.
        tables.forEach((key,value)->allTables.put(SqlApiQuery.tablePrefixed(key),value));
        // Built-in entries are put after the cached ones, so a built-in schema replaces a cached
        // schema whose prefixed name is the same.
        if (!DbConnection.hasZenPool()) {
            builtinTables.forEach(item -> {
                TableSchema tb = JsonKit.parse(item, TableSchema.class);
                allTables.put(tb.getName(), tb);
            });
        }
        sql = new StringBuilder();
        // If the table listing fails it comes back empty, and every schema table is then treated
        // as missing and given a CREATE TABLE.
        List<String> existTables = listTables();
        //遍历所有表是否存在
        for (String key : allTables.keySet()) {
            boolean notExists = true;
            TableSchema table = allTables.get(key);
            //表是否存在
            for (String name : existTables) {
                // A match also accepts the lowercased key, so the key "App_Order" matches an
                // existing table "app_order".
                if (key.equals(name) || key.toLowerCase().equals(name)) {
                    notExists = false;
                    break;
                }
            }
            if (notExists) {
                createTable(key, table);
            } else {
                //更新已存在字段
                List<DescribedColumn> curCols = describeTable(key);
                // Only columns named in the schema are considered; database columns absent from it
                // are left untouched.
                for (Column col : table.getColumns()) {
                    int action = 0;//0新增字段；1：更新字段；2：无需操作
                    for (DescribedColumn td : curCols) {
                        if (td.getName().equals(col.getName())) {
                            // An Integer column, once present, is never altered whatever type the
                            // database reports. Any other column is changed whenever the described
                            // type differs from sqlTypeOf, ignoring case.
                            if (col.getType() == FieldType.Integer.getCode())
                                action = 2;
                            else if (!td.getType().equalsIgnoreCase(ColumnValues.sqlTypeOf(col)))
                                action = 1;
                            else {
                                action = 2;//无需操作
                            }
                            break;
                        }
                    }
                    // action stays 0 when no described column has the same name. That covers a
                    // newly added schema column, and also every column when describeTable returned
                    // an empty list after a failed query.
                    if (action != 2) {
                        if (action == 0)
                            appendSql("ALTER TABLE `" + key + "` ADD COLUMN `" + col.getName() + "` " + ColumnValues.sqlTypeOf(col) + defaultOf(col) + ";");
                        if (action == 1)
                            appendSql("ALTER TABLE `" + key + "` CHANGE COLUMN `" + col.getName() + "` `" + col.getName() + "` " + ColumnValues.sqlTypeOf(col) + defaultOf(col) + "; ");
                    }
                }
            }
        }
        return sql.toString();
    }

    /**
     * The value is placed inside single quotes as it stands, so a default of "0" gives " DEFAULT
     * '0'". An empty default adds no DEFAULT clause at all.
     */
    private static String defaultOf(Column col) {
        return StringKit.isEmpty(col.getDefaultValue()) ? "" : " DEFAULT '" + col.getDefaultValue() + "'";
    }

    /**
     * Reads the DESC output by position: column 1 is the field name, 2 the type, 5 the default and
     * 6 the extra flags. On SQLException it logs the error and returns the rows read so far.
     */
    private static List<DescribedColumn> describeTable(String table) {
        List<DescribedColumn> data = new ArrayList<>();
        String desc = "desc `" + table + "`";
        DescribedColumn col;
        try (DbConnection conn = new DbConnection()) {
            ResultSet res = conn.prepare(desc).executeQuery();
            while (res.next()) {
                col = new DescribedColumn();
                String extra = res.getString(6);
                col.setName(res.getString(1).trim());
                // An auto-increment column is recorded with exactly the text sqlTypeOf gives
                // AutoInteger, so it compares equal instead of being rewritten on every sync.
                if (extra != null && extra.equalsIgnoreCase("auto_increment")) {
                    col.setType("int unsigned AUTO_INCREMENT UNIQUE");
                } else {
                    // MariaDB reports int(10)/bigint(20); the display width is dropped to compare with sqlTypeOf.
                    col.setType(res.getString(2).toLowerCase().trim().replaceFirst("int\\(\\d+\\)", "int"));
                }
                col.setDefValue(res.getString(5));
                data.add(col);
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage() + "详细sql:" + desc);
            log.error("{}执行异常{}", desc, e.getMessage());
        }
        return data;
    }

    /**
     * 创建新表
     */
    private void createTable(String table, TableSchema schema) {
        // Does nothing for an empty table name or a schema without a column list. Otherwise each
        // column gets its sqlTypeOf definition followed by its default clause.
        List<String> col = new ArrayList<>();
        if (StringKit.isEmpty(table) || schema.getColumns() == null) return;
        for (Column v : schema.getColumns()) {
            col.add("`" + v.getName() + "` " + ColumnValues.sqlTypeOf(v) + defaultOf(v));
        }
        //主键索引
        if (!schema.emptyColumn("id")) {
            col.add("PRIMARY KEY (id)");
        }
        // Tables are created with the utf8mb4 character set and the utf8mb4_unicode_ci collation.
        appendSql("CREATE TABLE `" + table + "`(" + Joiner.on(',').join(col)+ ") DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci; ");
    }

    /**
     * The statement is recorded even when running it fails. Failures are printed and logged and
     * syncing continues, so later statements may run against a table whose earlier change did not
     * apply.
     */
    private void appendSql(String command){
        sql.append(command);
        if(this.execute) {
            try (DbConnection conn = new DbConnection()) {
                conn.prepare(command).execute();
            } catch (SQLException e) {
                System.out.println(e.getMessage() + "详细sql:" + command);
                log.error("{}执行异常{}", command, e.getMessage());
            }
        }
    }

    /**
     * Takes the first column of each SHOW TABLES row, trimmed. On SQLException it returns the
     * names read so far, which may be none.
     */
    private static List<String> listTables() {
        List<String> data = new ArrayList<>();
        String show = "show tables;";
        try (DbConnection conn = new DbConnection()) {
            ResultSet res = conn.prepare(show).executeQuery();
            while (res.next()) {
                data.add(res.getString(1).trim());
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage() + "详细sql:" + show);
            log.error("{}执行异常{}", show, e.getMessage());
        }
        return data;
    }
}
