package app.core;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.api.ApiSchema;

import java.util.Map;

/**
 * Contract for running API writes against a schema, plus direct writes to one record by id: add to a
 * number column, update some columns, or delete the record.
 */
public interface ApiExecutor {
    ZenResult insert(ApiSchema apiSchema, ZenData data);
    ZenResult update(ApiSchema apiSchema, ZenData data);
    ZenResult delete(ApiSchema apiSchema, ZenData data);


    void increment(String table, String id, String column, int num);
    void updateById(String table, String id, Map<String, Object> data);
    void deleteById(String table, String id);
}
