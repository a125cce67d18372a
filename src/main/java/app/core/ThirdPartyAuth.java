/*
 * Builds OAuth login requests for three providers through JustAuth and turns a provider callback
 * into a local user. All three builders share config, which reads the client id, secret and agent
 * id from AppConfig and returns null when the id or secret is empty. That null passes through the
 * builders to login, which then also returns null. login exchanges the callback for the provider's
 * user, looks up a local user by its uuid and the configured source, and inserts a new user when
 * none is found.
 */
package app.core;

import com.velsavan.domain.ZenUser;
import com.velsavan.kit.StringKit;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import me.zhyd.oauth.config.AuthConfig;
import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.model.AuthResponse;
import me.zhyd.oauth.model.AuthUser;
import me.zhyd.oauth.request.AuthDingTalkRequest;
import me.zhyd.oauth.request.AuthFeishuRequest;
import me.zhyd.oauth.request.AuthRequest;
import me.zhyd.oauth.request.AuthWeChatEnterpriseQrcodeRequest;

/**
 * 三方登录（企业微信、钉钉、飞书），基于JustAuth；
 * 配置：loginMode(wework|dingding|feishu)、loginClientId、loginClientSecret、loginAgentId(企业微信)
 */
@Slf4j
public final class ThirdPartyAuth {

    /**
     * 未登录时返回给登录页的参数
     */
    public static Map<String, String> createParams() {
        // Gives the login page the configured login mode and the password mode, passing "1" as the
        // default for password mode.
        Map<String, String> params = new HashMap<>();
        params.put("loginMode", AppConfig.get("loginMode"));
        params.put("passwordMode", AppConfig.get("passwordMode", "1"));
        return params;
    }

    public static AuthRequest weworkRequest(String domain) {
        AuthConfig config = config(domain);
        return config == null ? null : new AuthWeChatEnterpriseQrcodeRequest(config);
    }

    public static AuthRequest dingdingRequest(String domain) {
        AuthConfig config = config(domain);
        return config == null ? null : new AuthDingTalkRequest(config);
    }

    public static AuthRequest feishuRequest(String domain) {
        AuthConfig config = config(domain);
        return config == null ? null : new AuthFeishuRequest(config);
    }

    public static ZenUser weworkUser(AuthCallback callback, String domain) {
        return login(weworkRequest(domain), callback);
    }

    public static ZenUser dingdingUser(AuthCallback callback, String domain) {
        return login(dingdingRequest(domain), callback);
    }

    public static ZenUser feishuUser(AuthCallback callback, String domain) {
        return login(feishuRequest(domain), callback);
    }

    /**
     * 回调地址为 [domain]/api/auth/callback；缺少clientId或secret时返回null（未配置）
     */
    private static AuthConfig config(String domain) {
        String clientId = AppConfig.get("loginClientId");
        String secret = AppConfig.get("loginClientSecret");
        if (StringKit.isEmpty(clientId) || StringKit.isEmpty(secret)) {
            return null;
        }
        return AuthConfig.builder()
                .clientId(clientId)
                .clientSecret(secret)
                .agentId(AppConfig.get("loginAgentId"))
                .redirectUri((domain == null ? "" : domain) + "/api/auth/callback")
                .build();
    }

    /**
     * 用回调换取三方用户，按 open_id + fm 查找用户，不存在则新建
     */
    private static ZenUser login(AuthRequest request, AuthCallback callback) {
        if (request == null || callback == null) {
            return null;
        }
        AuthResponse<AuthUser> response = request.login(callback);
        // A failed exchange or a response with no user is logged with the provider's code and
        // message, and it returns null, so callers must handle a missing user.
        if (!response.ok() || response.getData() == null) {
            log.error("third login: {} {}", response.getCode(), response.getMsg());
            return null;
        }
        AuthUser authUser = response.getData();
        ZenUser user = UserService.findByOpenIdAndSource(authUser.getUuid(), AppConfig.getSource());
        if (user == null) {
            user = new ZenUser();
            user.setId(StringKit.objectId());
            user.setOpenId(authUser.getUuid());
            // The nick falls back to the username when the nickname is empty; e.g. a provider that
            // sends only a username stores that username as the nick.
            user.setNick(StringKit.isEmpty(authUser.getNickname()) ? authUser.getUsername() : authUser.getNickname());
            user.setAvatar(authUser.getAvatar());
            user.setEmail(authUser.getEmail());
            UserService.insertUser(user);
        }
        return user;
    }
}
