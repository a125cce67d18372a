/*
 * Reads menus and data-view entries for an app from the database. listMenus serves from
 * MultiCacheKit under "menu_" plus the app id and falls back to thor_menus, caching what it loads;
 * init and refreshMenu drop that entry for the configured app, and refreshMenu then reloads it.
 */
package app.core;

import com.velsavan.domain.Menu;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.MultiCacheKit;
import com.velsavan.kit.StringKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MenuDao {
    private static final MenuDao INSTANCE = new MenuDao();

    public static MenuDao getInstance() {
        return INSTANCE;
    }

    public static List<Menu> listMenus(String app) {
        String key = "menu_"+app;
        // The key does not include the show-all mode, so a list cached in one mode is still
        // returned after the mode changes, until the entry is removed.
        String memo = MultiCacheKit.get(key);
        if(StringKit.isNotEmpty(memo)){
            return JsonKit.parseAsList(memo,Menu.class);
        }
        List<Menu> menus = new ArrayList<>();
        String sql;
        // Show-all mode lists every menu row, otherwise only rows with status 1; both sort by
        // `order` ascending.
        if(AppConfig.isShowAll()){
            sql = "select `id`,`label`,`name`,`link`,`icon`,`parent_id`,`order`,`type`,`role`,`status` from `thor_menus` where app=? order by `order` asc";
        } else {
            sql = "select `id`,`label`,`name`,`link`,`icon`,`parent_id`,`order`,`type`,`role`,`status` from `thor_menus` where app=? and `status`=1 order by `order` asc";
        }
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setString(1,app);
            ResultSet rs = stat.executeQuery();
            // Column positions follow the select list, from 1 for id through 10 for status.
            while (rs.next()){
                Menu menu = new Menu();
                menu.setId(rs.getString(1));
                menu.setLabel(rs.getString(2));
                menu.setName(rs.getString(3));
                menu.setLink(rs.getString(4));
                menu.setIcon(rs.getString(5));
                menu.setParentId(rs.getString(6));
                menu.setOrder(rs.getInt(7));
                menu.setType(rs.getInt(8));
                menu.setRole(rs.getInt(9));
                menu.setStatus(rs.getInt(10));
                menus.add(menu);
            }
        } catch (SQLException e) {
            log.error("",e);
            // Unlike listDatav, a database error is rethrown unchecked instead of yielding an
            // empty list.
            throw new RuntimeException(e);
        }
        // The list is cached even when empty; a failed read throws and caches nothing.
        MultiCacheKit.set(key,menus);
        return menus;
    }

    public static List<Map<String, Object>> listDatav(String app) {
        List<Map<String, Object>> datavs = new ArrayList<>();
        String sql;
        // The second column is the config JSON in show-all mode and the output JSON otherwise;
        // either way it is returned under "config".
        if(AppConfig.isShowAll()){
            sql = "select `id`,`config`,`data` from `thor_datav` where app=?";
        } else {
            sql = "select `id`,`output`,`data` from `thor_datav` where app=?";
        }
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setString(1,app);
            ResultSet rs = stat.executeQuery();
            while (rs.next()){
                String config = rs.getString(2);
                // Rows whose second column is null or empty are skipped, so they never reach
                // JsonKit.parse.
                if(StringKit.isEmpty(config)) continue;
                Map<String, Object> data = new HashMap<>();
                data.put("id",rs.getString(1));
                data.put("config",JsonKit.parse(config));
                data.put("data",JsonKit.parse(rs.getString(3)));
                datavs.add(data);
            }
        } catch (SQLException e) {
            // On error the rows gathered so far are returned and the failure is only logged.
            log.error("",e);
        }
        return datavs;
    }

    /**
     * Drops the cached menu of the configured app, so the next listMenus reads thor_menus again.
     */
    public static void init(){
        MultiCacheKit.remove("menu_"+AppConfig.getAppId());
    }

    public static void refreshMenu(){
        String appId = AppConfig.getAppId();
        MultiCacheKit.remove("menu_"+appId);
        // Reloading right after removal refills the cache, so the next caller reads from it
        // instead of the database.
        listMenus(appId);
    }

}
