/*
 * Keeps cache entries in an in-process Guava cache of strings. Counter maps are stored as one JSON
 * string per key: putAll, putCount, getCount and keys all go through readMap, which parses that
 * string, and writes serialize the whole map back with put.
 */
package app.core;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class LocalCache implements CacheStore {

    private Cache<String, String> cache;

    /**
     * Holds at most 100000 entries, each dropped 60 minutes after its last read or write.
     */
    public LocalCache() {
         cache = CacheBuilder.newBuilder()
                .maximumSize(100000)
                .initialCapacity(500)
                .expireAfterAccess(60, TimeUnit.MINUTES)
                .build();
    }

    /**
     * Same size limit, but entries expire 5 minutes after last access.
     */
    public LocalCache(int appNum, int userNum){
        cache = CacheBuilder.newBuilder()
                .maximumSize(100000)
                .initialCapacity(500)
                .expireAfterAccess(5,TimeUnit.MINUTES)
                .build();
    }

    @Override
    public final void remove(String key) {
        cache.invalidate(key);
    }

    @Override
    public final void put(String key, String val, Integer expire) {
        // A null or empty key or value is dropped silently, so an empty string can never be
        // stored.
        if (Strings.isNullOrEmpty(val) || Strings.isNullOrEmpty(key)) return;
        cache.put(key, val);
    }

    @Override
    public final void putAll(String key, Map<String, Integer> map) {
        // Merges into any map already stored: fields in the argument overwrite, others are kept,
        // e.g. stored {a:1,b:2} plus {b:5} gives {a:1,b:5}.
        Map<String, Integer> read = readMap(key);
        if (read == null) read = new HashMap<String, Integer>();
        for (String subKey : map.keySet()) {
            read.put(subKey, map.get(subKey));
        }
        this.put(key, JsonKit.stringify(read), 0);
    }

    private Map<String, Integer> readMap(String key) {
        String jsonStr = get(key);
        // Returns null for an absent or empty entry, which callers treat as an empty map.
        if (StringKit.isEmpty(jsonStr)) return null;
        Type mapType = new TypeToken<Map<String, Integer>>() {
        }.getType();
        return JsonKit.getGson().fromJson(jsonStr, mapType);
    }

    @Override
    public final void putCount(String key, String field, int val) {
        Map<String, Integer> countMap = readMap(key);
        if (countMap == null) countMap = new HashMap<String, Integer>();
        countMap.put(field, val);
        this.put(key, JsonKit.stringify(countMap), 0);
    }

    @Override
    public final int getCount(String key, String field) {
        Map<String, Integer> countMap = readMap(key);
        // An absent key and an absent field both read as 0.
        if (countMap != null && countMap.containsKey(field)) return countMap.get(field);
        return 0;
    }

    @Override
    public final Set<String> keys(String key) {
        Map<String, Integer> data = readMap(key);
        if (data == null) return new HashSet<String>();
        else return data.keySet();
    }

    @Override
    public final  String get(String key) {
        // Returns null when the key is absent or has expired.
        return cache.getIfPresent(key);
    }

    // the local cache does not count; the map is read and 0 is always returned
    @Override
    public final long increment(final String key, final String subKey, final int expire) {
        readMap(key);

        return 0;
    }

    @Override
    public final void clear() {
        cache.invalidateAll();
    }

}
