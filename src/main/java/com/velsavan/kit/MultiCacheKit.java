/*
 * Delegates every call to CacheKit, so entries here share keys and storage with it.
 */
package com.velsavan.kit;

/**
 * 用户、令牌与菜单缓存，与CacheKit共用同一缓存
 */
public class MultiCacheKit {

    private MultiCacheKit() {
    }

    public static String get(String key) {
        return CacheKit.get(key);
    }

    public static <T> T get(String key, Class<T> classOfT) {
        return CacheKit.get(key, classOfT);
    }

    /**
     * The two-argument form passes a ttl of 0 on to CacheKit.
     */
    public static void set(String key, Object value) {
        set(key, value, 0);
    }

    public static void set(String key, Object value, int ttl) {
        CacheKit.set(key, value, ttl);
    }

    public static void remove(String key) {
        CacheKit.remove(key);
    }
}
