package app.core;

import com.google.gson.JsonArray;
import com.velsavan.domain.AuthDO;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.util.List;

/**
 * OAuth 授权校验工具，提供授权信息查找和密钥验证功能。
 * 授权数据来源于配置（{@link ConfigKit#selfByAppAsList}），
 * 支持多组 accessId/secretKey 配对。
 */
public final class OAuthChecker {

    /**
     * 查找指定 accessId 对应的授权信息。
     * 遍历当前应用配置的 oauth 列表，比较 accessId 字段逐一匹配。
     *
     * @param accessId  待查找的 access ID
     * @return 匹配的授权信息，未找到或配置为空时返回 null
     */
    public static AuthDO findAuth(String accessId) {
        JsonArray array = ConfigKit.selfByAppAsList("oauth", AppConfig.getAppName());
        if(StringKit.isEmpty(array) || accessId == null) {
            return null;
        }
        // The config array is turned into a string and back to map it onto AuthDO. The first entry
        // with a matching accessId wins, so later duplicates are never used.
        List<AuthDO> auths = JsonKit.parseAsList(JsonKit.stringify(array), AuthDO.class);
        for(AuthDO auth : auths) {
            if(accessId.equals(auth.getAccessId())) {
                return auth;
            }
        }
        return null;
    }

    /**
     * 验证 accessId 和 secretKey 是否有效。
     * 查找匹配的授权信息后，比较 secretKey 是否与请求一致。
     *
     * @param accessId  请求携带的 access ID
     * @param secretKey 请求携带的 secret key
     * @param auther    日志输出的请求方标识
     * @return true 表示授权通过，false 表示拒绝
     */
    public static boolean verifyAuth(String accessId, String secretKey, String auther) {
        AuthDO auth = findAuth(accessId);
        if(auth == null) {
            return false;
        }
        // secretKey must not be null. Only a wrong key is printed; an unknown accessId returns
        // false silently.
        if(!secretKey.equals(auth.getSecretKey())) {
            System.out.println(auther+"："+"未授权");
            return false;
        }
        return true;
    }
}
