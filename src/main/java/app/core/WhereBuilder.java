package app.core;

import com.velsavan.ZenData;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.List;

/**
 * where条件构造器
 */
public final class WhereBuilder {
    /*
     * 构造where条件
     */
    public static WhereValue build(Where where, ZenData data) {
        // Uses the table bound to the request data and skipEmpty=false, so conditions with empty
        // values are kept rather than dropped.
        return build(where, data, data.getT(), false);
    }

    /**
     * 转换为long
     */
    public static long toLong(Object value) {
        // Accepts String, Integer or Long; any other type fails the cast, and a non-numeric string
        // throws NumberFormatException.
        Long val;
        if (value instanceof String) {
            val = Long.parseLong((String) value);
        } else if (value instanceof Integer) {
            val = Long.parseLong(value.toString());
        } else {
            // A null value passes the cast here, and unboxing it on return throws
            // NullPointerException.
            val = (Long) value;
        }
        return val;
    }

    /**
     * 构造where条件
     */
    public static WhereValue build(Where where, ZenData data, TableSchema table, boolean skipEmpty) {
        if (where == null) {
            return null;
        }
        WhereValue fieldValue;
        // 级联
        List<WhereValue> w = new ArrayList<>();
        // A group node ignores its own column and recurses into its children; children that
        // resolve to null are left out.
        if (where.getExprs() != null) {
            for (Where expr : where.getExprs()) {
                WhereValue temp;
                if ((temp = build(expr, data, table, skipEmpty)) != null) {
                    w.add(temp);
                }
            }
            // A group whose children all resolved to null yields null, so no empty bracket reaches
            // the query.
            if (w.isEmpty()) {
                return null;
            }
            fieldValue = new WhereValue();
            fieldValue.setChildren(w);
            fieldValue.setRelate(where.getRelate());
            return fieldValue;
        }
        // A null table is an error naming the request path.
        if (table == null) {
            throw new RuntimeException(data.path() + "1: 模型不存在");
        }
        Column field = table.getColumn(where.getColumn());
        // Columns not in the table schema are silently dropped from the condition.
        if (field == null) {
            return null;
        }
        // 参数绑定
        Object value = ParamBinder.bindWhere(where, field, data);
        // With skipEmpty an empty bound value drops the condition instead of comparing against
        // empty.
        if (StringKit.isEmpty(value) && skipEmpty) {
            return null;
        }
        fieldValue = new WhereValue();
        // 将列名转化为蛇形命名
        fieldValue.setName(StringKit.toSnakeName(where.getColumn()));
        fieldValue.setValue(value);
        fieldValue.setType(field.getType());
        fieldValue.setOperator(CompareOp.fromCode(where.getOperator()));
        return fieldValue;
    }
}
