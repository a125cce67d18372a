/*
 * Reads records over JDBC and returns them as maps, JSON objects or ZenResult envelopes, driven by
 * API definitions, table models and app parents stored in the thor_api, thor_table and thor_app
 * tables. The static lookups load those definitions. The query methods first build a WhereValue
 * from the API's where definition and the request data. They then render it into SQL text with
 * SqlClauseBuilder and bind the same WhereValue into the prepared statement, so text and
 * parameters stay in step. Row values go through mapRow and putColumn, which pick a JDBC getter
 * from the column type code in a TableSchema.
 */
package app.core;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.PageEntity;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.domain.api.Relate;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.Index;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds no fields, so the instance methods depend only on their arguments and on static
 * configuration and caches, and one instance can serve concurrent calls.
 */
@Slf4j
public class SqlApiQuery
        implements ApiQuery {

    /**
     * 查询接口定义
     */
    public static ApiSchema findApiSchema(String type, String name) {
        // Scopes the lookup to the running application's name from AppConfig, and returns null
        // when no definition row exists or the lookup hits an SQLException.
        return queryApiSchema(type, name, AppConfig.getAppName());
    }

    /**
     * 从thor_api表查询接口定义
     */
    private static ApiSchema queryApiSchema(String type, String name, String app) {
        ApiSchema schema;
        // LIMIT 1 with no ORDER BY means that if several rows share the same name, type and app,
        // the database decides which one is returned.
        String sql = "SELECT `content`,`table_name` FROM `thor_api` WHERE `name`=? AND `type`=? AND `app`=? limit 1";
        try(DbConnection db = new DbConnection(true)) {
            PreparedStatement st = db.prepare(sql);
            // Placeholders are bound as name, type, app, which differs from the method's parameter
            // order of type, name, app; keep the two aligned if the SQL changes.
            st.setString(1, name);
            st.setString(2, type);
            st.setString(3, app);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                String json = rs.getString(1);
                // Join APIs deserialize into the JoinSchema subtype so join can read its
                // left-table settings; the table name from its own column overrides whatever the
                // JSON holds.
                if ("join".equals(type))
                    schema = JsonKit.parse(json, JoinSchema.class);
                else
                    schema = JsonKit.parse(json, ApiSchema.class);

                // When the JSON parses to null, that null is returned just as for a missing row.
                // Otherwise name and type are overwritten with the lookup keys, so the result
                // always reports what the caller asked for, whatever the stored JSON says.
                if (schema != null) {
                    schema.setTable(rs.getString(2));
                    schema.setName(name);
                    schema.setType(type);
                }
                return schema;
            }
            return null;
        } catch (SQLException e) {
            e.printStackTrace();
            log.error("{}{}{}",sql,name,name);
            return null;
        }
    }

    /**
     * 查询父项目，未设置时返回app本身
     */
    public static String findParentApp(String app) {
        // Unlike the other lookups, a database error here is rethrown as a RuntimeException
        // instead of turning into null.
        String sql = "SELECT `parent` FROM `thor_app` WHERE `name`=? limit 1";
        try(DbConnection db = new DbConnection(true)) {
            PreparedStatement st = db.prepare(sql);
            st.setString(1, app);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                String id = rs.getString(1);
                // A null or empty parent falls back to the app itself. For example, a row with
                // parent "" returns app, and a missing row also returns app at the next return.
                return StringKit.isEmpty(id) ? app : id;
            }
            return app;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 从thor_table表查询指定模型
     */
    public static TableSchema findTableSchema(String name, String app) {
        // Builds a TableSchema carrying only the name plus whatever column and index lists are
        // stored as JSON arrays in that row. It returns null when there is no row or on
        // SQLException.
        String sql = "SELECT `columns`,`indices` FROM `thor_table` WHERE `name`=? AND `app`=? limit 1";
        try(DbConnection db = new DbConnection(true)) {
            PreparedStatement st = db.prepare(sql);
            st.setString(1, name);
            st.setString(2, app);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                TableSchema table = new TableSchema();
                table.setName(name);
                String columns = rs.getString(1);
                String indices = rs.getString(2);
                // A null or empty cell skips the setter, so the corresponding list keeps whatever
                // default TableSchema gives it.
                if (!Strings.isNullOrEmpty(columns))
                    table.setColumns(JsonKit.parse(columns, new TypeToken<List<Column>>() {
                    }.getType()));
                if (!Strings.isNullOrEmpty(indices))
                    table.setIndices(JsonKit.parse(indices, new TypeToken<List<Index>>() {
                    }.getType()));

                return table;
            }
            return null;
        } catch (SQLException e) {
            e.printStackTrace();
            log.error("{}{}{}",sql,app,name);
            return null;
        }
    }

    /**
     * 获取单条记录
     */
    @Override
    public final Map<String, Object> getById(String table, String id) {
        // The table name is used exactly as given, with no tablePrefixed call, so callers must
        // pass the physical table name. Only the id is bound as a parameter.
        String q = "SELECT * FROM `" + table + "` WHERE `id`=? LIMIT 1";
        try(DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);
            st.setString(1, id);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                int colCount = md.getColumnCount();
                // Keys are the column labels run through StringKit.toCamelCase, and values are the
                // raw JDBC objects. If two labels convert to the same key, the later column
                // overwrites the earlier one in the HashMap.
                Map<String, Object> map = new HashMap<>();
                for (int i = 1; i <= colCount; i++) {
                    String cname = StringKit.toCamelCase(md.getColumnLabel(i));
                    Object col = rs.getObject(i);
                    map.put(cname, col);
                }
                return map;
            }
            return null;
        } catch (SQLException e) {
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 按字段查询单条记录
     */
    @Override
    public final Map<String, Object> getByFilter(String table, Map<String, String> fields) {
        // Each filter key is converted with StringKit.toSnakeName into a column name, and all
        // conditions are ANDed. The map needs at least one entry for the WHERE clause to have
        // content.
        List<String> ws = new ArrayList<>();

        for (String key : fields.keySet())
            ws.add("`" + StringKit.toSnakeName(key) + "`=?");

        String where = Joiner.on(" AND ").join(ws);
        String q = "SELECT * FROM `" + table + "` WHERE " + where + " LIMIT 1";

        try(DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);

            // The second walk over fields.keySet() must visit keys in the same order as the first
            // so that each value lands on its own placeholder; an unmodified map yields the same
            // iteration order. The counter starts at 1 because JDBC indices are 1-based, and it is
            // reused below for result columns.
            int i = 1;
            for (String key : fields.keySet()) {
                st.setString(i, fields.get(key));
                i++;
            }
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                int colCount = md.getColumnCount();
                Map<String, Object> map = new HashMap<>();
                for (i = 1; i <= colCount; i++) {
                    String cname = StringKit.toCamelCase(md.getColumnLabel(i));
                    Object col = rs.getObject(i);
                    map.put(cname, col);
                }
                return map;
            }
            return null;
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 查询单条json记录 get
     */
    @Override
    public final ZenResult get(ApiSchema api, ZenData data) {
        // The where definition is built before any SQL text, so the clause rendered below and the
        // values bound later both come from this one WhereValue.
        WhereValue wv = WhereBuilder.build(api.getWhere(), data);
        String table = api.getTable();
        String prefixedTable = tablePrefixed(table);
        String q = "SELECT " + selectColumns(api) + " FROM `" + prefixedTable + "`";

        // Passing null as the second argument leaves the columns unqualified; join passes a table
        // name in the same slot.
        String where = SqlClauseBuilder.buildWhere(wv, null);
        if (where != null) q += " WHERE " + where;

        // The order fragment is appended with no separator, so it carries its own leading space. A
        // null result adds no ordering.
        String sort = SqlClauseBuilder.buildOrder(api);
        if (sort != null) q += sort;
        // With no matching row, json stays null, and the call still succeeds with null data.
        q += " LIMIT 1";

        try(DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);
            SqlClauseBuilder.bindParams(st, null, wv);
            ResultSet rs = st.executeQuery();
            JsonObject json = null;
            if (rs.next()) {
                // data.getT() supplies the table model whose column type codes decide how each
                // output column is read.
                json = mapRow(api.getOutputs(), rs, data.getT());
            }
            return ZenResult.success(api.getMsg()).setData(json);
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 查询多条记录 listByIds
     */
    @Override
    public final List<JsonObject> listByIds(String table, List<String> ids) {
        // The model comes from SchemaCache under the unprefixed name, while the SQL uses the
        // prefixed one. When no model is cached the method returns null without querying.
        TableSchema tableSchema = SchemaCache.getTableSchema(table);
        if (tableSchema == null) return null;
        List<String> columns = new ArrayList<>();
        // Every model column is selected, in model order, and the same list later drives the
        // mapping, so select position i+1 matches list entry i.
        tableSchema.getColumns().forEach(x -> columns.add(x.getName()));

        String q = "SELECT `" + Joiner.on("`,`").join(columns) + "` FROM `";
        // Three ids give "?,?,?". An empty list still gets a single "?", because an empty IN ()
        // list would be malformed SQL. LIMIT 100 caps the rows, so a request with more than 100
        // ids returns at most 100 rows.
        q += tablePrefixed(table) + "` WHERE `id` IN (" + Joiner.on(",").join(Collections.nCopies(Math.max(ids.size(), 1), "?")) + ") " +
                "LIMIT 100";

        try ( DbConnection conn = new DbConnection() ) {
            PreparedStatement st = conn.prepare(q);
            // 空列表时绑定空字符串，不匹配任何记录
            if (ids.isEmpty()) st.setString(1, "");
            for (int i = 0; i < ids.size(); i++) st.setString(i + 1, ids.get(i));
            ResultSet rs = st.executeQuery();
            // mapRows gives null rather than an empty list when no row matches.
            return mapRows(columns, rs, tableSchema);
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 关联查询分页记录
     */
    @Override
    public final ZenResult join(JoinSchema join, ZenData data) {

        // Both the main and the left table names are prefixed, and relate supplies the column pair
        // for the ON condition.
        String mainTable = tablePrefixed(join.getTable());
        String leftTable = tablePrefixed(join.getLeft());
        Relate relate = join.getRelate();

        List<String> projections = new ArrayList<>();

        // Main-table outputs fill select positions 1..n, and left outputs follow from n+1. The
        // reads below depend on this order.
        join.getOutputs().forEach(col -> projections.add(mainTable + "." + col));

        List<String> outputLeft = join.getLeftOutput();
        if (outputLeft != null)
            outputLeft.forEach(col -> projections.add(leftTable + "." + col));

        // The main-table conditions are checked against the request's model, and the left-table
        // conditions against the cached model of the left table.
        TableSchema a = data.getT();

        String where = null;
        WhereValue wv = WhereBuilder.build(join.getWhere(), data, a, true);
        // wv can be null when no main condition applies, in which case where stays null.
        if (wv != null) where = SqlClauseBuilder.buildWhere(wv, mainTable);

        TableSchema b = SchemaCache.getTableSchema(join.getLeft());
        WhereValue wvLeft = WhereBuilder.build(join.getLeftWhere(), data, b, true);

        // With only left conditions, wvLeft replaces wv. With both, a new AND node holds main then
        // left, matching the text order "main AND left".
        if (wvLeft != null) {
            if (StringKit.isEmpty(where)) {
                where = SqlClauseBuilder.buildWhere(wvLeft, leftTable);
                wv = wvLeft;
            } else {
                where += " AND " + SqlClauseBuilder.buildWhere(wvLeft, leftTable);
                WhereValue both = new WhereValue();
                both.setRelate("AND");
                both.setChildren(new ArrayList<>(List.of(wv, wvLeft)));
                wv = both;
            }
        }

        int size = data.getPageSize();
        int page = data.getPageNumber();
        // Pages are zero-based: page 2 with size 20 gives offset 40, which returns rows 41 to 60.
        int off = page * size;
        PageEntity<JsonObject> pe = new PageEntity<>();
        pe.setPage(page);
        pe.setSize(size);

        // Sorting is by the left table's id, descending. Main rows with no left match have a NULL
        // left id.
        String q = "SELECT " + String.join(",", projections) + " FROM `" + mainTable + "`" +
                " LEFT JOIN `" + leftTable + "`" +
                " ON " + mainTable + "." + relate.getColumn() + "=" + leftTable + "." + relate.getLeftColumn() +
                (StringKit.isEmpty(where) ? "" : " WHERE " + where) +
                " ORDER BY " + leftTable + ".id DESC" +
                " LIMIT " + size +
                " OFFSET " + off;

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);
            // wv holds the main then the left-side conditions, so one bind over wv fills the
            // placeholders of both tables in the order they appear in the clause.
            SqlClauseBuilder.bindParams(st, null, wv);
            ResultSet rs = st.executeQuery();

            JsonObject j;
            List<String> columns = join.getOutputs();
            List<String> columnsLeft = join.getLeftOutput();
            TableSchema m1 = SchemaCache.getTableSchema(join.getTable());
            TableSchema m2 = SchemaCache.getTableSchema(join.getLeft());

            List<JsonObject> list = new ArrayList<>();
            while (rs.next()) {
                j = new JsonObject();
                // When either schema is missing the call fails before the mapping below reads it.
                if (m1 == null || m2 == null) return ZenResult.fail(join.getName() + "2: 模型不存在join");
                {
                    for (int k = 0; k < columns.size(); k++) {
                        String c = columns.get(k);
                        // Keys come from putColumn's camel-casing of the output name, and the type
                        // code comes from the main model's column. That column must exist in the
                        // model.
                        putColumn(j, c, m1.getColumn(c).getType(), rs, k + 1);
                    }
                    if (columnsLeft != null) {
                        // Left columns are keyed with a "Left" suffix so that a name present in
                        // both tables does not collide. With three main outputs, the first left
                        // column is read from position 4.
                        int idx = columns.size() + 1;
                        for (int k = 0; k < columnsLeft.size(); k++) {
                            String c = columnsLeft.get(k);
                            int type = m2.getColumn(c).getType();
                            putColumn(j, c + "Left", type, rs, k + idx);
                        }
                    }
                }
                list.add(j);
            }
            pe.setList(list);

            // The count repeats the same FROM, JOIN and WHERE without ORDER BY, LIMIT or OFFSET.
            // It therefore totals all matching joined rows, and the same wv is bound again on the
            // new statement.
            q = "SELECT COUNT(*) FROM `" + mainTable + "` LEFT JOIN `" + leftTable + "` ON " + mainTable + "." + relate.getColumn() + "=" + leftTable + "." + relate.getLeftColumn() + (StringKit.isEmpty(where) ? "" : " WHERE " + where);
            st = conn.prepare(q);
            SqlClauseBuilder.bindParams(st, null, wv);
            rs = st.executeQuery();

            // If the count returns no row, total keeps the PageEntity default.
            if (rs.next()) pe.setTotal(rs.getLong(1));
            return ZenResult.success(join.getMsg()).setData(pe);
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 查询列表 list
     */
    @Override
    public final ZenResult list(ApiSchema api, ZenData data) {

        String group = api.getGp();
        if (StringKit.isNotEmpty(group)) {
            // A non-empty group column turns list into a grouped count, and the normal paging
            // below is skipped.
            return selectGroupCount(api, data);
        }

        // The four-argument build gets the request's model along with the data, just as select,
        // count and sum do.
        WhereValue wv = WhereBuilder.build(api.getWhere(), data, data.getT(), true);

        String q = "SELECT " + selectColumns(api) + " FROM `" + tablePrefixed(api.getTable()) + "`";

        String where = SqlClauseBuilder.buildWhere(wv, null);
        String sort = SqlClauseBuilder.buildOrder(api);

        if (!Strings.isNullOrEmpty(where)) q += " WHERE " + where;
        if (sort != null) q += sort;

        int size = data.getPageSize();
        if (size > 100) size = 500;
        q += " LIMIT " + size + " OFFSET " + (data.getPageNumber() * size);

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);
            SqlClauseBuilder.bindParams(st, null, wv);
            ResultSet rs = st.executeQuery();
            // An empty page yields null data rather than an empty list, because mapRows returns
            // null.
            List<JsonObject> list = mapRows(api.getOutputs(), rs, data.getT());
            return ZenResult.success(api.getMsg()).setData(list);
        } catch (SQLException e) {
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 分页查询
     */
    @Override
    public final ZenResult select(ApiSchema api, ZenData data) {

        WhereValue wv = WhereBuilder.build(api.getWhere(), data, data.getT(), true);

        String q = "SELECT " + selectColumns(api) + " FROM `" + tablePrefixed(api.getTable()) + "`";

        String where = SqlClauseBuilder.buildWhere(wv, null);
        String sort = SqlClauseBuilder.buildOrder(api);

        if (!Strings.isNullOrEmpty(where)) q += " WHERE " + where;
        if (sort != null) q += sort;

        int size = data.getPageSize();
        int page = data.getPageNumber();
        // Zero-based paging: page 0 with size 10 gives OFFSET 0, and page 1 gives OFFSET 10.
        q += " LIMIT " + size + " OFFSET " + (page * size);

        PageEntity<JsonObject> pe = new PageEntity<>();
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);

            // The count query below reuses the same where and therefore the same bound values.
            SqlClauseBuilder.bindParams(st, null, wv);
            ResultSet rs = st.executeQuery();

            List<JsonObject> list = mapRows(api.getOutputs(), rs, data.getT());
            // The first result set is closed before the statement variable is reused for the count
            // query on the same connection.
            rs.close();
            pe.setList(list);

            // count(`id`) counts rows whose id is non-null, so the table needs an id column.
            q = "SELECT count(`id`) FROM `" + tablePrefixed(api.getTable()) + "`";

            if (!Strings.isNullOrEmpty(where)) q += " WHERE " + where;
            st = conn.prepare(q);
            SqlClauseBuilder.bindParams(st, null, wv);
            rs = st.executeQuery();

            if (rs.next()) pe.setTotal(rs.getLong(1));
            // Page and size echo the request values used for the LIMIT and OFFSET.
            pe.setPage(page);
            pe.setSize(size);

            return ZenResult.success(api.getMsg()).setData(pe);
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 查询记录数 count
     */
    @Override
    public final long count(ApiSchema api, ZenData data) {
        WhereValue wv = WhereBuilder.build(api.getWhere(), data, data.getT(), true);
        String q = "SELECT count(`id`) FROM `" + tablePrefixed(api.getTable()) + "`";
        String where = SqlClauseBuilder.buildWhere(wv, null);
        if (!Strings.isNullOrEmpty(where)) q += " WHERE " + where;

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);

            SqlClauseBuilder.bindParams(st, null, wv);
            ResultSet rs = st.executeQuery();

            // A count query normally returns one row, but 0 is the result if none comes back.
            if (rs.next()) return rs.getLong(1);
            return 0;
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 查询汇总 sum
     */
    @Override
    public final ZenResult sum(ApiSchema api, ZenData data) {

        WhereValue wv = WhereBuilder.build(api.getWhere(), data, data.getT(), true);

        List<String> cs = api.getOutputs();
        List<String> selectColumns = new ArrayList<>();

        String gp = api.getGp();
        // A non-empty group column hands the whole request to selectGroupSum.
        if (StringKit.isNotEmpty(gp)) return selectGroupSum(api, data);

        // Each output becomes its own SUM, in output order, so result position i+1 belongs to
        // output i.
        cs.forEach(c -> selectColumns.add("SUM(`" + c + "`)"));

        // Totals are put straight onto the result under camel-cased output names, not wrapped with
        // setData.
        ZenResult res = ZenResult.success();
        String q = "SELECT " + String.join(",", selectColumns) + " FROM `" + tablePrefixed(api.getTable()) + "`";
        String where = SqlClauseBuilder.buildWhere(wv, null);
        if (!Strings.isNullOrEmpty(where)) q += " WHERE " + where;

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);

            SqlClauseBuilder.bindParams(st, null, wv);
            ResultSet rs = st.executeQuery();

            if (rs.next()) {
                for (int i = 0; i < cs.size(); i++) {
                    String c = cs.get(i);
                    // Read as long. A SUM over no matching rows is SQL NULL, which getLong returns
                    // as 0.
                    res.put(StringKit.toCamelCase(c), rs.getLong(i + 1));
                }
            }
            return res;
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 分组统计
     */
    private static ZenResult selectGroupCount(ApiSchema api, ZenData data) {
        WhereValue wv = WhereBuilder.build(api.getWhere(), data, data.getT(), true);
        String gp = api.getGp();

        // Each result row holds the group value and the number of rows in that group, aliased num,
        // which sorting uses below.
        String q = "SELECT `" + gp + "`, COUNT(" + gp + ") AS num FROM `" + tablePrefixed(api.getTable()) + "`";

        String where = SqlClauseBuilder.buildWhere(wv, null);
        SqlClauseBuilder.buildOrder(api);

        if (!Strings.isNullOrEmpty(where)) q += " WHERE " + where;

        // Limited by page size with no offset, so only the largest groups, by row count, are
        // returned.
        q += (" GROUP BY " + gp + " ORDER BY num DESC LIMIT " + data.getPageSize());

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);
            SqlClauseBuilder.bindParams(st, null, wv);

            ResultSet rs = st.executeQuery();
            String name = StringKit.toCamelCase(gp);
            List<JsonObject> list = new ArrayList<>();

            while (rs.next()) {
                JsonObject obj = new JsonObject();
                // The group value is read as text under its camel-cased name, and its row count
                // goes under "count".
                obj.addProperty(name, rs.getString(1));
                obj.addProperty("count", rs.getInt(2));
                list.add(obj);
            }

            return ZenResult.success(api.getMsg()).setData(list);
        } catch (SQLException e) {
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * 分组求和
     */
    private static ZenResult selectGroupSum(ApiSchema api, ZenData data) {
        List<String> outputs = api.getOutputs();
        // Exactly one output is allowed; for example, two outputs return a failure without
        // querying.
        if (outputs.size() != 1)
            return ZenResult.fail("分组求和，只能包含一个求和字段");

        WhereValue wv = WhereBuilder.build(api.getWhere(), data, data.getT(), true);
        List<String> selectColumns = new ArrayList<>();

        String gp = api.getGp();
        // Select order is sum, count, group column, and the positional reads at 1, 2 and 3 below
        // rely on it.
        selectColumns.add("SUM(`" + outputs.get(0) + "`) AS sumNumber");
        selectColumns.add("COUNT(" + gp + ") AS countNumber");
        selectColumns.add(gp);

        ZenResult res = ZenResult.success();

        String q = "SELECT " + String.join(",", selectColumns) + " FROM `" + tablePrefixed(api.getTable()) + "`";
        String where = SqlClauseBuilder.buildWhere(wv, null);
        if (!Strings.isNullOrEmpty(where)) q += " WHERE " + where;
        // Groups are ranked by their sum, descending, and capped at the page size with no offset.
        q += (" GROUP BY " + gp + " ORDER BY sumNumber DESC LIMIT " + data.getPageSize());

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement st = conn.prepare(q);

            SqlClauseBuilder.bindParams(st, null, wv);
            ResultSet rs = st.executeQuery();
            List<JsonObject> list = new ArrayList<>();
            JsonObject obj;
            String name = StringKit.toCamelCase(gp);

            while (rs.next()) {
                obj = new JsonObject();
                // The sum is read as a float under "total", the row count goes under "count", and
                // the group value goes under its camel-cased name.
                obj.addProperty("total", rs.getFloat(1));
                obj.addProperty("count", rs.getLong(2));
                obj.addProperty(name, rs.getString(3));
                list.add(obj);
            }

            return res.setData(list);
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(q);
            throw new RuntimeException(e.getMessage() + "：" + q);
        }
    }

    /**
     * Consumes the cursor from its current position to the end. It returns null instead of an
     * empty list when there are no rows.
     */
    private static List<JsonObject> mapRows(List<String> columns, ResultSet rs, TableSchema schema) throws SQLException {
        List<JsonObject> list = new ArrayList<>();
        JsonObject json;

        while (rs.next()) {
            json = mapRow(columns, rs, schema);
            list.add(json);
        }

        if (list.isEmpty())
            return null;
        return list;
    }

    /**
     * Reads output i from result position i+1, which relies on the query selecting the outputs in
     * the same order. Every output must exist in the schema, or getColumn's result is dereferenced
     * for a missing column.
     */
    private static JsonObject mapRow(List<String> columns, ResultSet rs, TableSchema schema)
            throws SQLException {
        JsonObject json = new JsonObject();

        String c;
        for (int i = 0; i < columns.size(); i++) {
            c = columns.get(i);
            int type = schema.getColumn(c).getType();
            putColumn(json, c, type, rs, i + 1);
        }

        return json;
    }

    /**
     * Writes one column into json under its camel-cased name, choosing the getter by the model's
     * type code.
     */
    private static void putColumn(JsonObject json, String name, int type, ResultSet rs, int i) throws SQLException {
        name = StringKit.toCamelCase(name);

        // type为字段的类型编码
        switch (type) {
            // 按文本读取，空值不输出
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
                String text = rs.getString(i);
                if (!Strings.isNullOrEmpty(text)) {
                    json.add(name, new JsonPrimitive(text));
                }
                break;
            // 整数
            case 1:
            case 14:
                // An SQL NULL comes back from getInt as 0, so these codes output 0 rather than
                // omitting the key.
                json.add(name, new JsonPrimitive(rs.getInt(i)));
                break;
            // 长整数
            case 6:
            case 7:
            case 13:
            case 16:
                // As with the int case, NULL is output as 0L.
                json.add(name, new JsonPrimitive(rs.getLong(i)));
                break;
            // 浮点数
            case 3:
                // NULL is output as 0.0.
                json.add(name, new JsonPrimitive(rs.getFloat(i)));
                break;
            // json对象
            case 12:
                try {
                    String v = rs.getString(i);
                    if (StringKit.isNotEmpty(v))
                        json.add(name, JsonKit.parse(v));
                } catch (Exception ex) {
                    String s = "表" + name + "字段类型不是json类型，可能是list类型，请确认";
                    log.error(s);
                    System.out.println(s);
                    // Rethrowing the caught exception compiles under throws SQLException because
                    // the try body can only raise SQLException or unchecked exceptions.
                    throw ex;
                }
                break;
            // json数组
            case 15:
                try {
                    String v = rs.getString(i);
                    if (StringKit.isNotEmpty(v))
                        json.add(name, JsonKit.parseAsArray(v));
                } catch (Exception ex) {
                    String s = "表" + name + "字段类型不是list类型，可能是json类型，请确认";
                    log.error(s);
                    System.out.println(s);
                    throw ex;
                }
                break;
            default:
                // Unlike the text codes, addProperty keeps an SQL NULL as a JSON null, so the key
                // is still present.
                json.addProperty(name, rs.getString(i));
        }
    }

    /**
     * 加上表前缀
     */
    static String tablePrefixed(String table) {
        // The check is on the raw name, so "zen_user" (or any name starting with "zen") is used
        // unchanged, while "order" becomes the configured prefix, an underscore, then "order".
        if (table.startsWith("zen"))
            return table;
        return AppConfig.getPrefix() + "_" + table;
    }

    private static String selectColumns(ApiSchema api) {
        List<String> opts = api.getOutputs();
        // With no outputs the query selects all columns, but mapRow walks the empty output list,
        // so each row maps to an empty object. Outputs [id, name] give `id`,`name`.
        if (opts.isEmpty()) return "*";
        return "`" + Joiner.on("`,`").join(opts) + "`";
    }
}
