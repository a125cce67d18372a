/*
 * Routes the HTTP requests the server hands to it. After applying any configured cross-origin
 * headers, paths containing /do/ run a cached API schema with an access check, an optional patch
 * flow and after-hooks; paths containing /api/ call a controller method named by the next two
 * segments. /sse either registers a pending task or streams one, /ws opens a websocket that
 * delegates to a pluggable handler, and everything else is rendered or served as a static
 * resource. handleResult decides whether the standard result body still has to be written, and any
 * Throwable becomes a failure response and a log entry.
 */
package app.core;

import com.google.gson.JsonObject;
import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.CheckResult;
import com.velsavan.domain.SseData;
import com.velsavan.domain.SseRequest;
import com.velsavan.domain.ZenUser;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.enums.ZenAction;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.interfaces.IServerSentEventHandle;
import com.velsavan.interfaces.ITenantCheck;
import com.velsavan.interfaces.IWebsocketHandle;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.UserKit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/*
 * 业务请求路由
 */
@Slf4j
public class RequestRouter implements RequestHandler {
    /**
     * headers 设置跨域请求数据头
     */
    private static Map<String, String> headers = null;
    /**
     * SSE消息处理器
     */
    @Setter
    static IServerSentEventHandle sseHandle;
    /**
     * Websocket消息处理器
     */
    @Setter
    static IWebsocketHandle websocketHandle;
    /**
     * 租户权限检查器
     */
    @Setter
    private static ITenantCheck tenantCheck;

    /**
     * 设置请求头
     */
    public static void setHeaders(Map<String, String> headers) {
        // Replacing the map affects all later requests; null turns off both the extra headers and
        // the OPTIONS early return.
        RequestRouter.headers = headers;
    }

    /**
     * 返回响应
     */
    private static boolean handleResult(ZenResult result, HttpResponse response, RequestContext request) throws IOException {
        // Returns true when the caller must still write the result. ORIGINAL writes the raw data,
        // as text for a String and as JSON otherwise, and writes nothing for null data. GOLOGIN
        // with ssoHost set writes a jump to ssoHost carrying the encoded Referer as redirect. Both
        // return false. GOLOGIN without ssoHost and every other action return true.
        if (result.getAction() == ZenAction.ORIGINAL.getValue()) {
            Object data;
            if ((data = result.getData()) == null) {
                return false;
            }
            if (data instanceof String) {
                response.writeText(data.toString());
            } else {
                response.writeJson(data);
            }
            return false;
        } else if (result.getAction() == ZenAction.GOLOGIN.getValue()) {
            String ssoHost;
            if (StringKit.isEmpty(ssoHost = AppConfig.get("ssoHost"))) {
                return true;
            }
            response.writeBytes(ZenResult.jump(ssoHost + "?redirect=" + StringKit.urlEncode(request.getHeader("Referer"))).toBytes());
            return false;
        }
        return true;
    }

    /*
     * 业务请求转发
     */
    @Override
    public void handle(RequestContext request) {
        // Fetched before the try so the catch block can still write the failure to it.
        HttpResponse response = request.getHttpResponse();
        try {
            String path = request.getPath();
            /* 设置跨域请求头 */
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    response.setHeader(entry.getKey(), entry.getValue());
                }
                if ("OPTIONS".equals(request.getMethod())) {
                    return;
                }
            }
            /*
             * API请求处理
             */
            int i;
            // indexOf finds /do/ anywhere, so a prefix is tolerated: /ctx/do/user/list gives
            // apiName user/list. /do/ is tested before /api/, so it wins when both appear.
            if ((i = path.indexOf("/do/")) >= 0) {
                String apiName = path.substring(i + 4);
                ZenData data = new ZenData(request);
                // With no tenant checker every request passes; a checker returning false gives
                // NO_PERMISSION.
                if (tenantCheck == null || tenantCheck.execute(data)) {
                    ApiSchema schema;
                    // 查找API定义
                    if ((schema = SchemaCache.getApiSchema(apiName)) == null) {
                        response.writeBytes(ZenException.ENGINE_API_NOT_FOUND.asBytes());
                        return;
                    } else {
                        ZenRole role = ZenRole.getByValue(schema.getRole());
                        String function = schema.getType();
                        // uri joins the schema type and name, so type get and name list give
                        // get/list. It is always checked as POST, whatever the HTTP method.
                        String uri = String.format("%s/%s", function, schema.getName());
                        CheckResult result;
                        ZenResult zenResult;
                        // 检查是否有权限调用API
                        if ((result = ZenDispatcher.checkAccess(data, role, ZenMethod.POST, uri)).isEnd()) {
                            zenResult = result.getResult();
                        }
                        // 流程处理
                        else if ("patch".equals(schema.getType()) && ApiEngine.startFlow(apiName, data)) {
                            response.writeBytes(ZenResult.success().toBytes());
                            return;
                        }
                        // api执行
                        else {
                            zenResult = ComponentRegistry.getExecutor().execute(schema, data);
                        }
                        // 返回数据
                        if (handleResult(zenResult, response, request)) {
                            // After-hooks run only when handleResult left the body unwritten, so
                            // ORIGINAL results and SSO jumps skip them.
                            response.writeBytes(ZenDispatcher.applyAfterHooks(result, data, zenResult).toBytes());
                        }
                    }
                } else {
                    response.writeBytes(ZenException.NO_PERMISSION.asBytes());
                }
                // The request always ends here, so /do/ paths never reach the later handlers.
                return;
            }
            /* 组件请求处理 */
            if ((i = path.indexOf("/api/")) >= 0) {
                String apiName = path.substring(i + 5);
                ZenData data = new ZenData(request);
                if (tenantCheck == null || tenantCheck.execute(data)) {
                    ZenResult result;
                    // user/login/extra splits into three parts; only the first two are used, as
                    // controller and method. A single segment yields a failure result.
                    String[] arr = apiName.split("/");
                    if (arr.length < 2) {
                        result = ZenResult.fail("内部错误");
                    } else {
                        String controllerName = arr[0];
                        ZenController controller;
                        if ((controller = ComponentRegistry.getContainer().getController(controllerName)) == null) {
                            result = ZenException.ENGINE_API_NOT_FOUND.asResult(apiName);
                        } else {
                            // The controller also receives the request and response objects.
                            result = controller.$excute(arr[1], data, request, response);
                        }
                    }
                    // 重定向
                    if (result.getAction() == ZenAction.REDIRECT.getValue()) {
                        Object o;
                        if ((o = result.getData()) != null) {
                            response.setHeaders(HttpConstants.REDIRECT);
                            response.setHeader("Location", o.toString());
                        }
                        return;
                    }
                    if (handleResult(result, response, request)) {
                        response.writeBytes(result.toBytes());
                    }
                } else {
                    response.writeBytes(ZenException.NO_PERMISSION.asBytes());
                }
                return;
            }
            // 去掉自定义路径前缀
            if (path.startsWith(AppConfig.getContextPath())) {
                path = path.substring(AppConfig.getContextPath().length());
            }
            // SSE 处理
            if (path.equals("/sse")) {
                // 创建异步消息通道
                String query;
                // With an id= query the request opens a stream for a task registered earlier;
                // otherwise it registers a new task.
                if (((query = request.getQuery()) != null && query.startsWith("id=")) || path.length() != 4) {
                    if (sseHandle != null) {
                        request.startSse(new SseListener() {
                            // Per-stream state: loaded in onOpen, used in onReady, and its cache
                            // entry removed in onClose.
                            private SseData data;

                            @Override
                            public final void onOpen(RequestContext request, ResponseWriter writer) throws IOException {
                                // 缓存传过来的数据
                                String requestId = request.getQuery().substring(3); // 通过id=xxx拿到参数
                                // The id is the key handed out when the task was registered; a key
                                // missing from the cache leaves data null, and onReady then closes
                                // the channel.
                                this.data = CacheKit.get(requestId, SseData.class);
                                super.onOpen(request, writer);
                            }

                            @Override
                            public final void onReady(SseChannel channel) throws IOException {
                                if (data == null) {
                                    channel.close();
                                    return;
                                }
                                SseRequest message = new SseRequest(channel, data);
                                // 执行
                                sseHandle.excute(message);
                            }

                            @Override
                            public final void onClose() {
                                if (data != null) {
                                    // The entry named by the task's request id is removed when the
                                    // stream closes; nothing is removed if no task was loaded.
                                    CacheKit.remove(data.getRequestId());
                                }
                                super.onClose();
                            }
                        });
                    }
                } else {
                    // Registering needs a valid Token header and a JSON body; an empty App header
                    // becomes client id 1.
                    ZenUser user = UserKit.getByToken(request.getHeader("Token"));
                    if (user == null) {
                        response.writeBytes(ZenException.NO_LOGIN.asBytes());
                        return;
                    }
                    JsonObject o = JsonKit.parse(request.getBody());
                    if (o == null) {
                        response.writeBytes(ZenException.RESOURCE_NOT_FOUND.asBytes());
                        return;
                    }
                    String clientId = request.getHeader("App");
                    if (StringKit.isEmpty(clientId)) {
                        clientId = "1";
                    }
                    // The key depends on the user and the signed-in token, so each sign-in has at most
                    // one pending task and only its holder can know the key.
                    String key = StringKit.md5(user.getId() + request.getHeader("Token"));
                    // 读取缓存
                    SseData data = CacheKit.get(key, SseData.class);
                    // A task cached at time 1000 blocks another until now reaches 1300; from then
                    // on it is replaced.
                    long time = DateKit.now();
                    // An existing cached task is refused while its time lies within 300 before now.
                    if (data != null && data.getTime() > time - 300) {
                        response.writeBytes(ZenResult.fail("上一个任务还未结束").toBytes());
                        return;
                    }
                    // 缓存处理过程
                    data = new SseData(o, clientId, user, key, time);
                    // The key returned here is what the client later sends as id= to open the
                    // stream.
                    CacheKit.set(key, data, 5);
                    response.writeBytes(ZenResult.success().setData(key).toBytes());
                }
                return;
            }
            // Websocket处理
            if (path.equals("/ws")) {
                // 内置实现
                if (websocketHandle == null) {
                    // The default is created lazily on the first /ws request and kept in the
                    // shared static field, so later requests reuse it.
                    websocketHandle = new DefaultWebsocketHandle();
                }
                // Each message is a JSON object with type, id, token and data. Heartbeats are
                // ignored, every other message needs a valid token, and the handler's result,
                // serialised with the id, goes back on the same channel.
                request.startWebSocket(new WebSocketListener() {
                    @Override
                    public final void onMessage(WebSocketSession wss, WebSocketChannel channel, byte[] bytes) {
                        // 格式：{"type":"mall","id":"xxxxxxx","token":"xxxxxxx","data":{}}
                        JsonObject obj = JsonKit.parse(new String(bytes, StandardCharsets.UTF_8));
                        String type = obj.get("type").getAsString();
                        // 这是心跳
                        if ("_heartBeat".equals(type)) {
                            return;
                        }
                        String appId = obj.get("id").getAsString();
                        // 登录用户
                        ZenUser user = UserKit.getByToken(obj.get("token").getAsString());
                        // An unknown token throws BusinessException 1000 from inside the listener
                        // instead of sending a reply.
                        if (user == null) {
                            // 未登录
                            throw new BusinessException(1000, "账户未登录");
                        }
                        ZenData data = ZenData.create();
                        data.setUser(user);
                        // 请求参数
                        data.setO(obj.getAsJsonObject("data"));

                        // 发送消息给指定客户端
                        channel.send(websocketHandle.excute(type, data).toString(appId));
                    }
                });
                return;
            }
            /*
             * 资源处理处理器
             */
            // 根据URL推测资源的类型
            String ext = StringKit.fileExt(path);
            String content;
            // 有返回内容则直接输出
            if ((content = CacheRefresher.render(response, request, path, ext)) != null) {
                response.writeBytes(content.getBytes(StandardCharsets.UTF_8));
                return;
            }
            /*
             * 静态资源处理
             */
            ResourceHandler.handle(path, ext, request);
        }
        // 拦截所有错误（包括java.lang.Error）
        catch (Throwable e) {
            // Catching Throwable keeps even Errors inside the request. The failure result is
            // written before logging, and a failed write is rethrown unchecked.
            try {
                response.writeBytes(ZenResult.fail(e).toBytes());
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            log.error("500", e);
        }
    }

    /**
     * 空闲任务
     */
    @Override
    public final void onIdle(ServerContext context) {
        // When the server reports idle time, the context's pool is cleaned.
        context.getPool().clean();
    }
}
