/*
 * Reads and writes named configuration blobs stored in zen_config rows keyed by app and name,
 * opening a new DbConnection for each statement. loadConfig and getApp read rows, while
 * saveConfig, saveJsonConfig and applyConfig write through upsertConfig. upsertConfig counts
 * matching rows before choosing insert or update. The application's own row is stored under a name
 * equal to the app name. getApp caches its "app" node in a static field, and applyConfig both
 * rewrites that row and replaces the cached value. Setting lookups delegate to AppConfig but hide
 * names starting with "db" unless database settings may be read.
 */
package app.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.domain.App;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

/**
 * 配置读写工具
 */
@Slf4j
public class ConfigStore {

    /**
     * Stays null until getApp parses an app node or applyConfig receives one.
     */
    private static App app;

    /**
     * 获取配置项（系统级）
     * @param name 配置名
     */
    public static String getSetting(String name) {
        // When AppConfig forbids reading database settings, any name beginning with db returns
        // null. All other names pass through unchanged.
        if (!AppConfig.canReadDbSettings() && name.startsWith("db")) {
            return null;
        }
        return AppConfig.getSetting(name);
    }

    /**
     * 获取配置项（应用级）
     */
    public static String getSettingForApp(String name, String app) {
        // Applies the same db prefix rule as getSetting, for a named app.
        if (!AppConfig.canReadDbSettings() && name.startsWith("db")) {
            return null;
        }
        return AppConfig.getAppSetting(name, app);
    }

    /**
     * 加载指定配置
     * @param name 配置名
     */
    public static String loadConfig(String name) {
        String app = AppConfig.getAppName();
        return loadConfigForApp(name, app);
    }

    /**
     * 加载应用查询数据库
     * @param name 配置名
     * @param app 应用名
     */
    public static String loadConfigForApp(String name, String app) {
        // Returns the first matching content. It returns null when no row matches or the query
        // fails, and a failure is only logged.
        String sql = "SELECT `content` FROM `zen_config` WHERE app=? AND name=? LIMIT 1";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pstmt = connection.prepare(sql);
            pstmt.setString(1, app);
            pstmt.setString(2, name);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                String json = rs.getString(1);
                rs.close();
                return json;
            }
        } catch (SQLException e) {
            log.error(sql, e);
        }
        return null;
    }

    /**
     * 加载应用信息
     */
    public static App getApp() {
        if (app != null) {
            return app;
        }
        try {
            // The app's own row is looked up with both name and app set to the app name. If the
            // row, its JSON or its app node is missing, or parsing throws, a new empty App is
            // returned and nothing is cached, so the next call reads the database again.
            JsonObject root = JsonKit.parse(loadConfigForApp(AppConfig.getAppName(), AppConfig.getAppName()));
            if (root != null) {
                JsonObject appNode = root.getAsJsonObject("app");
                if (appNode != null) {
                    return app = JsonKit.parse(appNode.toString(), App.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new App();
    }

    /**
     * 根据json配置更新应用配置
     */
    public static void applyConfig(ZenData data) {
        // Starts from the stored object, or an empty one when no row exists, so top-level keys
        // absent from data are kept.
        JsonObject jsonObj = JsonKit.parse(loadConfigForApp(AppConfig.getAppName(), AppConfig.getAppName()));
        if (jsonObj == null) {
            jsonObj = new JsonObject();
        }
        JsonElement appEl = data.element("app");
        // A present app node replaces both the cached App and the stored app node.
        if (appEl != null && !appEl.isJsonNull()) {
            app = JsonKit.parse(appEl.toString(), App.class);
            jsonObj.remove("app");
            jsonObj.add("app", appEl);
        }
        JsonElement selfsEl = data.element("selfs");
        if (selfsEl != null && !selfsEl.isJsonNull()) {
            if (!jsonObj.has("selfs")) {
                jsonObj.add("selfs", new JsonArray());
            }
            JsonArray selfs = jsonObj.getAsJsonArray("selfs");
            // Every entry must have a name. Entries whose value is missing or null are skipped
            // entirely.
            for (JsonElement el: selfsEl.getAsJsonArray().asList()) {
                JsonObject self = el.getAsJsonObject();
                String name = self.get("name").getAsString();
                JsonElement valEl = self.get("value");
                if (valEl != null && !valEl.isJsonNull()) {
                    String value = valEl.getAsString();
                    // The runtime setting receives the plain value before encryption. When encrypt
                    // is 1, only the stored copy holds the encrypted value.
                    AppConfig.setSetting(name, value);
                    JsonElement es = self.get("encrypt");
                    if (es != null) {
                        if (es.getAsInt() == 1) {
                            value = AppConfig.encrypt(value);
                            self.remove("value");
                            self.addProperty("value", value);
                        }
                    }
                    // Every stored entry with the same name gets the new value in place,
                    // duplicates included. Only when none matches is the incoming entry, with its
                    // possibly encrypted value, appended.
                    boolean isNew = true;
                    for (JsonElement selfEl: selfs.asList()) {
                        JsonObject obj = selfEl.getAsJsonObject();
                        if (name.equals(obj.get("name").getAsString())) {
                            isNew = false;
                            obj.remove("value");
                            obj.addProperty("value", value);
                        }
                    }
                    if (isNew) {
                        selfs.add(self);
                    }
                }
            }
        }
        // The merged object is saved under the app name, and caches are refreshed only after the
        // write.
        saveJsonConfig(AppConfig.getAppName(), jsonObj);
        CacheRefresher.refresh();
    }

    /**
     * 保存当前应用配置
     * @param name 配置名
     * @param content 配置内容
     */
    public static void saveConfig(String name, String content) {
        upsertConfig(name, content, AppConfig.getAppName());
    }

    /**
     * 保存json配置
     */
    public static void saveJsonConfig(String name, JsonObject obj) {
        String app = AppConfig.getAppName();
        upsertConfig(name, obj.toString(), app);
    }

    /**
     * 删除指定应用配置项
     * @param name 配置名
     * @param app 应用名
     */
    public static void deleteConfig(String name, String app) {
        String sql = "DELETE FROM `zen_config` WHERE `name`=? AND `app`=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pstmt = connection.prepare(sql);
            pstmt.setString(1, name);
            pstmt.setString(2, app);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            // Failures are rethrown unchecked, unlike loadConfigForApp, which logs and returns
            // null.
            throw new RuntimeException(e);
        }
    }

    /**
     * 保存应用配置
     * @param name 配置名
     * @param content 配置内容
     * @param app 应用名
     */
    public static void upsertConfig(String name, String content, String app) {
        // One timestamp is used for both columns, so a new row has equal create_gmt and
        // update_gmt.
        long now = DateKit.now();
        String checkSql = "SELECT COUNT(*) from `zen_config` WHERE app=? AND name=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pstmt = connection.prepare(checkSql);
            pstmt.setString(1, app);
            pstmt.setString(2, name);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                long count = rs.getLong(1);
                rs.close();
                // A count of zero inserts a row. Otherwise every row matching app and name gets
                // the new content and update time, and create_gmt is left unchanged.
                if (count == 0) {
                    pstmt = connection.prepare("INSERT INTO `zen_config`(`name`,`content`,`app`,`create_gmt`,`update_gmt`)VALUES(?,?,?,?,?)");
                    pstmt.setString(1, name);
                    pstmt.setString(2, content);
                    pstmt.setString(3, app);
                    pstmt.setLong(4, now);
                    pstmt.setLong(5, now);
                    pstmt.executeUpdate();
                } else {
                    pstmt = connection.prepare("UPDATE `zen_config` set `content`=?,`update_gmt`=? WHERE `name`=? AND `app`=?");
                    pstmt.setString(1, content);
                    pstmt.setLong(2, now);
                    pstmt.setString(3, name);
                    pstmt.setString(4, app);
                    pstmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
