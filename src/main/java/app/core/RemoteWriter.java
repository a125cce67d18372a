/*
 * Runs the write side of schema-driven APIs against the database. insert, update and delete take
 * an ApiSchema and ZenData, while increment, updateById and deleteById take a table and an id
 * directly. The three schema methods return EXPIRE_FAIL when data.tenantInvalid() is true.
 * Otherwise they build SQL whose placeholders follow the order SqlClauseBuilder binds them in:
 * values first, then where conditions. Each call opens its own DbConnection in try-with-resources.
 * On SQLException the stack trace and the SQL are printed, and the error is then either turned
 * into a DUPLICATE result or rethrown unchecked.
 */
package app.core;

import com.google.common.base.Joiner;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.enums.ZenException;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RemoteWriter implements ApiExecutor {

    @Override
    public final ZenResult insert(ApiSchema schema, ZenData data) {
        if (data.tenantInvalid()) {
            return ZenResult.fail(ZenException.EXPIRE_FAIL);
        }
        // Column names are collected in the same order as the placeholders and the values, which
        // is the order bindParams uses, so each ? receives the value of the column named at its
        // position.
        List<String> refArray = new ArrayList<>();
        String sql;
        List<ParameterValue> values;
        {
            List<String> pieces = new ArrayList<>();
            final String tableName = tableName(schema.getTable());
            // buildParams drops parameters whose bound value is null, so their columns are left
            // out of the INSERT entirely rather than set to NULL.
            values = SqlClauseBuilder.buildParams(schema, data);
            for (ParameterValue x : values) {
                pieces.add("?");
                refArray.add(x.getName());
            }

            //唯一性检查
            if (!SchemaBuilder.isUniqueValueFree(schema.getTable(), values)) {
                // The uniqueness check runs before any connection is opened, so a clash found here
                // returns DUPLICATE without executing any SQL.
                return ZenException.DUPLICATE.asResult();
            }

            // For parameters name and age this yields INSERT INTO `T`(`name`,`age`)VALUES(?,?),
            // where T is the result of tableName.
            sql = "INSERT INTO `" + tableName + "`(" + "`" + Joiner.on("`,`").join(refArray) + "`)VALUES(" +
                    Joiner.on(',').join(pieces) + ")";
        }
        try (DbConnection p = new DbConnection()) {
            PreparedStatement st = p.prepare(sql);
            // No where value is passed, so binding covers only the inserted values, starting at
            // index 1.
            SqlClauseBuilder.bindParams(st, values, null);
            st.executeUpdate();
            LinkedHashMap<String, Object> outMap;
            List<String> names = schema.getOutputs();
            // The output map holds only outputs that match an inserted parameter, using the value
            // that was written. Unlike selectOutputs, it adds no id. With no outputs configured,
            // the result data is null.
            if (names != null && !names.isEmpty()) {
                LinkedHashMap<String, Object> tmp = new LinkedHashMap<>();
                names.forEach(k -> {
                    // The camel-cased output name is matched against the camel-cased parameter names
                    // and used as the key in the result.
                    String jsonName = StringKit.toCamelCase(k);
                    //先找出输入
                    for (ParameterValue x : values) {
                        // If two parameters camel-case to the same name, the later parameter's
                        // value replaces the earlier one under that key.
                        if (jsonName.equals(StringKit.toCamelCase(x.getName()))) {
                            tmp.put(jsonName, x.getValue());
                        }
                    }
                });
                outMap = tmp;
            } else {
                outMap = null;
            }
            return ZenResult.success(schema.getMsg()).setData(outMap);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
            System.out.println(sql);
            // Error code 1062 becomes a DUPLICATE failure result, which backs up the earlier
            // uniqueness check; any other SQL error is rethrown unchecked.
            if (sqlE.getErrorCode() == 1062) {
                return ZenResult.fail(ZenException.DUPLICATE);
            } else {
                throw new RuntimeException(sqlE);
            }
        }//catch
    }//fun

    /**
     * Updates the rows matched by the schema's where conditions with the non-null parameter
     * values, then returns outputs taken from the request data.
     */
    @Override
    public final ZenResult update(ApiSchema schema, ZenData data) {

        if (data.tenantInvalid()) {
            return ZenResult.fail(ZenException.EXPIRE_FAIL);
        }

        String sql;
        WhereValue w = WhereBuilder.build(schema.getWhere(), data);
        List<String> pieces = new ArrayList<>();
        List<ParameterValue> values = SqlClauseBuilder.buildParams(schema, data);
        for (ParameterValue x : values) {
            // SET placeholders come before the WHERE ones, matching bindParams: SET
            // `name`=?,`age`=? WHERE `id`=? binds name at 1, age at 2 and id at 3.
            pieces.add("`" + x.getName() + "`=?");
        }
        sql = "UPDATE `" + tableName(schema.getTable()) + "` SET " + Joiner.on(',').join(pieces) + " WHERE " +
                SqlClauseBuilder.buildWhere(w, null);


        try (DbConnection p = new DbConnection()) {
            PreparedStatement st = p.prepare(sql);
            SqlClauseBuilder.bindParams(st, values, w);
            st.executeUpdate();

            List<String> outputs = schema.getOutputs();
            // Outputs come from the request data, not from a re-read of the updated row.
            LinkedHashMap<String, Object> outMap = selectOutputs(data, outputs);

            return ZenResult.success(schema.getMsg()).setData(outMap);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
            System.out.println(sql);
            if (sqlE.getErrorCode() == 1062) {
                return ZenResult.fail(ZenException.DUPLICATE);
            } else {
                throw new RuntimeException(sqlE);

            }
        }//catch
    }

    /**
     * Deletes the rows matched by the schema's where conditions and returns outputs taken from the
     * request data.
     */
    @Override
    public final ZenResult delete(ApiSchema schema, ZenData data) {
        if (data.tenantInvalid()) {
            return ZenResult.fail(ZenException.EXPIRE_FAIL);
        }
        WhereValue w = WhereBuilder.build(schema.getWhere(), data);
        String sql = "DELETE FROM `" + tableName(schema.getTable()) + "` WHERE " +
                SqlClauseBuilder.buildWhere(w, null);
        try (DbConnection p = new DbConnection()) {
            PreparedStatement st = p.prepare(sql);
            // With no values to bind, the where conditions bind from index 1.
            SqlClauseBuilder.bindParams(st, null, w);
            st.executeUpdate();

            LinkedHashMap<String, Object> outMap = selectOutputs(data, schema.getOutputs());
            return ZenResult.success(schema.getMsg()).setData(outMap);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
            System.out.println(sql);
            // Unlike insert and update, no error code is turned into a result here; every SQL
            // error is rethrown unchecked.
            throw new RuntimeException(sqlE);
        }//catch
    }

    /**
     * Adds num to a counter column of the row with the given id. It first checks through
     * SchemaCache that the table and column exist, and either failed check throws before any SQL
     * is built.
     */
    @Override
    public final void increment(String table, String uuid, String countColumn, final int num) {
        TableSchema c = SchemaCache.getTableSchema(table);
        if (c == null) {
            throw new RuntimeException(table + "表不存在");
        }
        if (c.emptyColumn(countColumn)) {
            throw new RuntimeException(table + "表，缺少列" + countColumn);
        }
        // Column likes with num 3 gives `likes`=`likes`+3, num 0 gives `likes`=`likes`+0, and
        // num -2 gives `likes`=`likes`-2, with the minus sign coming from the number itself.
        String o = countColumn + "`=`" + countColumn + "`" + (num >= 0 ? "+" + num : num);
        // Only the id is a placeholder; the count expression is written into the SQL text itself.
        String sql = "UPDATE `" + tableName(table) + "` SET `" + o + " WHERE `id`=?";
        try (DbConnection p = new DbConnection()) {
            PreparedStatement st = p.prepare(sql);
            st.setString(1, uuid);
            st.executeUpdate();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
            System.out.println(sql);
            throw new RuntimeException(sqlE);
        }
    }

    /**
     * Sets each map entry on the row with the given id, converting keys to snake case, and always
     * stamps update_gmt with DateKit.now().
     */
    @Override
    public final void updateById(String table, String uuid, Map<String, Object> data) {
        List<String> pieces = new ArrayList<>();
        for (String x : data.keySet()) {
            pieces.add("`" + StringKit.toSnakeName(x) + "`=?");
        }
        // With keys a and b this gives UPDATE `t` SET `a`=?,`b`=?,`update_gmt`=? WHERE `id`=?, so
        // the values bind at 1 and 2, the time at 3 and the id at 4.
        String sql = "UPDATE `" + table + "` SET " + Joiner.on(",").join(pieces) + ",`update_gmt`=?" + " WHERE " + "`id`=?";

        try (DbConnection p = new DbConnection()) {
            PreparedStatement st = p.prepare(sql);
            int i = 1;
            // The keys are walked a second time to bind values, which relies on the unchanged map
            // yielding them in the same order as when the SET list was built.
            for (String k : data.keySet()) {
                Object value = data.get(k);
                if (value instanceof String) {
                    st.setString(i, value.toString());
                } else if (value instanceof Integer) {
                    st.setInt(i, (Integer) value);
                } else {
                    // Any value that is neither a String nor an Integer, a Long included, is bound
                    // as its JSON text from JsonKit.stringify.
                    st.setString(i, JsonKit.stringify(value));
                }
                i += 1;
            }
            // After the loop, i is the index of the update_gmt placeholder, and the id placeholder
            // follows it.
            st.setLong(i, DateKit.now());
            st.setString(i + 1, uuid);
            st.executeUpdate();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
            System.out.println(sql);
            throw new RuntimeException(sqlE);
        }
    }

    @Override
    public final void deleteById(String table, String uuid) {
        // As in updateById, the table name is used without the prefix.
        String sql = "DELETE FROM `" + table + "` WHERE id=?";
        try (DbConnection p = new DbConnection()) {
            PreparedStatement st = p.prepare(sql);
            st.setString(1, uuid);
            st.executeUpdate();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
            System.out.println(sql);
            throw new RuntimeException(sqlE);
        }
    }

    /**
     * Builds the result data for update and delete from the request rather than the database. It
     * returns null when no outputs are configured. Otherwise it returns a map keyed by camel-cased
     * output names, holding each value that data.getAsElement finds and skipping outputs for which
     * it returns null.
     */
    private static LinkedHashMap<String, Object> selectOutputs(ZenData data, List<String> outputs) {
        if (outputs != null && !outputs.isEmpty()) {
            LinkedHashMap<String, Object> o = new LinkedHashMap<>();
            {
                outputs.forEach(k -> {
                    String jsonName = StringKit.toCamelCase(k);
                    if (data.getAsElement(jsonName) != null) {
                        o.put(jsonName, data.getAsElement(jsonName));
                    }
                });
            }

            // The id is always included, taken from data.getId(), unless an output already
            // supplied it.
            if (!o.containsKey("id")) {
                o.put("id", data.getId());
            }
            return o;
        }
        return null;
    }

    // physical table name: configured prefix + "_" + logical name, zen* tables as they are
    private static String tableName(String t) {
        return SqlApiQuery.tablePrefixed(t);
    }
}
