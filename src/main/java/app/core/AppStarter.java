/*
 * Boots the application: it prepares database pools and, when any pool exists, loads remote
 * settings, initialises the cache, then fills the component container with the engine and the
 * built-in admin and auth controllers before building it. After the container is built it starts
 * the cron scheduler and message sender, posts an InitModel event, configures a server with
 * RequestRouter as its filter, and prints the address and elapsed startup seconds. The engine is
 * kept in a static field for the generated getter, and each start call replaces it.
 */
package app.core;

import com.velsavan.ZenApp;
import com.velsavan.ZenEngine;
import com.velsavan.kit.CacheKit;

import lombok.Getter;

/**
 * Zen应用启动类
 */
public final class AppStarter {
    /**
     * Given to container.scan when preload is off; it is not used as a listening address here.
     */
    private final String host;
    private final int port;

    /**
     * 引擎实例
     */
    @Getter
    private static ZenEngine engine;

    public AppStarter(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /*
     * 启动应用
     */
    public final void start(ZenApp setup, long time) {
        // Pools first (no dbHost puts the application in setup mode), then the remote settings
        // and the cache they may configure.
        DbConnection.initPools();
        if (DbConnection.getPool() != null || DbConnection.hasZenPool()) {
            DbConnection.loadRemoteConfig(AppConfig.getAppName());
        }
        CacheKit.init();
        try {
            ContainerBuilder container = ComponentRegistry.getContainer();
            engine = new ZenEngine();
            container.addBean("ZenEngine", engine);
            // preload registers ready instances under zen and auth; otherwise the container scans
            // host and registers the two controller classes under the same names.
            if (setup.preload()) {
                container.addBean("zen", new AdminController());
                container.addBean("auth", new AuthController());
            } else {
                container.scan(host);
                container.addClass("zen", AdminController.class);
                container.addClass("auth", AuthController.class);
            }
            // 构建容器
            container.build();
        } catch (Exception ex) {
            // A container failure is rethrown unchecked, so the scheduler, sender and server are
            // never started.
            throw new RuntimeException(ex);
        }
        CronEventRegistry.startScheduler();
        MessageSender.start();
        EventBusKit.post(new InitModel());
        // 启动服务
        ServerConfig config = new ServerConfig();
        new ServerBuilder(config)
                .addFilter(new RequestRouter())
                .port(port);
        // 计算启动时间
        double currentTime = (System.currentTimeMillis() - time) / 1000.0;
        System.out.println("Address: [http://127.0.0.1:" + port + "]");
        System.out.println("\033[32m Application started successfully width time " + currentTime + "s\033[0m");
    }
}
