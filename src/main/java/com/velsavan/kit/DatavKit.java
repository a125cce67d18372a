/*
 * Finds a dashboard by id among the app's rows from MenuDao.listDatav, and only in development
 * mode.
 */
package com.velsavan.kit;

import com.velsavan.domain.DatavDO;

import java.util.Map;

import app.core.AppConfig;
import app.core.MenuDao;

/**
 * 大屏数据：开发环境直接读取 thor_datav
 */
public class DatavKit {

    private DatavKit() {
    }

    /**
     * @return 大屏 {id, config, data}，非开发环境或不存在时为null
     */
    public static DatavDO get(String tenant, String id) {
        // Returns null for a null or empty id before any query is made.
        if (!ConfigKit.isDev() || StringKit.isEmpty(id)) {
            return null;
        }
        for (Map<String, Object> dv : MenuDao.listDatav(AppConfig.getAppName())) {
            // Rows are matched by their "id" value using equals. The first match has all its
            // columns copied into the result map of a new DatavDO.
            if (id.equals(dv.get("id"))) {
                DatavDO ddo = new DatavDO();
                ddo.getResult().putAll(dv);
                return ddo;
            }
        }
        return null;
    }
}
