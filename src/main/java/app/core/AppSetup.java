/*
 * Installs the application from a setup request. It reads database and admin fields from the
 * request JSON and stores the database settings in AppConfig. It then starts the connection pools
 * and writes the same settings to app.properties under the config directory. Finally it refreshes
 * caches and posts a database-init event carrying the root credentials and the App. ensureInstance
 * and clearInstance manage a singleton that installApp, being static, does not use.
 */
package app.core;

import com.google.gson.JsonObject;
import com.velsavan.ZenResult;
import com.velsavan.domain.App;
import com.velsavan.kit.JsonKit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * 应用安装器，保存数据库配置并完成初始化。
 */
@Slf4j
public class AppSetup {

    /**
     * Lazily created by ensureInstance; after clearInstance the next ensureInstance call builds a
     * fresh object.
     */
    public static AppSetup instance = null;

    private AppSetup() {
    }

    public static void ensureInstance() {
        if(null == instance) {
            instance = new AppSetup();
        }
    }

    public static void clearInstance() {
        instance = null;
    }

    public static ZenResult installApp(RequestContext context, String api) throws IOException {
        RequestBody body = context.getBody();
        //是否安装检查请求
        if(api.contains("check")) {
            // Any api containing "check" succeeds without reading the body or changing
            // configuration.
            return ZenResult.success();
        }
        // Gson's get returns null for an absent key, so every field read below is required, and a
        // missing one throws.
        JsonObject params = JsonKit.parse(body);
        String dbUser = params.get("dbUser").getAsString();
        String dbPasswd = params.get("dbPasswd").getAsString();
        App app = new App(params.get("appTitle").getAsString(), params.get("appDesc").getAsString());
        AppConfig.set("dbUser", dbUser);
        AppConfig.set("dbPasswd", dbPasswd);

        String dbPort = params.get("dbPort").getAsString(), dbName = params.get("dbName").getAsString();
        String dbHost = "jdbc:mysql://" + params.get("dbHost").getAsString() + ":" + dbPort + "/" + dbName;
        AppConfig.set("dbHost", dbHost);
        //初始化数据库连接池
        DbConnection.initPools();
        //写入app.properties
        Properties properties = new Properties();
        // Existing entries are loaded first, so keys other than the three database ones survive
        // the rewrite.
        String propPath = AppConfig.configDir() + "/app.properties";
        File propFile = new File(propPath);
        if(propFile.exists()) {
            FileInputStream fis = new FileInputStream(propFile);
            properties.load(new InputStreamReader(fis, StandardCharsets.UTF_8));
        }
        properties.setProperty("dbUser", dbUser);
        properties.setProperty("dbPasswd", dbPasswd);
        properties.setProperty("dbHost", dbHost);

        // Writes a header line, then one raw key=value line per property in set order. A write
        // failure is only printed, and the install still continues.
        try(FileOutputStream fos = new FileOutputStream(AppConfig.configDir() + "/app.properties");
            BufferedWriter pw = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8))){
            pw.write("# Created By Northwind Studio");
            pw.newLine();
            for (String key : properties.stringPropertyNames()) {
                pw.write(key + "=" + properties.getProperty(key));
                pw.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Root credentials are not written to config; they only travel in the init event.
        String user = params.get("rootName").getAsString();
        String passwd = params.get("rootPassword").getAsString();
        //刷新缓存
        CacheRefresher.refresh();
        //发布db创建事件
        EventBusKit.postDbInit(user, passwd, app);
        return ZenResult.success();
    }
}
