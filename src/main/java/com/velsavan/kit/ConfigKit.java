/*
 * Reads application settings from AppConfig and per-app custom JSON settings from ConfigStore.
 * load keeps the custom settings in a process-local map keyed by app and key, and reloads an entry
 * once it is over ten minutes old. A write through self drops the matching entry, so the same
 * process sees the new value at once.
 */
package com.velsavan.kit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppConfig;
import app.core.ConfigDO;
import app.core.ConfigStore;

/**
 * 配置工具：系统配置项读自AppConfig，自定义配置（self）保存在zen_config中
 */
public class ConfigKit {

    /**
     * 自定义配置缓存10分钟
     */
    private static final long CACHE_MILLIS = 10 * 60 * 1000L;

    /**
     * Maps "app/key" to a ConfigDO whose created time is in milliseconds and whose data is the
     * parsed JsonElement or null.
     */
    private static final Map<String, ConfigDO> cache = new ConcurrentHashMap<>();

    private ConfigKit() {
    }

    public static String get(String key) {
        return AppConfig.get(key);
    }

    public static String get(String key, String def) {
        return AppConfig.get(key, def);
    }

    public static boolean isDev() {
        return AppConfig.isDbMode();
    }

    public static String appName() {
        return AppConfig.getAppName();
    }

    /**
     * 读取当前应用的自定义配置
     */
    public static JsonObject self(String key) {
        // Content that is not an object, such as an array, gives null here; selfByAppAsList is the
        // reader that returns arrays.
        JsonElement el = load(key, AppConfig.getAppName());
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    public static void self(String key, JsonObject value) {
        String app = AppConfig.getAppName();
        // Only this process's cached entry is removed after the write. The next read here loads
        // the new value instead of waiting up to ten minutes.
        ConfigStore.upsertConfig(key, value.toString(), app);
        cache.remove(app + "/" + key);
    }

    public static JsonArray selfByAppAsList(String key, String app) {
        JsonElement el = load(key, app);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
    }

    private static JsonElement load(String key, String app) {
        String cacheKey = app + "/" + key;
        long now = System.currentTimeMillis();
        ConfigDO config = cache.get(cacheKey);
        // An entry is reloaded only when it is strictly older than CACHE_MILLIS. For an entry
        // created at 0, a read at 600000 still uses it and a read at 600001 reloads.
        if (config == null || now - config.getCreated() > CACHE_MILLIS) {
            String content = ConfigStore.loadConfigForApp(key, app);
            config = new ConfigDO();
            config.setCreated(now);
            // Empty content is cached as null, so a missing setting is also not queried again
            // until the entry expires. Content that is not valid JSON makes JsonParser throw.
            config.setData(StringKit.isEmpty(content) ? null : JsonParser.parseString(content));
            cache.put(cacheKey, config);
        }
        return (JsonElement) config.getData();
    }
}
