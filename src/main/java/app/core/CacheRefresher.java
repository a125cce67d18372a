package app.core;

import com.velsavan.kit.CacheKit;

import java.io.IOException;

/**
 * 缓存刷新与安装页输出
 */
public final class CacheRefresher {

    /**
     * Rebuilds the cache from the current settings, as after the pools are built.
     */
    public static void refresh() {
        CacheKit.init();
    }

    /**
     * In setup mode "/install" (and "/install/check") runs the installer; null leaves the path to
     * the static resources.
     */
    public static String render(HttpResponse server, RequestContext request, String path, String ext) throws IOException {
        // The prefix test also matches longer paths such as "/install/check".
        if (AppSetup.instance == null || !path.startsWith("/install")) {
            return null;
        }
        server.setContentType("application/json;charset=utf-8");
        // The installer's result is written as JSON.
        return AppSetup.installApp(request, path).toString();
    }
}
