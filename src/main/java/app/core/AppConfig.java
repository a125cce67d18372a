/*
 * Holds every setting in one concurrent key-value map. The map is filled at class load from
 * config/app.properties, then from the exported config/app JSON, and later by set() calls. Reads
 * go through get(), which decrypts values stored with the enc: prefix using a key derived from
 * appName, so appName must be set before encrypted values are read. currentApp() decides which app
 * owns the tables, querying the database only in database mode and caching the answer.
 */
package app.core;

import com.velsavan.kit.IOKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * 应用配置：configDir()/app.properties、导出的config/app（tag、dbName）与zen_config中的配置项，
 * 统一存放在同一个键值表中。
 */
public final class AppConfig {

    /**
     * encrypt()生成的值带此前缀，get()据此解密
     */
    private static final String ENC = "enc:";

    /**
     * ConcurrentHashMap rejects nulls, so set() with a null key or value throws
     * NullPointerException; the static block skips null JSON values before inserting.
     */
    private static final Map<String, String> settings = new ConcurrentHashMap<>();

    /**
     * 应用名，即appId
     */
    @Getter
    @Setter
    private static String appName;

    @Getter
    @Setter
    private static boolean multiTenant;

    @Setter
    private static boolean encrypted;

    @Setter
    private static boolean cluster = true;

    /**
     * zen库连接池就绪后为true，此时模型、接口、菜单从thor_*表读取
     */
    @Setter
    private static boolean zenReady;

    /**
     * 表所属应用（父应用），数据库模式下查询一次后缓存
     */
    private static String mainApp;

    static {
        File propFile = new File(configDir() + "/app.properties");
        if (propFile.exists()) {
            Properties properties = new Properties();
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(propFile), StandardCharsets.UTF_8)) {
                properties.load(reader);
                // Properties entries go in with put() and so overwrite, while the JSON below uses
                // putIfAbsent, so app.properties wins when both define a key such as dbName.
                properties.forEach((key, value) -> put(key.toString(), value.toString()));
            } catch (IOException e) {
                // A read failure is only printed; loading goes on with the exported JSON.
                e.printStackTrace();
            }
        }
        // 构建时导出的应用信息，如 {tag, dbName}
        String info = IOKit.readFile("config/app");
        if (StringKit.isNotEmpty(info)) {
            Map<String, Object> map = JsonKit.parseAsMap(info);
            map.forEach((key, value) -> {
                // Values are stored as their toString(), so a JSON number or boolean becomes its
                // text.
                if (value != null) settings.putIfAbsent(key, value.toString());
            });
        }
    }

    private AppConfig() {
    }

    /**
     * 配置文件目录，app.properties所在位置
     */
    public static String configDir() {
        File dir = new File(System.getProperty("user.dir"), "config");
        // Creates the directory on every call if it is missing, so callers can write into the
        // returned path.
        dir.mkdirs();
        return dir.getPath();
    }

    public static String get(String key) {
        String value = settings.get(key);
        if (value != null && value.startsWith(ENC)) {
            // Only the text after the prefix is decrypted; a value without the prefix is returned
            // as stored, and a missing key gives null.
            value = CryptoKit.aesDecrypt(value.substring(ENC.length()).getBytes(StandardCharsets.UTF_8), secret());
        }
        return value;
    }

    public static String get(String key, String def) {
        String value = get(key);
        return value == null ? def : value;
    }

    public static String getValue(String key) {
        return get(key);
    }

    public static String getSetting(String key) {
        return get(key);
    }

    /**
     * 仅保存当前应用的配置，其他应用返回null
     */
    public static String getAppSetting(String key, String app) {
        // Example: with appName crm, getAppSetting(k, "crm") and getAppSetting(k, null) both read
        // k, while getAppSetting(k, "erp") returns null without reading.
        return app == null || app.equals(appName) ? get(key) : null;
    }

    public static void set(String key, String value) {
        settings.put(key, value);
    }

    public static void put(String key, String value) {
        set(key, value);
    }

    public static void setSetting(String key, String value) {
        set(key, value);
    }

    public static void setEnv(String env) {
        set("env", env);
    }

    /**
     * 加密配置值，get()读取时自动解密
     */
    public static String encrypt(String value) {
        return ENC + CryptoKit.aesEncrypt(value.getBytes(StandardCharsets.UTF_8), secret());
    }

    private static byte[] secret() {
        // The key depends only on appName, so text encrypted under one appName does not decrypt to
        // the same value under another.
        return CryptoKit.md5(appName).getBytes(StandardCharsets.UTF_8);
    }

    public static String getAppId() {
        return appName;
    }

    /**
     * 表所属的应用：配置的dbName，数据库模式下为thor_app中的父应用，否则为当前应用
     */
    public static String currentApp() {
        // A configured dbName takes precedence over both appName and the database lookup.
        String dbName = get("dbName");
        if (StringKit.isNotEmpty(dbName)) {
            return dbName;
        }
        if (!isDbMode()) {
            return appName;
        }
        // The parent lookup runs once as long as it returns non-null; a null result is looked up
        // again on the next call, and later changes in the database are not seen.
        if (mainApp == null) {
            mainApp = SqlApiQuery.findParentApp(appName);
        }
        return mainApp;
    }

    public static String getMainAppId() {
        return currentApp();
    }

    public static String getDbName() {
        return currentApp();
    }

    /**
     * 业务表前缀，表名为 前缀_表名
     */
    public static String getPrefix() {
        return currentApp();
    }

    /**
     * 用户来源（zen_user.fm）
     */
    public static String getSource() {
        return appName;
    }

    public static String getTag() {
        return get("tag", "");
    }

    public static String getContextPath() {
        return get("contextPath", "");
    }

    public static String getFileDir() {
        return get("fileDir", System.getProperty("user.dir") + "/files");
    }

    public static boolean isDbMode() {
        return zenReady;
    }

    /**
     * 已配置环境且不是LOCAL_DEV即为生产环境
     */
    public static boolean isProduction() {
        String env = get("env");
        // Example: env unset or LOCAL_DEV gives false; any other value, TRIAL included, gives
        // true, so a trial environment also counts as production.
        return StringKit.isNotEmpty(env) && !"LOCAL_DEV".equals(env);
    }

    public static boolean isTrial() {
        return "TRIAL".equals(get("env"));
    }

    public static boolean isShowAll() {
        // Inverse of isProduction(): everything is shown when env is unset or LOCAL_DEV.
        return !isProduction();
    }

    public static boolean canReadDbSettings() {
        return !isProduction();
    }

    public static boolean isSyncMode() {
        return StringKit.isNotEmpty(get("dbAutoRsync"));
    }

    public static boolean isSubdomainMode() {
        return "1".equals(get("subdomainMode"));
    }

    public static boolean useMongo() {
        // Any non-empty mongoDB setting selects Mongo.
        return StringKit.isNotEmpty(get("mongoDB"));
    }

    public static boolean allowNonAdmin() {
        // The default "1" makes this true when allowNonAdmin is not configured; any value other
        // than "1" turns it off.
        return "1".equals(get("allowNonAdmin", "1"));
    }
}
