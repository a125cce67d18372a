/*
 * Handles the DbInitModel event posted once a database is created. It syncs the schema, then, when
 * both username and password are given, creates that user as a DEVELOPER or promotes an existing
 * one and sets its password. It then replaces the app entry of the current app's stored JSON
 * config with the event's app object, saves it, and clears AppSetup's instance so the setup is
 * loaded again.
 */
package app.core;

import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonObject;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.UserKit;

/**
 * 数据库创建监听
 */
public final class DbInitHandler {
    /**
     * 当发布这个消息的时候，消息会被接收
     */
    @Subscribe
    public final void execute(DbInitModel dbInitModel) {
        new SchemaSyncer().syncSchema(true);

        // 创建或更新管理员
        String username = dbInitModel.getUsername();
        String password = dbInitModel.getPassword();

        // If either credential is empty no user is touched, but the schema and config steps still
        // run.
        if (!StringKit.isEmpty(username) && !StringKit.isEmpty(password)) {
            ZenUser user = UserKit.getByName(username);
            if (user == null) {
                ZenUser zenUser = new ZenUser();
                zenUser.setId(StringKit.objectId());
                zenUser.setNick("系统管理员");
                zenUser.setUsername(username);
                zenUser.setRole(ZenRole.DEVELOPER);
                UserKit.insert(zenUser);

                // The password is set only after the insert, using the id generated above.
                UserService.updatePassword(zenUser.getId(), password);
            } else {
                String id = user.getId();
                user.setRole(ZenRole.DEVELOPER);
                UserKit.updateTag(user);
                UserKit.changePassword(id, password);
            }
        }

        // APP配置
        JsonObject config = JsonKit.parse(ConfigStore.loadConfig(AppConfig.getAppId()));

        // When parsing yields null, a fresh object holding only app is saved instead.
        if (config != null) {
            config.remove("app");
            config.add("app", dbInitModel.getApp());
        } else {
            config = new JsonObject();
            config.add("app", dbInitModel.getApp());
        }
        ConfigStore.saveJsonConfig(AppConfig.getAppId(), config);

        // 创建之后重新加载
        AppSetup.clearInstance();
    }
}
