/*
 * Builds and reads a response envelope: a success flag, message, numeric action code, optional id
 * and a data payload, which toString turns into JSON through JsonKit. Static factories set the
 * flag, action and payload, and most setters return this so calls chain. The payload is edited in
 * one of two ways: put writes straight into a JsonObject payload, and otherwise copies the payload
 * into the transient map. The keyed getters read that map before data, and toString copies it back
 * into data just before serializing. status and headers are only exposed through Lombok accessors
 * here.
 */
package com.velsavan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.domain.PageEntity;
import com.velsavan.enums.ZenAction;
import com.velsavan.enums.ZenException;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import app.core.AppConfig;

@Slf4j
@SuppressWarnings("unchecked")
public class ZenResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts true; only hasError turns it false, and nothing here sets it back.
     */
    @Getter
    private boolean success = true;
    @Getter
    private String message;
    /**
     * Written only by toString(String), so it holds a value only after that call.
     */
    private String id;
    @Getter
    private int action = ZenAction.SUCCESS.getValue();
    private Object data = null;

    /**
     * Lazily built key/value view of data. Once it is non-null, it wins over data in getData,
     * getMap and the keyed getters, and toString copies it into data.
     */
    private transient Map<String, Object> map;
    @Getter
    @Setter
    private transient int status;
    @Getter
    private transient Map<String, String> headers;

    private ZenResult() {
    }

    public static ZenResult success() {
        return new ZenResult();
    }

    public static ZenResult success(String message) {
        return success().setAction(ZenAction.SUCCESS).setMessage(message);
    }

    public static ZenResult success(String message, ZenAction action) {
        return success().setAction(action).setMessage(message);
    }

    public static ZenResult fail(String message) {
        return new ZenResult().hasError().setAction(ZenAction.FAIL).setMessage(message);
    }

    /**
     * The trace is always printed to standard error. The message starts as that of
     * ZenException.FAIL and is replaced only outside production.
     */
    public static ZenResult fail(Throwable throwable) {
        ZenResult result = ZenResult.fail(ZenException.FAIL);
        throwable.printStackTrace();
        // outside production the full stack trace becomes the message
        if (!AppConfig.isProduction()) {
            StringWriter writer = new StringWriter();
            try (PrintWriter printWriter = new PrintWriter(writer)) {
                throwable.printStackTrace(printWriter);
                // Each newline, tab or pipe character becomes a space, so the whole trace fits on
                // one line of the message.
                result.setMessage(writer.toString().replaceAll("[\n|\t]", " "));
            }
        }
        return result;
    }

    public static ZenResult fail(ZenException zenException) {
        return fail(zenException.getMessage()).setAction(zenException.getAction());
    }

    public static ZenResult redirect(String uri) {
        return success().setAction(ZenAction.REDIRECT).setData(uri);
    }

    public static ZenResult jump(String uri) {
        return success().setAction(ZenAction.JUMP).setData(uri);
    }

    /**
     * Rebuilds a result from its JSON text; a false "success" marks failure. An "action" key must
     * be present and hold a number.
     */
    public static ZenResult from(String content) {
        ZenResult result = new ZenResult();
        // data is stored exactly as parseAsMap returns it, with no conversion to JsonObject.
        Map map = JsonKit.parseAsMap(content);
        result.setData(map.get("data"));
        if (Boolean.FALSE.equals(map.get("success"))) {
            result.hasError();
        }
        if (map.containsKey("message")) {
            result.setMessage(map.get("message").toString());
        }
        // setAction(Integer) returns void, so this call cannot be chained onto the ones above.
        result.setAction(((Number) map.get("action")).intValue());
        return result;
    }

    public static ZenResult refresh() {
        return success().setAction(ZenAction.REFRESH);
    }

    public static ZenResult original(Object data) {
        return success().setData(data).setAction(ZenAction.ORIGINAL);
    }

    public boolean isEmpty() {
        return data == null && map == null;
    }

    public ZenResult hasError() {
        this.success = false;
        return this;
    }

    public ZenResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getData() {
        if (isEmpty()) {
            return null;
        }
        // A built map wins over data, even if setData replaced data later.
        return map == null ? data : map;
    }

    public ZenResult setData(Object data) {
        this.data = data;
        return this;
    }

    public Map<String, Object> getMap() {
        if (isEmpty()) {
            return new HashMap<>();
        }
        // Without a map, asMap returns a fresh copy on each call, so changes made to it are not
        // kept in this result.
        return map == null ? asMap() : map;
    }

    public ZenData getZenData(String key, ZenData context) {
        String s;
        // When StringKit finds the key's string empty, no JSON is parsed and no ZenData is built.
        if (StringKit.isEmpty(s = get(key))) {
            return null;
        }
        JsonObject object = JsonKit.parse(s);
        return new ZenData(object, context);
    }

    public void setAction(Integer action) {
        this.action = action;
    }

    public ZenResult setAction(ZenAction action) {
        this.action = action.getValue();
        return this;
    }

    /**
     * With no map built, every key is reported present, even when data is null.
     */
    public boolean exist(String key) {
        if (map == null) {
            return true;
        }
        return map.containsKey(key);
    }

    public ZenResult put(String key, Object item) {
        // A JsonObject payload is edited in place and map stays null, so later reads keep going
        // through the JsonObject.
        if (this.data != null && this.data instanceof JsonObject) {
            JsonObject object = (JsonObject) this.data;
            // Arrays and Lists are converted through JSON text into a JsonArray. Strings, Integers
            // and Longs become primitives, and any other value goes through JsonKit.parse.
            if (item.getClass().isArray() || item instanceof List) {
                object.add(key, JsonKit.getGson().fromJson(JsonKit.stringify(item), JsonArray.class));
            } else if (item instanceof String) {
                object.addProperty(key, (String) item);
            } else if (item instanceof Integer) {
                object.addProperty(key, (Integer) item);
            } else if (item instanceof Long) {
                object.addProperty(key, (Long) item);
            } else
                object.add(key, JsonKit.parse(item));
        } else {
            if (this.map == null) {
                // Example: data is an object with field a=1. put("b", 2) copies it to a map
                // holding a and b, and data itself stays unchanged until toString.
                if (this.data != null) {
                    this.map = JsonKit.parseAsMap(JsonKit.stringify(this.data));
                } else {
                    this.map = new HashMap<>();
                }
            }
            this.map.put(key, item);
        }
        return this;
    }

    /**
     * Gives the UTF-8 bytes of the same JSON as toString, so it also copies map into data.
     */
    public byte[] toBytes() {
        return this.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String get(String key) {
        if (this.map == null && this.data == null) {
            return null;
        }
        // The first keyed read caches the parsed payload in map. From then on getData returns that
        // map, and toString serializes it instead of the original data.
        if (this.map == null) {
            this.map = JsonKit.parseAsMap(JsonKit.stringify(this.data));
        }
        if (this.map.containsKey(key)) {
            // Any value is turned into text by its own toString.
            return this.map.get(key).toString();
        }
        return null;
    }

    public <T> PageEntity<T> asPageEntity(Class<T> clazz) {
        if (this.data == null) {
            return null;
        }
        // Assumes data holds a PageEntity of JsonObjects. The page's map receives a converter from
        // each JsonObject to clazz.
        return ((PageEntity<JsonObject>) this.data).map(x -> JsonKit.parse(x, clazz));
    }

    public <T> List<T> asList(Class<T> clazz) {
        if (this.data == null) {
            return null;
        }
        // Precondition: data is a List of JsonObject. The cast is unchecked, so a wrong element
        // type fails inside the loop.
        List<JsonObject> data = (List<JsonObject>) this.data;
        List<T> list = new ArrayList<>();
        for (JsonObject object : data) {
            list.add(JsonKit.parse(object, clazz));
        }
        return list;
    }

    public Map<String, Object> asMap() {
        if (this.data == null) {
            return null;
        }
        return JsonKit.parseAsMap(JsonKit.stringify(this.data));
    }

    public List<JsonObject> asList() {
        if (this.data == null) {
            return null;
        }
        // Returns the stored list itself, not a copy.
        return (List<JsonObject>) this.data;
    }

    public List<Map<String, Object>> asListMap() {
        if (this.data == null) {
            return null;
        }
        return ((List<JsonObject>) this.data).stream().map(JsonKit::parseAsMap).collect(Collectors.toList());
    }

    public List<String> getAsStringList(String key) {
        if (isEmpty()) {
            return null;
        }
        Object o;
        if (this.map == null) {
            // Without a map, data must be a JsonObject. The value found is then a JsonElement,
            // never a String, so it takes the stringify path below.
            o = ((JsonObject) this.data).get(key);
        } else {
            o = this.map.get(key);
        }
        if (o instanceof String) {
            return JsonKit.parseAsStringList(o.toString());
        }
        return JsonKit.parseAsStringList(JsonKit.stringify(o));
    }

    public <T> T asEntity(Class<T> clazz) {
        if (this.data == null) {
            return null;
        }
        if (this.data instanceof String) {
            // A String payload is handed to JsonKit.parse as it is; any other payload must be a
            // JsonObject.
            return JsonKit.parse(this.data, clazz);
        } else
            return JsonKit.parse((JsonObject) this.data, clazz);
    }

    public <T> T get(String key, Class<T> clazz) {
        if (isEmpty()) {
            return null;
        }
        Object o;
        if (this.map == null) {
            o = ((JsonObject) this.data).get(key);
        } else {
            o = this.map.get(key);
        }
        if (o instanceof String) {
            return JsonKit.parse((String) o, clazz);
        }
        return JsonKit.parse(JsonKit.stringify(o), clazz);
    }

    public Map<String, Object> getMap(String key) {
        Object object;
        // A missing key yields a new empty map rather than null.
        if ((object = this.getObject(key)) == null) {
            return new HashMap<>();
        }
        return JsonKit.parseAsMap(JsonKit.stringify(object));
    }

    public Object getObject(String key) {
        if (isEmpty()) {
            return null;
        }
        Object o;
        if (this.map == null) {
            o = ((JsonObject) this.data).get(key);
        } else {
            o = this.map.get(key);
        }
        return o;
    }

    /**
     * Null data gives 0; a String is parsed, anything else must be a number.
     */
    public int getInt() {
        if (this.data == null) {
            return 0;
        }
        if (this.data instanceof String) {
            // Example: data "42" gives 42, while non-numeric text makes Integer.parseInt throw
            // NumberFormatException.
            return Integer.parseInt(this.data.toString());
        }
        return ((Number) this.data).intValue();
    }

    public long getLong() {
        if (this.data == null) {
            return 0;
        }
        if (this.data instanceof String) {
            return Long.parseLong(this.data.toString());
        }
        return (long) this.data;
    }

    /**
     * Missing or JSON-null keys give 0; map values must be String or a number.
     */
    public long getLong(String key) {
        if (isEmpty()) {
            return 0;
        }
        if (this.map == null) {
            JsonElement element;
            return (element = ((JsonObject) this.data).get(key)) == null || element.isJsonNull() ? 0 : element.getAsLong();
        } else {
            Object o;
            if ((o = this.map.get(key)) == null) {
                return 0;
            } else if (o instanceof String) {
                return Long.parseLong(o.toString());
            } else return ((Number) o).longValue();
        }
    }

    public int getInt(String key) {
        if (isEmpty()) {
            return 0;
        }
        if (this.map == null) {
            JsonElement element;
            return (element = ((JsonObject) this.data).get(key)) == null || element.isJsonNull() ? 0 : element.getAsInt();
        } else {
            Object o;
            if ((o = this.map.get(key)) == null) {
                return 0;
            } else if (o instanceof String) {
                return Integer.parseInt(o.toString());
            } else if (o instanceof Double) {
                // A Double is rounded up, so 2.1 gives 3 and -2.5 gives -2.
                return (int) Math.ceil((Double) o);
            } else if (o instanceof Long) {
                return ((Long) this.getObject(key)).intValue();
            } else return (int) o;
        }
    }

    @Override
    public String toString() {
        // Copying map into data first makes values from put and cached reads appear in the output.
        // data stays replaced afterwards.
        if (this.map != null) {
            this.setData(this.map);
        }
        return JsonKit.stringify(this);
    }

    public String toString(String id) {
        if (this.map != null) {
            this.setData(this.map);
        }
        // The id stays set after this call, so later toString() output carries it too.
        this.id = id;
        return JsonKit.stringify(this);
    }

}
