/*
 * Wraps one pooled JDBC connection and the statement it last prepared. The connection comes from
 * one of two static pools: an optional pool set up from zenDbHost and a business pool set up from
 * dbHost, both built by initPools from AppConfig and ConfigKit values. The safe constructor
 * prefers the zen pool and falls back to the business pool. When neither pool exists, it either
 * triggers setup or schedules a delayed DbConnectionInitTask that calls initPools again. Callers
 * open it in try-with-resources, call prepare, execute, and let close release the result set,
 * statement and connection. loadRemoteConfig reads configuration rows through this same path and
 * merges them into AppConfig without overwriting values that are already set.
 */
package app.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.stone.beecp.BeeConnectionPoolMonitorVo;
import org.stone.beecp.BeeDataSource;
import org.stone.beecp.BeeDataSourceConfig;

/**
 * 支持zen库及业务库两个连接池，zen库配置项zenDbHost，业务库配置项为dbHost
 */
@Slf4j
public class DbConnection implements Closeable, AutoCloseable {
  /**
   * 业务库连接池
   */
  @Getter
  private static BeeDataSource pool;
  /**
   * zen库连接池
   */
  private static BeeDataSource zenPool;
  /**
   * 连接对象
   */
  private Connection conn;
  /**
   * 预编译指令
   */
  private PreparedStatement statement = null;

  /**
   * 使用连接池中的一个连接
   */
  public DbConnection(final boolean safe) throws SQLException {
    // 优先使用zen库连接
    if (zenPool != null) {
      // Once the zen pool exists, this constructor never touches the business pool, so every
      // DbConnection(true) is served by the zen database.
      this.conn = zenPool.getConnection();
      return;
    }
    // With no pool at all, conn stays null; prepare detects that case and calls
    // AppSetup.ensureInstance.
    if (pool == null) {
      // 配置为空直接配置安装初始化逻辑
      if (StringKit.isEmpty(AppConfig.get("dbHost"))) {
        AppSetup.ensureInstance();
      } else {
        // A host is configured but no pool exists yet, so pool creation is retried after 30
        // seconds on a new daemon Timer thread; each such call schedules another retry.
        new Timer(true).schedule(new DbConnectionInitTask(this), 30000L);
      }
    } else {
      this.conn = pool.getConnection();
    }
  }

  /**
   * Ignores zenPool and needs initPools to have created the business pool, since it dereferences
   * pool directly.
   */
  public DbConnection() throws SQLException {
    this.conn = pool.getConnection();
  }

  /**
   * 是否存在zen库
   *
   * @return 存在则判定为true
   */
  public static boolean hasZenPool() {
    if (zenPool != null) {
      return true;
    }
    return false;
  }

  /**
   * Builds the zen pool only when zenDbHost is non-empty, then the business pool. A failed pool
   * construction is logged and leaves that static field unchanged, so the pools can be built or
   * retried independently.
   */
  public static void initPools() {
    // 以下初始化zen库
    final String zenDbHost = AppConfig.get("zenDbHost");
    if (StringKit.isNotEmpty(zenDbHost)) {
      final String zenPoolSize = ConfigKit.get("zenDatabasePool", "5");
      BeeDataSourceConfig config;
      (config = new BeeDataSourceConfig()).setDriverClassName("com.mysql.cj.jdbc.Driver");
      config.setJdbcUrl(zenDbHost);
      // Pool sizes are parsed outside the try block, so a non-numeric zenDatabasePool or
      // databasePool value makes initPools throw NumberFormatException.
      config.setMaxActive(Integer.parseInt(zenPoolSize));
      config.setIdleTimeout(72000L);
      config.setUsername(AppConfig.get("zenDbUser"));
      config.setPassword(AppConfig.get("zenDbPasswd"));
      try {
        zenPool = new BeeDataSource(config);
        // The zen-ready flag is raised only after the pool object was built without an exception.
        AppConfig.setZenReady(true);
      } catch (final Exception e) {
        e.printStackTrace();
        System.out.println("链接地址：" + zenDbHost);
        log.error(e.getMessage());
      }
    }
    // 此处初始化业务库
    final String dbHost = AppConfig.get("dbHost");
    // Only null sends the flow back to setup here, while the safe constructor treats an empty
    // dbHost the same way; an empty string reaches pool creation.
    if (dbHost == null) {
      AppSetup.ensureInstance();
      return;
    }
    final String poolSize = ConfigKit.get("databasePool", "10");
    BeeDataSourceConfig config;
    (config = new BeeDataSourceConfig()).setDriverClassName("com.mysql.cj.jdbc.Driver");
    config.setJdbcUrl(dbHost);
    // 默认连接池大小为10
    config.setMaxActive(Integer.parseInt(poolSize));
    config.setIdleTimeout(72000L);
    config.setUsername(AppConfig.get("dbUser"));
    config.setPassword(AppConfig.get("dbPasswd"));
    String dbpool;
    // dbPools is optional and, when present, sets the initial number of connections rather than
    // the maximum.
    if ((dbpool = AppConfig.get("dbPools")) != null) {
      config.setInitialSize(Integer.parseInt(dbpool));
    }
    try {
      pool = new BeeDataSource(config);
      // The setup instance is cleared only after the business pool was created successfully.
      AppSetup.instance = null;
    } catch (final Exception e) {
      e.printStackTrace();
      System.out.println("链接地址" + dbHost);
      log.error(e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Fetches the 'zen' row and the row named appName, ordered by name descending. For appName
   * "shop", 'zen' sorts first. Because keys are only written when AppConfig has no value, the row
   * processed first wins for shared keys. Only SQLException yields false; JSON errors propagate.
   */
  public static boolean loadRemoteConfig(final String appName) {
    final String sql = "select name,content from zen_config where name='zen' OR name=? ORDER BY `name` DESC";
    try (DbConnection con = new DbConnection(true)) {
      final PreparedStatement stmt = con.prepare(sql);
      stmt.setString(1, appName);
      final ResultSet set = stmt.executeQuery();
      while (set.next()) {
        final String name = set.getString(1);
        final String content;
        if (StringKit.isEmpty(content = set.getString(2))) {
          continue;
        }
        // env is re-read for every row, so an env value set by an earlier row already affects
        // whether a later 'zen' row is skipped.
        final String env = AppConfig.get("env");
        // 已配置环境且不是LOCAL_DEV时忽略zen全局配置
        if ("zen".equals(name) && StringKit.isNotEmpty(env)
            && !"LOCAL_DEV".equals(env)) {
          continue;
        }
        // Compares against AppConfig.getAppName(), not the appName parameter. A row only gets the
        // selfs handling when the two agree; otherwise it is parsed as a flat map.
        if (name.equals(AppConfig.getAppName())) {
          final JsonObject obj;
          if ((obj = JsonKit.parse(content)) != null && obj.has("selfs")) {
            final JsonArray aes;
            // Each selfs element must be an object with string name and value entries.
            if ((aes = obj.get("selfs").getAsJsonArray()) != null && !aes.isJsonNull()) {
              for (final JsonElement ele : aes) {
                final JsonObject ce;
                final String n = (ce = ele.getAsJsonObject()).get("name").getAsString();
                final String v = ce.get("value").getAsString();
                // 如果没有自定义配置这里需要系统加载一下
                if (StringKit.isEmpty(AppConfig.get(n))) {
                  AppConfig.put(n, v);
                }
              }
            }
          }
        } else {
          final Map<String, String> map;
          for (final String m : (map = JsonKit.parseAsStringMap(content)).keySet()) {
            if (StringKit.isEmpty(AppConfig.get(m))) {
              // env is also routed through setEnv so that the environment setting is updated as
              // well as the plain key.
              if ("env".equals(m)) {
                AppConfig.setEnv(map.get(m));
              }
              AppConfig.put(m, map.get(m));
            }
          }
        }
      }
    } catch (final SQLException e) {
      e.printStackTrace();
      log.error("系统未初始化", e);
      e.printStackTrace();
      return false;
    }
    // True also when no row matched or every row was skipped.
    return true;
  }

  /**
   * 返回实时的连接池数据
   *
   * @return 数据
   */
  public static List<BeeConnectionPoolMonitorVo> getPoolMonitors() {
    // The business pool is listed first and must exist; the zen pool is appended only when
    // present.
    final List<BeeConnectionPoolMonitorVo> list = new ArrayList<>();
    try {
      list.add(pool.getPoolMonitorVo());
      if (zenPool != null) {
        list.add(zenPool.getPoolMonitorVo());
      }
    } catch (final SQLException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    return list;
  }

  /**
   * 预编译SQL指令
   *
   * @param sql sql指令
   * @return 预编译指令
   */
  public final PreparedStatement prepare(final String sql) {
    try {
      // Each call replaces the statement field, so close only sees the statement from the latest
      // call.
      this.statement = this.conn.prepareStatement(sql);
    } catch (final Exception e) {
      // 可能业务还是无法工作，这里需要做检查
      if (this.conn == null) {
        AppSetup.ensureInstance();
      }
      e.printStackTrace();
      log.error(sql);
      // Releases the connection after a failure and returns the statement field, which is null
      // unless an earlier prepare on this object succeeded.
      this.close();
    }
    return this.statement;
  }

  /**
   * 释放连接
   */
  @Override
  public void close() {
    // Each resource is closed in its own try, so a failing statement close still lets the
    // connection return to the pool.
    if (this.statement != null) {
      try {
        final ResultSet set;
        if ((set = this.statement.getResultSet()) != null) {
          set.close();
        }
        this.statement.close();
      } catch (final SQLException e) {
        e.printStackTrace();
        log.error("", e);
      }
    }
    if (this.conn != null) {
      try {
        // 释放连接，返回池中
        this.conn.close();
      } catch (final SQLException e) {
        e.printStackTrace();
        log.error("", e);
      }
    }
  }
}
