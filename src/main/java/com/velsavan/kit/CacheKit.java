/*
 * Caches strings in a single static CacheStore, which init may switch to Redis. JSON conversion is
 * layered on top, so objects can be stored and read back by class. MultiCacheKit shares this same
 * store.
 */
package com.velsavan.kit;

import app.core.AppConfig;
import app.core.CacheStore;
import app.core.LocalCache;
import app.core.RedisCache;

/**
 * 缓存工具：配置了redis（redis://host:port）时使用Redis，否则使用本地缓存；过期时间单位为分钟
 */
public class CacheKit {

    /**
     * Stays a LocalCache until init finds a redis setting. Values put before init stay in the
     * local store and are not seen after the switch.
     */
    private static CacheStore store = new LocalCache();

    private CacheKit() {
    }

    public static void init() {
        String redis = AppConfig.get("redis");
        if (StringKit.isNotEmpty(redis)) {
            store = RedisCache.getInstance(redis);
        }
    }

    public static String get(String key) {
        return store.get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> classOfT) {
        String value = get(key);
        // A missing key gives null for any class. String.class skips JSON parsing, so stored text
        // comes back unchanged.
        if (value == null || classOfT == String.class) {
            return (T) value;
        }
        return JsonKit.parse(value, classOfT);
    }

    public static String getWithClean(String key) {
        // Reads first and then removes, so the value is returned even though the key is gone
        // afterwards.
        String value = get(key);
        remove(key);
        return value;
    }

    public static <T> T getWithClean(String key, Class<T> classOfT) {
        T value = get(key, classOfT);
        remove(key);
        return value;
    }

    /**
     * 字符串原样保存，其他对象保存为JSON
     */
    public static void set(String key, Object value, int ttl) {
        // A String such as "a" is stored as a, while a Map or bean is stored as its JsonKit text.
        store.put(key, value instanceof String ? (String) value : JsonKit.stringify(value), ttl);
    }

    public static void remove(String key) {
        store.remove(key);
    }
}
