package app.core;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.api.ApiSchema;

import java.util.Map;

/**
 * Contract for running API operations against a schema, plus notification hooks that push counts,
 * data or keywords to a channel.
 */
public interface ApiExecutor {
    ZenResult query(ApiSchema apiSchema, ZenData data);
    ZenResult create(ApiSchema apiSchema, ZenData data);
    ZenResult modify(ApiSchema apiSchema, ZenData data);


    void notifyCount(String channelHeader, String num, String title, int totalCount);
    void notifyData(String channelHeader, String sql, Map<String, Object> kv);
    void notify(String channelHeader, String keyword);
}
