/*
 * Routes admin and console API calls by action name. Each case first calls $check with a minimum
 * role, an HTTP method and an optional hook name, and returns that check's result at once if
 * isEnd() reports the request is finished. Otherwise it builds a ZenResult from app config, users,
 * schemas run through ComponentRegistry, uploaded files, cron events, dashboards or system
 * monitors. Every path that does not return early hands checkResult, data and result to $after.
 * Several writing actions refuse with TRAIL_FAIL when AppConfig.isTrial() is set. Menus and the
 * profile view come from two private helpers shared by more than one action.
 */
package app.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.CheckResult;
import com.velsavan.domain.DatavDO;
import com.velsavan.domain.FlowConfig;
import com.velsavan.domain.Menu;
import com.velsavan.domain.MessageDO;
import com.velsavan.domain.MonitorDO;
import com.velsavan.domain.ZenUser;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.Where;
import com.velsavan.enums.ZenAction;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.DatavKit;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.UploadKit;
import com.velsavan.kit.UserKit;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.velsavan.enums.ZenRole.ADMIN;
import static com.velsavan.enums.ZenRole.ANONYMITY;
import static com.velsavan.enums.ZenRole.DEVELOPER;
import static com.velsavan.enums.ZenRole.SIGNATURE;
import static com.velsavan.kit.StringKit.isEmpty;

/**
 * 管理员api
 **/
public class AdminController extends ZenController {

    private final static Logger LOGGER = LoggerFactory.getLogger(AdminController.class);

    private List<Menu> menus = null;

    /**
     * Returns ENGINE_API_NOT_FOUND for an empty action before any role check runs. An unknown
     * action reaches default with checkResult and result both null, and that pair goes to $after.
     * The cases do not share state, apart from the check-then-build order each one repeats.
     */
    @Override
    public ZenResult $excute(String action, ZenData data, RequestContext ctx, ResponseWriter writer) throws Exception {
        if (isEmpty(action)) {
            return ZenException.ENGINE_API_NOT_FOUND.asResult();
        }
        // Stays ANONYMITY and is read only by the "status" case, so status accepts any caller on
        // any HTTP method.
        ZenRole role = ANONYMITY;
        // Stays null only for the default branch, since every named case assigns it through $check
        // before any work.
        CheckResult checkResult = null;
        ZenResult result = null;
        switch (action) {
            case "currentWidthMenu":
                if ((checkResult = $check(data, ZenRole.ADMIN, ZenMethod.POST, "zenMenu")).isEnd()) {
                    return checkResult.getResult();
                }
                // The profile part comes from getProfile, so a request here that carries an "id"
                // field goes down the profile-update path, not the read path.
                result = getProfile(data);
                String appName = AppConfig.getAppName();
                result.put("env", AppConfig.getSetting("env")).put("app", appName);
                // "coder" is added only when that setting exists and the app runs in DB mode.
                if (AppConfig.getSetting("coder") != null && AppConfig.isDbMode()) {
                    result.put("coder", AppConfig.getSetting("coder"));
                }
                // Puts "app" a second time, after the app name put two lines above, this time with
                // the value from ConfigStore.getApp().
                result.put("app", ConfigStore.getApp());
                // Only the data of loadMenus is kept, which means the menus already filtered by
                // the caller's role.
                result.put("menus", loadMenus(data).getData());
                break;
            case "nick":
                if ((checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // Without "list" this is a keyword search. With "list" it looks up exact uids, and
                // each found user is wrapped in a new ZenUser built from it before being returned.
                if (data.isEmpty("list")) {
                    String keyword = data.get("keyword");
                    List<ZenUser> userList = UserKit.search(keyword);
                    result = ZenResult.success().setData(userList);
                } else {
                    List<String> uidList = new ArrayList<>();
                    // "list" must be a JSON array of primitives, because Gson's getAsString throws
                    // on nested objects or arrays.
                    JsonArray list = data.element("list").getAsJsonArray();
                    for (JsonElement js : list.asList()) {
                        uidList.add(js.getAsString());
                    }
                    List<ZenUser> userList = UserKit.selectByUids(uidList);
                    List<ZenUser> anonymousList = new ArrayList<>();
                    userList.forEach(user -> {
                        anonymousList.add(new ZenUser(user));
                    });
                    result = ZenResult.success().setData(anonymousList);
                }
                break;
            case "search":
                if ((checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, "dependSearchHook")).isEnd()) {
                    return checkResult.getResult();
                }
                String depend = data.get("depend");
                Map<String,Object> params;
                // Every entry of params is copied into data, so schema filters can read them. A
                // "tenant" entry is treated as a column name that receives the caller's tenant.
                // For example {"tenant":"org_id","status":1} puts org_id set to data.getTenant()
                // and status set to 1, and drops "tenant". When params is absent it stays null and
                // is passed to buildListSchema as null.
                if((params = data.getAsMap("params"))!=null && !params.isEmpty()){
                    if(params.containsKey("tenant")){
                        params.put(params.get("tenant").toString(),data.getTenant());
                        params.remove("tenant");
                    }
                    params.forEach(data::put);
                }
                if(isEmpty(depend)){
                    result = ZenResult.fail("依赖不存在");
                }else{
                    ApiSchema schema;

                    // Without "list" the builder decides the query for table depend. With "list" a
                    // fixed list query on depend returns only id and title, where id matches the
                    // values under the alias "list" using the InString operator.
                    if(data.isEmpty("list")){
                        schema = SchemaBuilder.buildListSchema(depend,params);
                    }
                    else{
                        schema = new ApiSchema();
                        schema.setTable(depend);
                        schema.setType("list");
                        schema.setOutputs(List.of("id","title"));
                        Where where = new Where();
                        where.setColumn("id");
                        where.setAlias("list");
                        where.setOperator(CompareOp.InString.getCode());
                        where.setFrom(1);
                        schema.setWhere(where);
                    }
                    result = ComponentRegistry.getInstance().execute(schema,data);
                }
                break;
            case "status":
                if ((checkResult = $check(data, role, ZenMethod.ALL, null)).isEnd()) {
                    return checkResult.getResult();
                }
                result = ZenResult.success(AppConfig.getAppName());
                break;
            case "pair":
                // Non-JSON bodies are parsed as multipart with the request token and stored
                // through setO. This runs before $check, so parsing happens even when the check
                // then ends the request.
                if (!ctx.getContentType().contains("json")) {
                    data.setO(CryptoKit.parseMultipart(ctx, data.getToken()));
                }
                if ((checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, "zenUploadHook")).isEnd()) {
                    return checkResult.getResult();
                }
                if (AppConfig.isTrial()) {
                    result = ZenException.TRAIL_FAIL.asResult();
                } else {
                    //返回上传后文件地址，不指定公有时为私有
                    if (ctx.getContentType().contains("json")) {
                        // A JSON body only asks for a pre-signed upload keyed by fileName. The map
                        // from UploadKit.preSign is returned as is and no file is received here.
                        String fileName;
                        if (isEmpty(fileName = data.get("fileName"))) {
                            result = ZenResult.fail("文件名不能为空");
                        } else {
                            Map<String, String> anyMap = UploadKit.preSign(fileName);
                            result = ZenResult.success().setData(anyMap);
                        }
                    } else {
                        FormPart formPart = null;
                        // The loop keeps the last part that has a file name. For parts [text
                        // field, a.png, b.png], only b.png is uploaded.
                        for (FormPart fp : ctx.listFiles()) {
                            if(fp.getFileName()!=null){
                                formPart = fp;
                            }
                        }
                        if (formPart != null) {
                            // The file is stored as public only when the field "public" equals the
                            // string "public". Any other value, or none, gives a private upload.
                            // The part is released right after the upload returns its URL.
                            String url = FileStore.upload(formPart, "public".equals(data.get("public")));
                            formPart.release();
                            result = ZenResult.success().put("url", url);
                        } else {
                            result = ZenResult.fail("找不到文件");
                        }
                    }
                }
                break;
            case "menus":
                if ((checkResult = $check(data, ZenRole.ADMIN, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                result = loadMenus(data);
                break;
            case "flows":
                if ((checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                String key = "flows";
                // The "flows" config object maps each enabled flow id to a trimmed path. A missing
                // object is treated as empty, so no flow is enabled.
                JsonObject kv = ConfigKit.self(key);
                if (kv == null) {
                    kv = new JsonObject();
                }
                // Without "id" the request lists flows. They come from the DB in DB mode, or from
                // the config/flows file otherwise.
                if (data.isEmpty("id")) {
                    List<FlowConfig> flows;
                    if (AppConfig.isDbMode()) {
                        flows = FlowDao.listFlowsByApp(AppConfig.getAppName());
                    } else {
                        String content = IOKit.readFile("config/flows");
                        if (StringKit.isEmpty(content)) {
                            result = ZenResult.success();
                            // This break leaves the whole switch, so an empty flows file returns
                            // plain success with no data.
                            break;
                        }
                        flows = JsonKit.parseAsList(content, FlowConfig.class);
                    }
                    // Any flow whose id is a key in kv is marked enabled (1) before the list is
                    // returned.
                    for (FlowConfig fg : flows) {
                        if (kv.has(fg.getId())) {
                            fg.setEnable(1);
                        }
                    }
                    result = ZenResult.success().setData(flows);
                } else {
                    String id = data.get("id");
                    // With an id the entry is toggled: an existing id is removed, otherwise it is
                    // added with "path" minus its first four characters. For example
                    // "/api/order/run" is stored as "/order/run". A path shorter than four
                    // characters makes substring throw. The whole object is then written back
                    // under the same key.
                    if (kv.has(id)) {
                        kv.remove(id);
                    } else {
                        kv.addProperty(id, data.get("path").substring(4));
                    }
                    ConfigKit.self(key, kv);
                    result = ZenResult.success();
                }
                break;
            case "cleanMenu":
                if ((checkResult = $check(data, ZenRole.CONSOLE, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // Needs CONSOLE role and only asks MenuDao to refresh its menus.
                MenuDao.getInstance().refreshMenu();
                result = ZenResult.success();
                break;
            case "userList":
                if ((checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                String keyword = data.get("keyword");
                List<ZenUser> userList = UserKit.search(keyword);
                result = ZenResult.success().setData(userList);
                break;
            case "setUser":
                if ((checkResult = $check(data, ZenRole.DEVELOPER, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // Trial mode blocks user edits before UserService is reached.
                if (AppConfig.isTrial()) {
                    result = ZenException.TRAIL_FAIL.asResult();
                } else {
                    result = UserService.updateUserByAdmin(data);
                }
                break;
            case "addUser":
                //注册新用户，需要开发者权限
                if ((checkResult = $check(data, ZenRole.DEVELOPER, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                result = UserService.register(data);
                break;
            case "set":
                if ((checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // An empty request reads the stored app config and returns it parsed as JSON. Any
                // content is a write, and only writes are checked against trial mode.
                if (data.isEmpty()) {
                    String config = ConfigStore.loadConfig(AppConfig.getAppName());
                    result = ZenResult.success().setData(JsonKit.parse(config));
                } else {
                    if (AppConfig.isTrial()) {
                        result = ZenException.TRAIL_FAIL.asResult();
                        break;
                    }
                    ConfigStore.applyConfig(data);
                    result = ZenResult.success("保存成功!");
                }
                break;
            case "events":
                if ((checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // No body or no "name" lists the registered cron events. Otherwise the body is
                // saved as an event definition.
                if (data.isEmpty() || data.isEmpty("name")) {
                    result = ZenResult.success().setData(CronEventRegistry.getEventList());
                } else {
                    if (AppConfig.isTrial()) {
                        result = ZenException.TRAIL_FAIL.asResult();
                        break;
                    }
                    result = CronEventRegistry.saveEvent(data);
                }
                break;
            case "trigger":
                if ((checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                if (AppConfig.isTrial()) {
                    result = ZenException.TRAIL_FAIL.asResult();
                    break;
                }
                String name = data.get("name");
                // The raw "params" string and the calling user go to the event. A false return
                // gives the failure message, which names a missing default constructor on the
                // event model as the cause to check.
                boolean success = CronEventRegistry.triggerEvent(name, data.get("params"), data.getUser());
                result = success ? ZenResult.success() : ZenResult.fail("触发失败，请检查事件model是否有默认构造函数");
                break;
            case "profile":
                if ((checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                result = getProfile(data);
                break;
            case "app":
                if ((checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                result = ZenResult.success();
                // Menus are loaded before the flags are put, and the result gets multiTenant only
                // in multi-tenant mode, along with tag and the role-filtered menus.
                ZenResult menuResult = loadMenus(data);
                if (AppConfig.isMultiTenant()) {
                    result.put("multiTenant", 1);
                }
                result.put("tag", AppConfig.getTag());
                result.put("menus", menuResult.getData());
                break;
            case "tag":
                if ((checkResult = $check(data, ANONYMITY, ZenMethod.GET, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // The tag is written straight to the response as UTF-8 bytes, and the result
                // carries ZenAction.ORIGINAL rather than data.
                byte[] bytes = AppConfig.getTag().getBytes(StandardCharsets.UTF_8);
                writer.writeBytes(bytes);
                result = ZenResult.success().setAction(ZenAction.ORIGINAL);
                break;
            case "tenant":
                // Both tenant actions return plain success once $check with their hook name
                // passes.
                if ((checkResult = $check(data, SIGNATURE, ZenMethod.POST, "zenTenant")).isEnd()) {
                    return checkResult.getResult();
                }
                result = ZenResult.success();
                break;
            case "tenantUser":
                if ((checkResult = $check(data, ADMIN, ZenMethod.POST, "tenantUser")).isEnd()) {
                    return checkResult.getResult();
                }
                result = ZenResult.success();
                break;
            case "cfg":
                //读取系统配置
                if ((checkResult = $check(data, ZenRole.ANONYMITY, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // Open to anonymous callers, and "list" must be a JSON array of strings. Only
                // names starting with "cfg" are answered and others are skipped. A missing or
                // empty config maps to an empty array, so ["cfgTheme","other"] yields only a
                // cfgTheme entry.
                JsonArray keys = data.element("list").getAsJsonArray();
                Map<String, JsonElement> cfg = new HashMap<>();
                for (JsonElement jk : keys.asList()) {
                    String sk = jk.getAsString();
                    if (sk.startsWith("cfg")) {
                        JsonArray jsonArray = ConfigKit.selfByAppAsList(sk, AppConfig.getAppId());
                        if (jsonArray != null && !jsonArray.isEmpty()) {
                            cfg.put(sk, jsonArray);
                        } else {
                            cfg.put(sk, new JsonArray());
                        }
                    }
                }
                result = ZenResult.success().setData(cfg);
                break;
            case "cfgSet":
                if ((checkResult = $check(data, DEVELOPER, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                if (AppConfig.isTrial()) {
                    result = ZenException.TRAIL_FAIL.asResult();
                    break;
                }
                String k = data.get("key");
                // Writes are limited to "cfg"-prefixed names, the same prefix the cfg action
                // reads, so only those stay readable there.
                if (!k.startsWith("cfg")) {
                    result = ZenResult.fail("配置名，缺少cfg前缀");
                    break;
                }
                // An empty "value" deletes the entry for this app id. Otherwise the value is
                // stored as its JSON text.
                if (data.isEmpty("value")) {
                    ConfigStore.deleteConfig(k, AppConfig.getAppId());
                    result = ZenResult.success();
                } else {
                    //cfg按数组读取，原样保存
                    ConfigStore.upsertConfig(k, data.getAsElement("value").toString(), AppConfig.getAppId());
                    result = ZenResult.success("修改成功，10分钟后生效");
                }
                break;
            case "list":
                //控制台单表查询，带createGmt时按id删除
                if ((checkResult = $check(data, ZenRole.CONSOLE, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // Works only in DB mode. A null createGmt gives a select, and any value, even an
                // empty string, gives a delete by id with the Eq operator.
                if(!AppConfig.isDbMode()){
                    result = ZenResult.fail("环境错误");
                    break;
                }
                String table = data.get("table");
                String createGmt = data.get("createGmt");
                if (isEmpty(table)) {
                    result = ZenResult.fail("表不存在");
                } else {
                    ApiSchema schema;
                    if (createGmt == null) {
                        schema = SchemaBuilder.buildSelectSchema(table);
                        result = ComponentRegistry.getInstance().execute(schema,data);
                        // Output column names are turned to camel case and returned as "outputs"
                        // next to the query result.
                        List<String> outputs = new ArrayList<>();
                        schema.getOutputs().forEach(out -> {
                            outputs.add(StringKit.toCamelCase(out));
                        });
                        result.put("outputs",outputs);
                    } else {
                        schema = new ApiSchema();
                        schema.setTable(table);
                        schema.setType("delete");
                        schema.setOutputs(List.of("id"));
                        Where where = new Where();
                        where.setColumn("id");
                        where.setOperator(CompareOp.Eq.getCode());
                        where.setFrom(1);
                        schema.setWhere(where);
                        result = ComponentRegistry.getInstance().execute(schema,data);
                    }
                }
                break;
            case "message":
                if ((checkResult = $check(data, SIGNATURE, ZenMethod.POST, "zenMessage")).isEnd()) {
                    return checkResult.getResult();
                }
               // Messages are always those of the calling user, for the page given in the request.
               String uid = data.getUid();
               int pageNumber = data.getPageNumber();
                List<MessageDO> messageList = MessageDao.listByRecipient(uid,pageNumber);
                result = ZenResult.success().setData(messageList);
                break;
            case "points":
                if ((checkResult = $check(data, ADMIN, ZenMethod.POST, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // Returns the text of the "points" file as is.
                String points = IOKit.readFile("points");
                result = ZenResult.success().setData(points);
                break;
            case "datav":
                if ((checkResult = $check(data, SIGNATURE, ZenMethod.POST, "datav")).isEnd()) {
                    return checkResult.getResult();
                }
                String id = data.getId();
                String tenant = data.getTenant();
                //开发环境，直接读取
                if(ConfigKit.isDev()){
                   DatavDO ddo;
                   if((ddo = DatavKit.get(tenant,id)) == null){
                       result = ZenResult.fail("该大屏不存在");
                   }else{
                       result = ZenResult.success().setData(ddo.getResult());
                   }
                }else{
                    // "dv_" plus id is resolved under config and normalized. A result that leaves
                    // config is rejected. For example id "/../../a" normalizes to "a", which does
                    // not start with config, so it is refused before any file is read.
                    Path dvBase = Paths.get("config");
                    if (!dvBase.resolve("dv_" + id).normalize().startsWith(dvBase)) {
                        result = ZenResult.fail("该大屏不存在");
                        break;
                    }
                    String  content = IOKit.readFile("config/dv_" + id);
                    if (content == null) {
                        result = ZenResult.fail("该大屏不存在");
                    } else {
                        JsonObject json = JsonKit.parse(content);
                        DatavDO ddo;
                        // The layout file alone is enough. Data from DatavKit is added under
                        // "data" only when it has an entry for this tenant and id.
                        if((ddo = DatavKit.get(tenant,id)) == null){
                            result = ZenResult.success().put("content", json);
                        }else{
                            result = ZenResult.success().put("content", json).put("data", ddo.getResult());
                        }
                    }
                }
                break;
            case "monitor":
                //只有开发者可访问
                if ((checkResult = $check(data, DEVELOPER, ZenMethod.ALL, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // Without "thread" it returns a snapshot: basic system info, current time, tag, DB
                // pool monitors and thread list. With a thread id it calls checkThreadExists on
                // that long and returns success whatever that call produces.
                if(data.isEmpty("thread")){
                    MonitorDO monitorInfo = SystemMonitor.collectMonitorInfo();
                    List<?> threadInfo = SystemMonitor.listThreadInfo();
                    result = ZenResult.success();
                    result.put("basic", monitorInfo);
                    result.put("now", DateKit.now());
                    result.put("tag",AppConfig.getTag());
                    result.put("db", DbConnection.getPoolMonitors());
                    //查看线程基本信息
                    result.put("threads", threadInfo);
                }else{
                    SystemMonitor.checkThreadExists(data.getAsElement("thread").getAsLong());
                    result = ZenResult.success();
                }
                break;
            case "flow":
                if ((checkResult = $check(data, DEVELOPER, ZenMethod.ALL, null)).isEnd()) {
                    return checkResult.getResult();
                }
                // Returns only the flows FlowDao reports as enabled, for developers on any HTTP
                // method.
                List<FlowConfig> flowList = FlowDao.listEnabledFlows();
                result = ZenResult.success().setData(flowList);
                break;
            default:
                break;
        }
        // Every path that did not return early ends here, including trial refusals and validation
        // failures that break out of the switch.
        return $after(checkResult, data, result);
    }

    /**
     * Picks menus by mode, then keeps those whose role number is at most the caller's. A user with
     * role 3 sees menus of roles 1 to 3 but not 5. data.getUser() must be set, because its role is
     * read without a null check.
     */
    private ZenResult loadMenus(ZenData data) {
        List<Menu> menuList;
        if (AppConfig.isDbMode()) {
            // In DB mode a request may name another app, and an empty name falls back to this
            // app's name.
            String app = data.get("app");
            if(isEmpty(app)){
                app = AppConfig.getAppName();
            }
            menuList = MenuDao.getInstance().listMenus(app);
        } else {
            //开发环境配置实时生效
            menuList = JsonKit.parseAsList(IOKit.readFile("config/menus"), Menu.class);
        }
        int role = data.getUser().getRole();
        return ZenResult.success().setData(menuList.stream().filter(m -> {
            return m.getRole() <= role;
        }).collect(Collectors.toList()));
    }

    /**
     * Without "id" it returns the caller as a copy with meta cleared, plus multiTenant in
     * multi-tenant mode. With "id" the request is passed to UserService.updateProfile and that
     * result is returned instead.
     */
    private static ZenResult getProfile(ZenData data) {
        ZenResult result;
        //查询profile
        if (data.isEmpty("id")) {
            ZenUser user = JsonKit.parse(data.getUser(), ZenUser.class);//副本，不改缓存中的用户
            user.setMeta(null);
            result = ZenResult.success().setData(user);
            if (AppConfig.isMultiTenant()) {
                result.put("multiTenant", 1);
            }
        } else {//保存profile
            result = UserService.updateProfile(data);
        }
        return result;
    }
}
