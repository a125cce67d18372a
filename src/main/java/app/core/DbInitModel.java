package app.core;

import com.google.gson.JsonObject;

import lombok.Data;

/**
 * 事件总线数据库初始化事件
 */
@Data
public class DbInitModel {
    /**
     * 数据配置
     */
    private String type;
    /**
     * 用户名
     */
    private String username;
    /**
     * 用户密码 
     */
    private String password;
    /**
     * 初始化app配置
     */
    private JsonObject app;
}
