/*
 * Serves the named authentication endpoints from one switch. Each case first calls $check with a
 * required role, HTTP method and optional hook name, and returns its result at once when the check
 * ends the request. Otherwise the case builds a ZenResult, which goes to $after together with the
 * check result. The cases cover password login and logout, login-state checks, a two-step
 * third-party OAuth flow, one-time codes for whitelisted domains, access-id token exchange, SMS
 * phone binding, encrypted-code polling login and a cross-host SSO handshake. State passes between
 * requests only through short-lived CacheKit entries keyed by codes, access ids, tokens, ssoKeys
 * and "phoned:" user keys. In SSO, check caches the redirect and target, sso adds the token and
 * jumps to the target, and ssoCheck posts the key back to ssoCallback, which writes the cached map
 * as JSON.
 */
package app.core;

import com.google.common.base.Strings;
import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenMessage;
import com.velsavan.ZenResult;
import com.velsavan.domain.AuthDO;
import com.velsavan.domain.CheckResult;
import com.velsavan.domain.DecryptResult;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.UserBasicTag;
import com.velsavan.enums.ZenAction;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.HttpKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.PatternKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.UserKit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.request.AuthRequest;
import me.zhyd.oauth.utils.AuthStateUtils;

/**
 * Controller whose single entry point dispatches on the endpoint name; the only other member is
 * the helper that answers the SSO callback.
 */
@Slf4j
public class AuthController extends ZenController {

    /**
     * Returns null only through the default branch; every named case either returns the check
     * result early or hands its own result to $after.
     */
    @Override
    public ZenResult $excute(String name, ZenData data, RequestContext request, ResponseWriter response) throws Exception {
        // Rejects an empty endpoint name before any role or method check runs.
        if (StringKit.isEmpty(name)) return ZenException.ENGINE_API_NOT_FOUND.asResult();

        // result stays null and checkResult stays null for unknown names, and both reach $after
        // that way.
        ZenResult result = null;
        CheckResult checkResult = null;
        // Shared by the cases that admit anonymous callers; the code, url, sendSms and phoned
        // cases pass ZenRole.SIGNATURE explicitly instead.
        ZenRole allowRole = ZenRole.ANONYMITY;
        switch (name) {

            /***********************************************************************************************
             * 用户名密码登录：/login
             **********************************************************************************************/
            case "login": {
                // The hook name lets $check run extra logic; when it ends the request, that result
                // is returned directly and $after is skipped.
                checkResult = $check(data, allowRole, ZenMethod.POST, "loginHook");
                if (checkResult.isEnd()) return checkResult.getResult();

                String username = data.get("username");
                String password = data.get("password");
                String loginMode = AppConfig.get("loginMode");
                // Password login is refused only when a loginMode is set and passwordMode is "0";
                // passwordMode defaults to "1", so without that setting password login stays open
                // alongside a third-party mode.
                if (StringKit.isNotEmpty(loginMode) && AppConfig.get("passwordMode", "1").equals("0")) {
                    result = ZenResult.fail("登录失败");
                } else {
                    // The stored hash is fetched before the input is inspected, so an unknown user
                    // is reported even when the password field is blank.
                    String password0 = UserService.getPasswordByUsername(username);
                    if (Strings.isNullOrEmpty(password0)) { // 密码存储为空
                        result = ZenResult.fail("用户不存在");
                    } else if (Strings.isNullOrEmpty(password)) { // 密码输入为空
                        result = ZenResult.fail("密码不能为空");
                    } else if (!CryptoKit.sha256(password).equals(password0)) { // 密码错误
                        result = ZenResult.fail("密码错误");
                    } else {
                        // 密码验证通过
                        ZenUser user = UserService.findByUsername(username);
                        // The forbidden tag is checked only after the password matches, so a
                        // blocked user with a wrong password sees "密码错误".
                        if (user.hasTag(UserBasicTag.FORBIDDEN)) {
                            result = ZenResult.fail("已被禁止登陆");
                        } else {
                            // The new token is returned as the response data; the client is
                            // expected to send it back on later calls.
                            String token = UserKit.createToken(user.getId());
                            result = ZenResult.success().setData(token);
                        }
                    }
                }
                break;
            }

            /***********************************************************************************************
             * 退出登陆：/logout
             **********************************************************************************************/
            case "logout": {
                checkResult = $check(data, allowRole, ZenMethod.POST, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                String token = data.getToken();
                // Logout succeeds whether or not a token was sent; removeToken runs only when one
                // is present.
                if (Strings.isNullOrEmpty(token)) {
                    result = ZenResult.success();
                } else {
                    UserKit.removeToken(token);
                    result = ZenResult.success();
                }
                break;
            }

            /***********************************************************************************************
             * 查看登陆状态：/check
             **********************************************************************************************/
            case "check": {
                checkResult = $check(data, allowRole, ZenMethod.POST, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                ZenUser user = data.getUser();
                String redirect = data.get("redirect");
                String ssoKey = null;
                // When a QR login URL is configured, anonymous callers get loginMode "wx" plus the
                // app info, and ssoKey is never assigned on this branch.
                if (StringKit.isNotEmpty(AppConfig.get("qrLoginUrl"))) {
                    if (user == null) {
                        result = ZenResult.success().put("loginMode", "wx").put("app", ConfigStore.getApp());
                    } else if (user.hasTag(UserBasicTag.FORBIDDEN)) {
                        result = ZenResult.fail("非法用户");
                    } else {
                        result = StringKit.isNotEmpty(ssoKey) ? ZenResult.success().put("logined", true).put("ssoKey", ssoKey) : ZenResult.success().put("logined", true);
                    }
                } else {
                    String ssoHost = AppConfig.get("ssoHost");
                    if (StringKit.isNotEmpty(ssoHost)) {
                        // With an SSO host configured, every check call jumps there, with the raw
                        // redirect parameter appended unencoded.
                        result = ZenResult.jump(ssoHost + "?redirect=" + data.get("redirect"));
                    } else {
                        if (!data.isEmpty("sso")) {
                            // An ssoKey is minted only when the redirect host differs from
                            // appDomain and PatternKit.getDomain(redirect) equals one
                            // comma-separated zenCodeDomain entry exactly; an entry with a leading
                            // space would not match.
                            String host = StringKit.host(redirect), domains = ConfigKit.get("zenCodeDomain", "");
                            if (host != null && !host.equals(AppConfig.get("appDomain")) && Arrays.asList(domains.split(",")).contains(PatternKit.getDomain(redirect))) {
                                ssoKey = StringKit.objectId();
                                // The target is the redirect's own host plus the ssoCheck path,
                                // which the sso case later jumps to with the token cached.
                                String target = StringKit.host(redirect) + "/api/auth/ssoCheck?ssoKey=" + ssoKey;

                                Map<String, String> sso = new HashMap<>();
                                sso.put("redirect", redirect);
                                sso.put("target", target);

                                // The redirect and target pair lives for 10 cache units; the sso
                                // case re-caches it with the same lifetime after adding the token.
                                CacheKit.set(ssoKey, sso, 10);
                            }
                        }
                        if (user == null) {
                            // Anonymous callers get the third-party login parameters, plus the
                            // ssoKey when one was minted, so the handshake can continue after
                            // login.
                            Map<String, String> param = ThirdPartyAuth.createParams();
                            if (StringKit.isNotEmpty(ssoKey)) param.put("ssoKey", ssoKey);
                            result = ZenResult.success().setData(param);
                        } else if (user.hasTag(UserBasicTag.FORBIDDEN)) {
                            result = ZenResult.fail("非法用户");
                        } else {
                            // ssoKey is null here when no sso parameter was sent or the redirect
                            // failed the domain test.
                            result = ZenResult.success().put("logined", true).put("ssoKey", ssoKey);
                        }
                    }
                }
                break;
            }

            /***********************************************************************************************
             * 三方登陆第一阶段：验证获取登陆地址：/third
             **********************************************************************************************/
            case "third": {
                checkResult = $check(data, allowRole, ZenMethod.POST, "thirdLogin");
                if (checkResult.isEnd()) return checkResult.getResult();

                String domain = AppConfig.get("appDomain");
                String loginMode = AppConfig.get("loginMode");
                AuthRequest authRequest = null;
                // Only three loginMode values map to an AuthRequest; any other or absent mode
                // leaves it null, and the case then fails with the not-configured message.
                if ("wework".equals(loginMode)) {
                    authRequest = ThirdPartyAuth.weworkRequest(domain);
                } else if ("dingding".equals(loginMode)) {
                    authRequest = ThirdPartyAuth.dingdingRequest(domain);
                } else if ("feishu".equals(loginMode)) {
                    authRequest = ThirdPartyAuth.feishuRequest(domain);
                }
                // The OAuth library builds the provider authorize URL from a freshly generated
                // state value.
                String url = authRequest == null ? null : authRequest.authorize(AuthStateUtils.createState());
                result = url == null ? ZenResult.fail("该登陆方式，验证服务没有配置") : ZenResult.success().setData(url).setAction(ZenAction.JUMP);
                break;
            }

            /***********************************************************************************************
             * 三方登陆第二阶段：回调获取用户信息：/callback
             **********************************************************************************************/
            case "callback": {
                checkResult = $check(data, allowRole, ZenMethod.GET, "thirdCallback");
                if (checkResult.isEnd()) return checkResult.getResult();

                // Binds the provider's callback query parameters into the library's AuthCallback
                // object.
                AuthCallback authCallback = data.parse(AuthCallback.class);

                String loginMode = AppConfig.get("loginMode");
                String appDomain = AppConfig.get("appDomain");
                String appName = AppConfig.getAppName();
                ZenUser zenUser = null;
                // The user lookup follows the same three loginMode values as the third case, so
                // both must agree on the configured mode.
                if ("wework".equals(loginMode)) {
                    zenUser = ThirdPartyAuth.weworkUser(authCallback, appDomain);
                } else if ("dingding".equals(loginMode)) {
                    zenUser = ThirdPartyAuth.dingdingUser(authCallback, appDomain);
                } else if ("feishu".equals(loginMode)) {
                    zenUser = ThirdPartyAuth.feishuUser(authCallback, appDomain);
                }
                // A failed lookup or forbidden user is sent to the bare "/<appName>_" path with no
                // token; for appName "demo" and token "t" the success path is
                // "/demo_/auth_#/?_tzd=t", prefixed with appDomain when one is set.
                String redirect = "/" + appName + "_";
                if (zenUser != null && !zenUser.hasTag(UserBasicTag.FORBIDDEN)) {
                    String token = UserKit.createToken(zenUser.getId());
                    redirect += ("/auth_#/?_tzd=" + token);
                    if (StringKit.isNotEmpty(appDomain)) {
                        redirect = appDomain + redirect;
                    }
                }
                result = ZenResult.redirect(redirect);
                break;
            }

            /***********************************************************************************************
             * 生成授权码并跳转：/code
             **********************************************************************************************/
            case "code": {
                // Needs a signed-in user of any HTTP method, because the code is tied to
                // data.getUser().
                checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.ALL, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                String codeDomains = ConfigKit.get("zenCodeDomain");

                String mode = data.get("mode");
                ZenUser user = data.getUser();
                // Mode "1" requires a mobile number; its absence is returned as a success carrying
                // "noMobile", not as a failure, so the client can branch on it.
                if ("1".equals(mode) && StringKit.isEmpty(user.getMobile())) {
                    result = ZenResult.success().setData("noMobile");

                } else if (codeDomains == null) {
                    result = ZenResult.fail("zenCodeDomain参数缺失");

                } else {
                    // The domain must equal one whitelist entry exactly; there is no suffix or
                    // wildcard matching.
                    String[] codeWhiteList = codeDomains.split(",");
                    String redirect = data.get("redirect");
                    if (StringKit.isEmpty(redirect)) {
                        result = ZenResult.fail("授权地址不能为空");
                        // break leaves the switch with the failure set, so $after still runs.
                        break;
                    }
                    String domain = PatternKit.getDomain(redirect);

                    if (domain == null || !Arrays.asList(codeWhiteList).contains(domain)) {
                        result = ZenResult.fail("非法的跳转域名");
                        break;
                    }

                    // The code is an md5 of 32 random characters plus the user id; it maps to the
                    // user for 30 cache units, and code2user reads it back.
                    String code = StringKit.md5(StringKit.rand(32) + user.getId());
                    CacheKit.set(code, user, 30);

                    redirect = redirect.contains("?") ? redirect + "&zcode=" + code : redirect + "?zcode=" + code;
                    result = ZenResult.jump(redirect);
                }
                break;
            }
            /***********************************************************************************************
             * AccessId换取AccessToken：/token
             **********************************************************************************************/
            case "token": {
                checkResult = $check(data, allowRole, ZenMethod.GET, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                String accessId = data.get("accessId");
                String secretKey = data.get("secretKey");
                // Missing accessId or secretKey leaves the data "0", while an unknown id or wrong
                // secret sets null; both still return success with the ORIGINAL action.
                String accessToken = "0";
                if (!StringKit.isEmpty(accessId) && !StringKit.isEmpty(secretKey)) {
                    // 该过程运用了AccessID作为缓存Key
                    AuthDO auth = OAuthChecker.findAuth(accessId);
                    if (auth == null || !secretKey.equals(auth.getSecretKey())) {
                        accessToken = null;
                    } else {
                        // Reuses a cached token, so repeat calls within the lifetime return the
                        // same value; a new token writes two entries, accessId to token and token
                        // to AuthDO, each for 4*60 = 240 units, so they expire together.
                        String token0 = CacheKit.get(auth.getAccessId());
                        if (StringKit.isNotEmpty(token0)) {
                            accessToken = token0;
                        } else {
                            accessToken = StringKit.encrypt(StringKit.objectId());
                            CacheKit.set(auth.getAccessId(), accessToken, 4 * 60);
                            CacheKit.set(accessToken, auth, 4 * 60);
                        }
                    }
                }

                result = ZenResult.success().setData(accessToken).setAction(ZenAction.ORIGINAL);
                break;
            }

            /***********************************************************************************************
             * 授权认证：/url
             **********************************************************************************************/
            case "url": {
                checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.GET, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                String token = data.get("token");
                String callback = data.get("callback");

                // The token must be one issued by the token case, since only that case caches an
                // AuthDO under a token.
                AuthDO auth = StringKit.isEmpty(token) ? null : CacheKit.get(token, AuthDO.class);
                if (auth == null) {
                    result = ZenResult.fail("token异常");
                } else {
                    // Appends the caller's uid with ? or & depending on whether callback already
                    // has a query string.
                    if (callback.contains("?")) {
                        callback += "&userId=" + data.getUid();
                    } else {
                        callback += "?userId=" + data.getUid();
                    }

                    ZenUser user = data.getUser();
                    // When the access record demands a phone and the user has none, the user is
                    // sent to the app's auth page with phoned=false and the original callback
                    // URL-encoded, so binding happens before returning.
                    if (auth.isPhoned() && StringKit.isEmpty(user.getMobile())) {
                        String appName = AppConfig.getAppName();
                        callback = "/" + appName + "_/auth_?phoned=false&redirect=" + StringKit.urlEncode(callback);
                    }
                    result = ZenResult.redirect(callback);
                }
                break;
            }

            /***********************************************************************************************
             * 获取登陆用户：/code2user
             **********************************************************************************************/
            case "code2user": {
                checkResult = $check(data, allowRole, ZenMethod.GET, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                // The accessId must be known to OAuthChecker before the code is looked up; the
                // code must come from the code case, which cached a ZenUser under it.
                if (OAuthChecker.findAuth(data.get("accessId")) == null) {
                    result = ZenResult.fail("accessId参数异常");
                } else {
                    ZenUser user = CacheKit.get(data.get("code"), ZenUser.class);
                    result = user == null ? ZenResult.fail("code错误") : ZenResult.success().setData(user);
                }
                break;
            }

            /***********************************************************************************************
             * 获取用户信息：/userInfo
             **********************************************************************************************/
            case "userInfo": {
                checkResult = $check(data, allowRole, ZenMethod.GET, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                String token = data.get("token");
                // A valid token proves only the caller's access record; the returned user is
                // whichever userId the request names.
                AuthDO auth = CacheKit.get(token, AuthDO.class);
                if (auth == null) {
                    result = ZenResult.fail("token无效");
                } else {
                    String userId = data.get("userId");
                    ZenUser user = UserKit.get(userId);
                    result = ZenResult.success().setData(user);
                }
                break;
            }

            /***********************************************************************************************
             * 手机号两步验证：
             **********************************************************************************************/
            case "sendSms": {
                checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                ZenUser user = data.getUser();
                String mobile = data.get("phone");
                if (!PatternKit.isMobile(mobile)) {
                    result = ZenResult.fail("请输入正确的手机号");
                    break;
                }

                // The per-user key "phoned:<id>" doubles as a resend lock: while the previous code
                // is cached, a new one is refused.
                String cacheKey = "phoned:" + user.getId();
                String code0 = CacheKit.get(cacheKey);
                if (StringKit.isNotEmpty(code0)) {
                    result = ZenResult.fail("请勿重复发送验证码");
                    break;
                }

                // A six-digit code drawn by StringKit.rand between 100000 and 999999, concatenated
                // into a string.
                String code = "" + StringKit.rand(100000, 999999);
                ZenMessage msg = new ZenMessage("phoned");
                msg.setTitle("绑定手机号");
                msg.setContent("您的手机绑定验证码：" + code + "，验证码5分钟内有效，为了保障您的账户安全，请勿向他人泄漏验证码信息");
                msg.setMobile(mobile);
                // The message is sent before caching, so the code is stored as "code:mobile", e.g.
                // "123456:<phone>", and is valid only for that phone for 5 cache units.
                String msgResult = msg.send(user.getId());

                CacheKit.set(cacheKey, code + ":" + mobile, 5);
                result = ZenResult.success().setData(msgResult);
                break;
            }
            case "phoned": {
                checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                ZenUser user = data.getUser();
                String code = data.get("code");
                String mobile = data.get("phone");
                if (!PatternKit.isMobile(mobile)) {
                    result = ZenResult.fail("请输入正确的手机号");
                    break;
                }

                if (StringKit.isEmpty(code)) {
                    result = ZenResult.fail("验证码不能为空");
                    break;
                }
                String code0 = CacheKit.get("phoned:" + user.getId());
                // Comparing the combined string means the right code with a different phone number
                // fails, as does an expired entry (null).
                if (!(code + ":" + mobile).equals(code0)) {
                    result = ZenResult.fail("验证码错误");
                    break;
                }

                UserKit.updateMobile(user.getId(), mobile);
                result = ZenResult.success("恭喜您，手机号绑定成功");
                break;
            }

            /***********************************************************************************************
             * 微信公众号扫码登陆
             **********************************************************************************************/
            case "wxSubcribe": {
                checkResult = $check(data, ZenRole.ANONYMITY, ZenMethod.POST, "wxSubcribeLogin");
                if (checkResult.isEnd()) return checkResult.getResult();

                // An xy value is decrypted into a value and a timestamp; if more than 600 units of
                // DateKit.now have passed it fails, otherwise the value is used for login and a
                // token returned.
                String xy = data.get("xy");
                if (StringKit.isNotEmpty(xy)) {
                    DecryptResult result0 = StringKit.decrypt(xy);
                    long current = DateKit.now();
                    if (current - result0.getTime() > 600) {
                        result = ZenResult.fail("登录超时");
                    } else {
                        String token = UserService.loginByWechat(result0.getValue());
                        result = ZenResult.success().setData(token);
                    }
                    break;
                }

                // Without a code, a new encrypted objectId is issued together with the QR login
                // URL for the client to present.
                String token = data.get("code");
                if (StringKit.isEmpty(token)) {
                    token = StringKit.encrypt(StringKit.objectId());

                    result = ZenResult.success().put("code", token).put("url", AppConfig.get("qrLoginUrl"));
                } else {
                    DecryptResult decrypt = StringKit.decrypt(token);
                    token = decrypt.getValue();

                    long current = DateKit.now();
                    // A code older than 300 units has its underlying token deleted and the client
                    // is told to refresh and start over.
                    if (decrypt.getTime() + 300 < current) {
                        UserService.deleteToken(token);
                        result = ZenResult.refresh();
                        break;
                    }

                    token = UserService.refreshToken(token);
                    // refreshToken returning null yields a bare success with no data; a token is
                    // returned only once one is available.
                    result = token == null ? ZenResult.success() : ZenResult.success().setData(token);
                }

                break;
            }

            /***********************************************************************************************
             * SSO回调: /ssoCallback
             **********************************************************************************************/
            case "ssoCallback": {
                checkResult = $check(data, allowRole, ZenMethod.POST, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                // The helper writes the body itself and returns the result that $after receives.
                result = writeSsoData(data, response);
                break;
            }

            /***********************************************************************************************
             * SSO: /sso 和 ssoCheck: /ssoCheck
             **********************************************************************************************/
            case "sso": {
                checkResult = $check(data, allowRole, ZenMethod.POST, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                String ssoKey = data.get("ssoKey");
                String token = data.getToken();

                // The cached entry is the one written by the check case; an absent or empty entry
                // fails before the map is used.
                String ssoData0 = CacheKit.get(ssoKey);
                Map<String, Object> ssoData = JsonKit.parseAsStringMap(ssoData0);

                if (StringKit.isEmpty(ssoData0)) {
                    result = ZenResult.fail("服务器端异常");
                } else {
                    // Adds the caller's current token so the target host can read it through
                    // ssoCheck and ssoCallback.
                    ssoData.put("token", token);

                    CacheKit.set(ssoKey, ssoData, 10);
                    result = ZenResult.jump((String) ssoData.get("target"));
                }
                break;
            }
            case "ssoCheck": {
                checkResult = $check(data, allowRole, ZenMethod.ALL, null);
                if (checkResult.isEnd()) return checkResult.getResult();

                String ssoKey = data.get("ssoKey");
                String ssoToken = AppConfig.get("ssoToken");
                // When ssoToken is configured, the key is AES-encrypted with it before being
                // posted; writeSsoData decrypts with the same setting, so both hosts must share
                // ssoToken.
                if (ssoToken != null) {
                    ssoKey = CryptoKit.aesEncrypt(ssoKey.getBytes(StandardCharsets.UTF_8), ssoToken.getBytes(StandardCharsets.UTF_8));
                }

                String appHost = AppConfig.get("ssoHost");
                if (StringKit.isEmpty(appHost)) {
                    result = ZenResult.fail("缺少SSO配置");
                } else {
                    // Only the host part of ssoHost is kept, and the callback path is appended to
                    // it.
                    appHost = StringKit.host(appHost);
                    String cbHost = appHost + "/api/auth/ssoCallback";
                    Map<String, Object> ssoCfg = new HashMap<>();
                    ssoCfg.put("ssoKey", ssoKey);
                    String cbResult = HttpKit.post(cbHost, ssoCfg);
                    if (cbResult == null) {
                        result = ZenResult.fail("SSO服务异常");
                    } else {
                        // The callback answer is parsed as JSON carrying the redirect and token
                        // that the sso case stored.
                        ssoCfg = JsonKit.parseAsStringMap(cbResult);
                        String appName = AppConfig.getAppName();
                        String redirect = StringKit.urlEncode((String) ssoCfg.get("redirect"));
                        String path = "/auth_/" + ssoCfg.get("token") + "?redirect=" + redirect;
                        if (!AppConfig.isSubdomainMode()) path = "/" + appName + "_" + path;
                        result = ZenResult.redirect(path);
                    }
                }
                break;
            }
            // Unknown names fall through with null check result and null result.
            default:
                break;
        }

        // Only cases that did not end in $check reach this call.
        return $after(checkResult, data, result);
    }

    /**
     * Answers ssoCallback by decrypting the posted ssoKey when ssoToken is configured, reading the
     * cached SSO map and writing it as UTF-8 JSON straight to the response. It returns the
     * ORIGINAL action, and a write failure is rethrown unchecked.
     */
    private static ZenResult writeSsoData(ZenData data, ResponseWriter response) {
        String ssoKey = data.get("ssoKey");
        String ssoToken = AppConfig.get("ssoToken");
        if (ssoToken != null) {
            ssoKey = CryptoKit.aesDecrypt(ssoKey.getBytes(StandardCharsets.UTF_8), ssoToken.getBytes(StandardCharsets.UTF_8));
        }

        String ssoData0 = CacheKit.get(ssoKey);
        if (StringKit.isEmpty(ssoData0)) {
            return ZenResult.fail("服务器端异常");
        } else {
            Map<String, Object> ssoData = JsonKit.parseAsStringMap(ssoData0);
            try {
                response.writeBytes(JsonKit.stringify(ssoData).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return ZenResult.success().setAction(ZenAction.ORIGINAL);
        }
    }
}
