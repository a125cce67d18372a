/*
 * Declares the read side of the API layer: paged select with a total, single get, list, paged join
 * and sum over schemas, each taking the request data and returning a ZenResult. It also offers
 * plain table helpers that look rows up by ids, by id or by field values.
 */
package app.core;

import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;

import java.util.List;
import java.util.Map;

/**
 * API读操作：SQL 由 SqlApiQuery 实现，Mongo 由 MongoQueryExecutor 实现
 */
public interface ApiQuery {
    /** 分页查询，带总数 */
    ZenResult select(ApiSchema api, ZenData data);

    /** 单条记录 */
    ZenResult get(ApiSchema api, ZenData data);

    /** 列表，有gp时按gp分组计数 */
    ZenResult list(ApiSchema api, ZenData data);

    /** 关联查询，分页 */
    ZenResult join(JoinSchema join, ZenData data);

    /** 求和，有gp时按gp分组求和 */
    ZenResult sum(ApiSchema api, ZenData data);

    /**
     * Returns the number of matching rows as a plain long rather than a ZenResult.
     */
    long count(ApiSchema api, ZenData data);

    List<JsonObject> listByIds(String table, List<String> ids);

    Map<String, Object> getById(String table, String id);

    Map<String, Object> getByFilter(String table, Map<String, String> fields);
}
