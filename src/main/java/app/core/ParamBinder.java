/*
 * Turns API definitions into concrete values for a request. Each where clause or action parameter
 * is either generated on the server from a keyword in its configured value, or read from the
 * request's origin JSON and converted for its column. bindSchema drives the parameter path and
 * must set the table schema on the request data first, because bindParameter looks columns up
 * there. Reading from the origin can also write configured fallbacks into it, and generated ids
 * are stored on the request data.
 */
package app.core;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.Parameter;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.List;

public final class ParamBinder {

    /** 构建Where value 自动生成参数 ID & UID */
    public static Object bindWhere(Where where, Column column, ZenData data) {
        Object value;
        // 2: 后端获取
        if(2 == where.getFrom()) {
            value = bindValue(column, where.getValue(), data);
        } else {
            JsonElement el = resolveField(where.getAlias(), where.getColumn(), where.getValue(), data);
            if(el == null || el.isJsonNull()) { return null; }
            // For In comparisons the value stays a JSON array; any other element's string form is
            // parsed as JSON array text.
            if(CompareOp.InNumber.getCode() == where.getOperator() || CompareOp.InString.getCode() == where.getOperator()) {
                if(el.isJsonArray()) {
                    value = el;
                } else {
                    value = JsonKit.parseAsArray(el.getAsString());
                }
            } else {
                value = ColumnValues.readElement(el, column);
            }
        }
        return value;
    }

    /** 绑定动作执行参数 */
    public static Object bindParameter(Parameter parameter, ZenData data) {
        String columnName = parameter.getName();
        Column column = data.getT().getColumn(columnName);
        Object value;
        // 2: 后端获取
        if(2 == parameter.getFrom()) {
            value = bindValue(column, parameter.getValue(), data);
        } else {
            JsonElement el = resolveField(parameter.getAlias(), columnName, parameter.getValue(), data);
            if (el == null || el.isJsonNull()) {
                return null;
            }
            value = ColumnValues.readElement(el, column);
        }
        return value;
    }

    /** 按默认值标识生成后端取值 */
    private static Object bindValue(Column column, String defaultValue, ZenData data) {
        // A server-side value needs a keyword or literal; without one the whole binding throws.
        if (defaultValue == null) {
            throw new RuntimeException(column.getName() + "字段后端获取缺少默认值");
        }
        Object value;
        switch (defaultValue) {
            case "autoid": value = genObjectAutoid(data, true); break;
            case "longid": value = genObjectAutoid(data, false); break;
            case "uid": value = data.getUid(); break;
            case "current": value = DateKit.now(); break;
            case "date": value = DateKit.today(); break;
            case "app": value = data.getTenant(); break;
            default:
                // An empty configured value binds null, which bindSchema then omits; any other
                // literal is converted to the column's type.
                if (StringKit.isEmpty(defaultValue)) {
                    value = null;
                } else {
                    value = ColumnValues.parseValue(defaultValue, column);
                }
        }
        return value;
    }

    private static JsonElement resolveField(String alias, String column, String value, ZenData data) {
        if (Strings.isNullOrEmpty(alias)) {
            alias = StringKit.toCamelCase(column);
        }
        // When the request lacks the field and a value is configured, that value is written into
        // the origin JSON as a fallback, so later lookups of the same alias see it too.
        if (!data.getOrigin().has(alias) && !StringKit.isEmpty(value)) {
            data.getOrigin().addProperty(alias, value);
        }
        return data.getOrigin().get(alias);
    }

    private static Object genObjectAutoid(ZenData data, boolean isShort) {
        if (isShort) {
            // Each autoid or longid replaces the request's id, so with several such parameters the
            // last generated id is the one left on the data.
            data.setId(StringKit.shortId());
        } else {
            data.setId(StringKit.objectId());
        }
        return data.getId();
    }

    /** 绑定表动作 */
    public static ZenResult bindSchema(ApiSchema schema, ZenData data) {
        TableSchema tableSchema = SchemaCache.getTableSchema(schema.getTable());
        if (tableSchema == null) {
            return ZenResult.fail(schema.getTable() + "模型不存在");
        }
        data.setT(tableSchema);
        // Stays null rather than empty when the schema defines no parameters; parameters that bind
        // to null are left out.
        List<ParameterValue> parameters = null;
        if (schema.getParams() != null && !schema.getParams().isEmpty()) {
            parameters = new ArrayList<>();
            for (Parameter parameter : schema.getParams()) {
                Object value = bindParameter(parameter, data);
                if(value != null) {
                    ParameterValue pv = new ParameterValue();
                    pv.setName(parameter.getName());
                    pv.setValue(value);
                    parameters.add(pv);
                }
            }
        }
        data.setP(parameters);
        // Null signals success; only a missing table produces a failure result.
        return null;
    }
}
