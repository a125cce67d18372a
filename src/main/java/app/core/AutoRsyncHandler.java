/*
 * Reacts to the InitModel event. Unless AppSetup already has an instance, it initialises the
 * cache, then either loads the current app's menus in sync mode or, when dbAutoRsync is empty and
 * this is the main app, syncs the schema.
 */
package app.core;

import com.google.common.eventbus.Subscribe;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.StringKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动Dao事件监听
 */
public class AutoRsyncHandler {
    private static final Logger log = LoggerFactory.getLogger(AutoRsyncHandler.class);

    /**
     * 当发布这个消息的时候，消息也会被接收
     */
    @Subscribe
    public void execute(InitModel initModel) {
        // 已初始化则直接返回
        if (AppSetup.instance != null) {
            return;
        }

        // 提前初始化
        CacheKit.init();

        String rsync = AppConfig.get("dbAutoRsync");

        // 更新菜单
        if (AppConfig.isSyncMode()) {
            MenuDao.init();
            MenuDao.listMenus(AppConfig.getAppId());
        } else if (StringKit.isEmpty(rsync) && AppConfig.getAppId().equals(AppConfig.getMainAppId())) {
            new SchemaSyncer().syncSchema(true);
        }
    }
}
