/*
 * Routes API calls described by a schema to a read backend and a write backend, chosen once in the
 * constructor: a Mongo pair, or a SQL reader with a remote writer. execute binds request
 * parameters against the schema, then dispatches on the schema type. executeByName first resolves
 * a "type/name" string to a cached schema. A successful single insert also starts a workflow
 * record when a flow is mapped to that API path. The record helpers return null or do nothing for
 * tables whose names begin with "zen_", but increment has no such check.
 */
package app.core;

import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.FlowDO;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.enums.ZenException;
import com.velsavan.kit.StringKit;

import java.util.List;
import java.util.Map;

/**
 * API引擎
 *
 */
public final class ApiEngine {

    /**
     * Read side for select, get, list, join, sum and count, and for lookups by id or filter. It is
     * fixed for the life of the engine.
     */
    private final ApiQuery reader;
    /**
     * Write side for insert, update, delete, updateById, deleteById and increment.
     */
    private final ApiExecutor writer;

    public ApiEngine() {
        if (AppConfig.useMongo()) {
            // The connection is opened before the Mongo executors are created. The engine
            // registers itself only after both fields are assigned.
            MongoConnector.connect();
            reader = new MongoQueryExecutor();
            writer = new MongoWriteExecutor();
        } else {
            reader = new SqlApiQuery();
            writer = new RemoteWriter();
        }
        ComponentRegistry.register(this);
    }

    /**
     * Returns false and writes nothing when no flow id is mapped to the path. Otherwise it stores
     * a FlowDO with status 0 that targets the parameter's id, names its uid as creator and holds
     * the whole parameter serialized as params.
     */
    public static boolean startFlow(String path, ZenData param) {
        String flowId = FlowDao.findFlowIdByPath(path);
        if (StringKit.isEmpty(flowId)) {
            return false;
        }
        FlowDO flow = new FlowDO();
        flow.setTargetId(param.getId());
        flow.setFlowId(flowId);
        flow.setCreator(param.getUid());
        flow.setParams(param.toString());
        flow.setStatus(0);
        FlowDao.insertFlow(flow);
        return true;
    }

    /**
     * 执行API
     * @param schema API定义
     * @param param 请求入参
     */
    public final ZenResult execute(ApiSchema schema, ZenData param) {
        String atype = schema.getType();
        // Binding runs before dispatch. A non-null result is a binding failure, which is returned
        // unchanged without touching any backend.
        ZenResult result = ParamBinder.bindSchema(schema, param);
        if (result != null) {
            return result;
        }
        switch (atype) {
            case "select":
                result = reader.select(schema, param);
                break;
            case "put": {
                // A non-empty _import_ value switches to bulk mode. Each row in list is bound and
                // inserted on its own. The first row that fails binding returns that failure, and
                // rows before it stay inserted.
                if (!param.isEmpty("_import_")) {
                    List<Map<String, String>> list = param.getAsListMap("list");
                    // If _import_ is set but list is absent, control falls through to the ordinary
                    // single insert.
                    if (list != null) {
                        for (Map<String, String> map: list) {
                            // Each row starts as a copy of the request values, and the row's own
                            // keys override them.
                            ZenData item = ZenData.create(param);
                            for (String key: map.keySet()) {
                                item.put(key, map.get(key));
                            }
                            if ((result = ParamBinder.bindSchema(schema, item)) != null) {
                                return result;
                            }
                            writer.insert(schema, item);
                        }
                        return ZenResult.success();
                    }
                }
                result = writer.insert(schema, param);
                // The flow lookup key is type/name, so a put API named order looks up put/order.
                // Bulk rows never reach this line, so they start no flow.
                if (result.isSuccess()) startFlow(schema.getType() + "/" + schema.getName(), param);
                // The id is cleared only after startFlow, which still needs it as the flow target.
                param.setId(null);
                break;
            }
            case "patch":
                result = writer.update(schema, param);
                break;
            case "delete":
                result = writer.delete(schema, param);
                break;
            case "get":
                result = reader.get(schema, param);
                break;
            case "list":
                result = reader.list(schema, param);
                break;
            case "join":
                // The cast means a join schema that is not a JoinSchema throws ClassCastException.
                result = reader.join((JoinSchema) schema, param);
                break;
            case "sum":
                result = reader.sum(schema, param);
                break;
            case "count":
                // The raw long from count is wrapped as the data of a success result.
                long count = count(schema, param);
                result = ZenResult.success().setData(count);
                break;
            // Unknown types return ENGINE_API_NOT_FOUND with type/name as the detail.
            default:
                return ZenException.ENGINE_API_NOT_FOUND.asResult(atype + "/" + schema.getName());
        }
        return result;
    }

    public final long count(ApiSchema schema, ZenData param) {
        return reader.count(schema, param);
    }

    public final List<JsonObject> queryJsonList(String table, List<String> ids) {
        // Null or empty ids return null rather than an empty list, so callers must handle null.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        return reader.listByIds(table, ids);
    }

    /**
     * 按名称执行API，名称格式为 类型/API名
     */
    public final ZenResult executeByName(String name, ZenData param) {
        // A name without a slash fails before any cache lookup. For example, list/user goes on,
        // while user fails here.
        if (name.indexOf("/") == -1) {
            return ZenResult.fail(name + "服务不存在");
        }
        ApiSchema schema = SchemaCache.getApiSchema(name);
        if (schema == null) {
            return ZenException.ENGINE_API_NOT_FOUND.asResult(name);
        }
        return execute(schema, param);
    }

    /**
     * 查询单条记录
     */
    public final Map<String, Object> getRecord(String table, String id) {
        // Tables prefixed zen_ are refused here and in every record helper below except increment.
        if (table.startsWith("zen_")) {
            return null;
        }
        return reader.getById(table, id);
    }

    public final Map<String, Object> getRecordByFilter(String table, Map<String, String> filter) {
        if (table.startsWith("zen_")) {
            return null;
        }
        return reader.getByFilter(table, filter);
    }

    /**
     * 查询并修改单条记录
     */
    public final void updateRecord(String table, Map<String, Object> value, Map<String, String> filter) {
        if (table.startsWith("zen_")) {
            return;
        }
        // The filter is resolved to a record first, and the update then goes by that record's id.
        // No match means no write. The id is cast to String, so a non-string id throws
        // ClassCastException.
        Map<String, Object> record = getRecordByFilter(table, filter);
        if (record == null) {
            return;
        }
        String id = (String) record.get("id");
        writer.updateById(table, id, value);
    }

    public final void updateRecordById(String table, String id, Map<String, Object> value) {
        if (table.startsWith("zen_")) {
            return;
        }
        writer.updateById(table, id, value);
    }

    public final void deleteRecord(String table, String id) {
        if (table.startsWith("zen_")) {
            return;
        }
        writer.deleteById(table, id);
    }

    /**
     * 修改数值
     * @param field 数值字段名
     * @param num 加减数量
     */
    public final void increment(String table, String id, String field, int num) {
        // There is no zen_ check here. Per its parameter doc, num adds or subtracts, so a negative
        // value decreases the field.
        writer.increment(table, id, field, num);
    }
}
