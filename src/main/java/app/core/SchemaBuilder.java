/*
 * Builds default ApiSchema objects for a table: a list query, a select-by-id query and a count
 * query used for duplicate checks. Conditions are Where trees with CompareOp codes, and column and
 * index data come from SchemaCache.getTableSchema. isUniqueValueFree builds its count schema over
 * one unique index. It then binds request values with ParamBinder and asks ComponentRegistry's
 * data engine how many rows match.
 */
package app.core;

import com.velsavan.ZenData;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.model.Index;
import com.velsavan.domain.model.Order;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自动 Schema 构建器。
 * 根据表结构信息生成默认的列表和查询 Schema，
 * 并提供唯一索引的冲突检测。
 */
public final class SchemaBuilder {

    /**
     * 构建列表查询 Schema，包含按 id 排序和 title 模糊查询。
     * 输出 id 和 title 字段，body 中的参数自动为每个字段生成等值 where 条件。
     *
     * @param table 表名
     * @param body 请求体参数（可选，为每个字段生成等值查询条件）
     * @return API Schema
     */
    public static ApiSchema buildListSchema(String table, Map<String, Object> body) {
        ApiSchema schema = new ApiSchema();
        schema.setTable(table);
        schema.setType("list");
        Order order = new Order();
        order.setName("id");
        order.setType(-1);
        schema.setOrder(order);
        // Outputs are fixed to id and title whatever columns the table has.
        schema.setOutputs(List.of("id", "title"));
        // Base condition: title Like the value supplied under the alias keyword.
        Where where = new Where();
        where.setColumn("title");
        where.setAlias("keyword");
        where.setOperator(CompareOp.Like.getCode());
        where.setFrom(1);
        // With a null body the keyword condition stands alone. Otherwise it is wrapped with one Eq
        // condition per body key under a new AND node. Keys {"status", "type"} give three
        // expressions, and an empty map gives an AND node with only the keyword. Only keys are
        // used here, not values.
        if(body != null) {
            List<Where> where0 = new ArrayList<>();
            where0.add(where);
            where = new Where();
            where.setRelate("AND");
            body.forEach((k, v) -> {
                Where where1 = new Where();
                // The body key is converted with StringKit.toSnakeName to name the column.
                where1.setColumn(StringKit.toSnakeName(k));
                where1.setOperator(CompareOp.Eq.getCode());
                where1.setFrom(1);
                where0.add(where1);
            });
            where.setExprs(where0);
        }
        schema.setWhere(where);
        return schema;
    }

    /**
     * 检查指定值是否在唯一索引列上不存在冲突，即真实数据未被占用。
     * 从表结构读取索引，取首个 unique 类型索引的列作为查询条件，
     * 通过 count 查询判断是否有相同值的数据存在。
     *
     * @param table 表名
     * @param params 参数值列表
     * @return true 表示无冲突，值可用；false 表示存在重复
     */
    public static boolean isUniqueValueFree(String table, List<ParameterValue> params) {
        // The table must resolve in SchemaCache; with no indices there is nothing to collide with,
        // so the value counts as free.
        TableSchema tableSchema = SchemaCache.getTableSchema(table);
        List<Index> indices = tableSchema.getIndices();
        if(indices == null || indices.isEmpty()) {
            return true;
        }
        List<Where> where0 = new ArrayList<>();
        ZenData data = ZenData.create();
        // 只取第一个 unique 类型索引，用于查重
        for(Index idx : indices) {
            // Only the first unique index that has columns is used; the break after its column
            // loop skips the rest.
            if(IndexType.Unique == idx.getIndex() && !idx.getColumns().isEmpty()) {
                for(String column : idx.getColumns()) {
                    Where where1 = new Where();
                    where1.setColumn(column);
                    where1.setFrom(1);
                    where1.setOperator(CompareOp.Eq.getCode());
                    where0.add(where1);
                    // The value is found by matching the column against each parameter name in
                    // snake form and is stored under the camel-case column name. If no parameter
                    // matches, data lacks that key.
                    String param = StringKit.toCamelCase(column);
                    for(ParameterValue pv : params) {
                        if(column.equals(StringKit.toSnakeName(pv.getName()))) {
                            data.put(param, pv.getValue());
                            break;
                        }
                    }
                }
                break;
            }
        }
        // No unique index was found, so there is nothing to check.
        if(where0.isEmpty()) {
            return true;
        }
        ApiSchema schema = new ApiSchema();
        schema.setTable(table);
        schema.setType("count");
        Where where = new Where();
        where.setRelate("AND");
        where.setExprs(where0);
        schema.setWhere(where);
        // Binding must precede count so the Eq conditions pick up the values put in data.
        ParamBinder.bindSchema(schema, data);
        long rs = ComponentRegistry.dataEngine().count(schema, data);
        // Free only when no row matches all columns of the index.
        if(rs == 0) {
            return true;
        }
        return false;
    }

    /**
     * 构建查询 Schema，以 id 等值为条件，输出表的所有字段。
     *
     * @param table 表名
     * @return API Schema
     */
    public static ApiSchema buildSelectSchema(String table) {
        ApiSchema schema = new ApiSchema();
        schema.setTable(table);
        schema.setType("select");
        // An unknown table gives an empty outputs list rather than an error.
        TableSchema ti = SchemaCache.getTableSchema(table);
        List<String> outputs = new ArrayList<>();
        if(ti != null) {
            ti.getColumns().forEach(c -> outputs.add(c.getName()));
        }
        schema.setOutputs(outputs);
        Order order = new Order();
        order.setName("id");
        order.setType(2);
        schema.setOrder(order);
        Where where = new Where();
        where.setColumn("id");
        where.setOperator(CompareOp.Eq.getCode());
        where.setFrom(1);
        // A single condition: id equal to the bound request value.
        schema.setWhere(where);
        return schema;
    }
}
