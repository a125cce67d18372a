/*
 * Contract for a string cache keyed by name that also keeps, under one key, a map of named integer
 * counts; LocalCache and RedisCache each implement it.
 */
package app.core;

import java.util.Map;
import java.util.Set;

public interface CacheStore {

    public void remove(String key);

    public void put(String key, String value, Integer expire);

    public void putAll(String key, Map<String, Integer> map);

    public void putCount(String key, String field, int value);

    public int getCount(String key, String field);

    public Set<String> keys(String key);

    public String get(String key);

    public long increment(String key, String subKey, int expire);

    public void clear();

}
