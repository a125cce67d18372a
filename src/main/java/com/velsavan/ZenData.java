/*
 * Holds one API call's input. Request headers supply token, session id and tenant, while
 * parameters live in a JsonObject that CryptoKit parses from the request on first access and then
 * caches. All parameter reads and writes go through getOrigin, so instances from create or the
 * package constructor, which set the object up front, never parse a request. User, session and id
 * are likewise resolved lazily and cached on the instance. Writes camel-case their keys but reads
 * use the key as given.
 */
package com.velsavan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velsavan.domain.Session;
import com.velsavan.domain.ZenUser;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.UserKit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.core.AppConfig;
import app.core.CryptoKit;
import app.core.FormPart;
import app.core.RequestContext;

/**
 * Api调用的统一入参<br/>
 * 内部核心是一个JsonObject{@link JsonObject}<br/>
 *
 */
public class ZenData {

  private static final Logger log = LoggerFactory.getLogger(ZenData.class);

  @Getter
  private String sessionId;

  @Setter
  private String id;

  @Getter
  @Setter
  private String tenant;

  /**
   * Parameter cache, null until getOrigin parses the request or setO supplies it.
   */
  private JsonObject origin;

  private List<ParameterValue> params;

  private RequestContext request;

  @Getter
  private String token;

  private TableSchema tableSchema;

  @Setter
  private ZenUser user;

  private Session session;

  /**
   * Used by the create factories, which always set origin so getOrigin never needs a request.
   */
  private ZenData() {

  }

  public ZenData(RequestContext request) {
    this.request = request;
    this.token = request.getHeader("Token");
    this.sessionId = request.getHeader("Zid");
    this.tenant = request.getHeader("App");
    // A missing or empty App header falls back to tenant "1".
    if (StringKit.isEmpty(this.tenant)) {
      this.tenant = "1";
    }

  }

  /**
   * Copies sessionId, tenant and token from ref but not its request, user or session; p becomes
   * the parameters as is.
   */
  ZenData(JsonObject p, ZenData ref) {
    this.sessionId = ref.getSessionId();
    this.tenant = ref.getTenant();
    this.token = ref.getToken();
    setO(p);
  }

  /**
   * 获取file中的第一个file类型的请求
   */
  public InputStream getFile() {
    // Returns the stream of the first form part with a file name. An IOException while listing is
    // logged and null is returned, as it is when no part has a file.
    try {
      Collection<FormPart> formParts = request.listFiles();
      for (FormPart formPart : formParts) {
        if (formPart.getFileName() != null) {
          return formPart.getInputStream();
        }
      }
    } catch (IOException e) {
      log.error("文件异常", e);
    }
    return null;
  }

  /**
   * Api或者表名,接口的uri
   */
  public String path() {
    return request.getPath();
  }


  /**
   * 从请求上面拿参数
   */
  public JsonObject getOrigin() {
    // Parsed once; later calls return the same object, including changes made by put and remove.
    if (origin != null) {
      return origin;
    }
    origin = CryptoKit.parseParams(request, token);
    return origin;
  }

  /**
   * Creates data for a nested call with the parent's session, tenant and token, empty parameters
   * and no request.
   */
  public static ZenData create(ZenData parent) {
    ZenData zenData = new ZenData();
    zenData.sessionId = parent.getSessionId();
    zenData.tenant = parent.getTenant();
    zenData.token = parent.getToken();
    zenData.setO(new JsonObject());
    return zenData;
  }

  public static ZenData create() {
    ZenData zenData = new ZenData();
    zenData.setO(new JsonObject());
    return zenData;
  }

  public static ZenData create(String key, String value) {
    return create().put(key, value);
  }

  public ZenUser getUser() {
    // A null from UserKit is not cached, so each call repeats the lookup until a user is found.
    if (user != null) {
      return user;
    }
    user = UserKit.getByToken(token);
    return user;
  }

  public String getUid() {
    ZenUser t = getUser();
    if (t == null) {
      return null;
    }
    return t.getId();
  }

  public String getBody() throws IOException {
    return IOKit.readToString(request.getBody());
  }

  public String query(String key) {
    return this.request.getParameter(key);
  }

  public String header(String key) {
    return this.request.getHeader(key);
  }


  public String method() {
    return this.request.getMethod();
  }


  public boolean isEmpty() {
    return getOrigin().isEmpty();
  }


  /**
   * True when the key is absent or holds JSON null; an empty string counts as present.
   */
  public boolean isEmpty(String key) {
    if (getOrigin().has(key)) {
      return getOrigin().get(key).isJsonNull();
    }
    return true;
  }

  public Session session() {
    if (session == null) {
      session = new Session(sessionId);
    }
    return session;
  }


  public ZenData put(String key, String value) {
    // The stored key is the camel-cased form, so later reads must use that form.
    key = StringKit.toCamelCase(key);
    getOrigin().addProperty(key, value);
    return this;
  }

  /**
   * 设置Key的Value ,value需为JsonElement类型
   * 设置后,会覆盖原有同名数据
   *
   * @param value JsonObject,JsonArray等等类型
   */
  public ZenData put(String key, JsonElement value) {
    key = StringKit.toCamelCase(key);
    getOrigin().add(key, value);
    return this;
  }

  /**
   * List和Set转为数组, Map转为对象, 其他类型按字符串存储
   */
  public ZenData put(String key, Object value) {
    key = StringKit.toCamelCase(key);
    // Null, and below it an empty collection, are stored as JSON null rather than omitted or
    // stored as an empty array.
    if (value == null) {
      getOrigin().add(key, null);
      return this;
    }
    // 如果为数组类型
    if (value instanceof Collection) {
      Collection<Object> lst = (Collection<Object>) value;
      if (lst.isEmpty()) {
        getOrigin().add(key, null);
        return this;
      }
      //数组处理
      JsonArray array = JsonKit.parseAsArray(JsonKit.stringify(value));
      getOrigin().add(key, array);
    } else if (value instanceof Map){
      JsonObject obj = JsonKit.parse(JsonKit.stringify(value));
      getOrigin().add(key, obj);

    } else {
      getOrigin().addProperty(key, value.toString());
    }
    return this;
  }

  /**
   * 删除key
   */
  public ZenData remove(String key) {
    key = StringKit.toCamelCase(key);
    getOrigin().remove(key);
    return this;
  }

  /**
   * Clears both the cached id and the id parameter, so the next getId generates a new short id.
   */
  public ZenData refresh() {
    id = null;
    return remove("id");
  }

  public <T> T parse(Class<T> clz) {
    // Returns null for empty parameters instead of an object with unset fields.
    if (getOrigin() == null || getOrigin().isEmpty()) {
      return null;
    }
    return JsonKit.parse(getOrigin(), clz);
  }

  public boolean tenantInvalid() {
    // Applies only in multi-tenant mode. With app name "shop" and tenant "1" the key is
    // "shop:st1"; any non-empty cached value marks the tenant invalid, and an absent or empty one
    // leaves it valid.
    if (!AppConfig.isMultiTenant()) {
      return false;
    }
    String key = AppConfig.getAppName() + ":st" + tenant;
    String st = CacheKit.get(key);
    if (StringKit.isEmpty(st)) {
      return false;
    }
    return true;
  }

  public int getPageNumber() {
    // A missing page gives 0, and a negative page is raised to 0.
    if (getOrigin() == null || !this.origin.has("page")) {
      return 0;
    }
    int v = this.origin.get("page").getAsInt();
    if (v < 0) {
      return 0;
    }
    return v;
  }

  public int getPageSize() {
    // Defaults to 20 when absent and is capped at 100, so pageSize 500 yields 100; zero or
    // negative values pass through unchanged.
    if (getOrigin() == null || !this.origin.has("pageSize")) {
      return 20;
    }

    return Math.min(this.origin.get("pageSize").getAsInt(), 100);
  }

  public String getId() {
    // Taken from the id parameter once and cached. Without one, a new short id is generated and
    // kept, so repeated calls return the same value until refresh or setId.
    if (this.id == null) {
      if (getOrigin() == null || !this.origin.has("id")) {
        this.id = StringKit.shortId();
      } else {
        this.id = this.origin.get("id").getAsString();
      }
    }
    return this.id;

  }

  public String get(String key) {
    JsonElement ele = element(key);
    if (ele == null || ele.isJsonNull()) {
      return null;
    }

    // Numbers and booleans come back as their text through getAsString.
    return ele.getAsString();
  }


  public JsonElement getAsElement(String key) {
    JsonElement ele = element(key);
    if (ele == null || ele.isJsonNull()) {
      return null;
    }

    return ele;
  }


  /**
   * map按照字符串转存
   */
  public Map<String, Object> getAsMap(String key) {
    JsonElement ele = element(key);
    if (ele == null || ele.isJsonNull()) {
      return null;
    }

    return JsonKit.parseAsMap(JsonKit.stringify(ele));
  }


  public String[] getList(String key) {
    // Expects the key to hold a JSON array; an empty array yields null rather than an empty String
    // array.
    JsonArray ea = element(key).getAsJsonArray();
    if (ea.isEmpty()) {
      return null;
    }

    String[] strArr = new String[ea.size()];
    for (int i = 0; i < ea.size(); i++) {
      strArr[i] = ea.get(i).getAsString();
    }
    return strArr;
  }

  /**
   * 传默认值
   */
  public String get(String key, String def) {
    JsonElement ele = element(key);
    if (ele == null || ele.isJsonNull()) {
      return def;
    }

    return ele.getAsString();
  }

  /**
   * 用JsonKit反序列化指定key的值
   */
  public <T> T get(String key, Class<T> clz) {
    // Delegates even when the key is absent, in which case JsonKit.parse receives a null element.
    return JsonKit.parse(element(key), clz);
  }

  public <T> List<T> getAsList(String key, Class<T> clz) {
    // getAsJsonArray gives null for a missing key, which leads to an empty list; each element is
    // converted with the shared Gson instance.
    JsonArray array = getOrigin().getAsJsonArray(key);

    List<T> list = new ArrayList<>();
    if (array == null) {
      return list;
    }
    array.forEach(ele -> {
      list.add(JsonKit.getGson().fromJson(ele, clz));
    });
    return list;
  }

  public List<Map<String, String>> getAsListMap(String key) {
    JsonElement ele = element(key);
    return JsonKit.getGson().fromJson(ele,
        new TypeToken<List<Map<String, String>>>() {
        }.getType());
  }

  public JsonElement element(String key) {
    return getOrigin().get(key);
  }

  public String[] getKeys() {
    return getOrigin().keySet().toArray(new String[0]);
  }

  public String getIP() {
    // Headers are tried in a fixed order, skipping empty values and the literal "unknown", before
    // falling back to the connection's remote address. A comma-separated X-Forwarded-For value is
    // returned whole.
    String ip = request.getHeader("X-Forwarded-For");
    if (StringKit.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
      ip = request.getHeader("Proxy-Client-IP");
    }
    if (StringKit.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
      ip = request.getHeader("WL-Proxy-Client-IP");
    }
    if (StringKit.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
      ip = request.getHeader("HTTP_CLIENT_IP");
    }
    if (StringKit.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
      ip = request.getHeader("HTTP_X_FORWARDED_FOR");
    }
    if (StringKit.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
      ip = request.getRemoteAddress();
    }
    return ip;
  }

  @Override
  public String toString() {
    return getOrigin().toString();
  }

  /**
   * Replaces the parameters outright; setting null makes the next getOrigin parse the request
   * again.
   */
  public void setO(JsonObject o) {
    this.origin = o;
  }

  public List<ParameterValue> getP() {
    return params;
  }

  public void setP(List<ParameterValue> p) {
    this.params = p;
  }

  public TableSchema getT() {
    return tableSchema;
  }

  public void setT(TableSchema t) {
    this.tableSchema = t;
  }
}
