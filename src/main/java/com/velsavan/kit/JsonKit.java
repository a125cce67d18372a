/*
 * Wraps one shared Gson that has date, number and double-array adapters. It parses text, streams,
 * trees and objects into JsonObject, beans, lists and maps, and serializes objects back to text or
 * UTF-8 bytes. Helpers that read into Object, such as parseAsMap and parseAsNumberList, get their
 * number types from the LONG_OR_DOUBLE policy.
 */
package com.velsavan.kit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import app.core.DoubleArrayAdapter;
import app.core.LocalDateAdapter;
import app.core.LocalDateTimeAdapter;
import app.core.NumberAdapter;

/**
 * Gson 工具。未声明类型的数字（Map、List 中的值）解析为 Long，带小数的为 Double。
 */
@SuppressWarnings("unchecked")
public class JsonKit {

    /**
     * Built once and shared by all helpers; Gson instances are thread-safe.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
            .registerTypeAdapter(Number.class, new NumberAdapter())
            .registerTypeAdapter(double[].class, new DoubleArrayAdapter())
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    static public Gson getGson() {
        return gson;
    }

    /**
     * null 或空串返回 null
     */
    static public JsonObject parse(String json) {
        if (StringKit.isEmpty(json)) {
            return null;
        }
        // Text that is not an object, such as [1], makes getAsJsonObject throw
        // IllegalStateException.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * 读取 UTF-8 的 JSON 对象，内容为空时返回 null
     */
    static public JsonObject parse(InputStream input) {
        // The reader is not closed, so the caller keeps ownership of the stream. An empty stream
        // parses to JsonNull and so, like an array, gives null.
        JsonElement element = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    static public JsonElement parse(Object object) {
        // Converts any object to a JSON tree using the shared adapters.
        return gson.toJsonTree(object);
    }

    static public <T> T parse(String json, Class<T> clazz) {
        // Gson returns null for null or empty text.
        return gson.fromJson(json, clazz);
    }

    static public <T> T parse(JsonElement json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * String 按 JSON 文本解析，其他对象先转为 JSON 树
     */
    static public <T> T parse(Object object, Class<T> clazz) {
        // A String is taken as JSON text, not as a JSON string value. Other objects go through a
        // tree, so for example a Map can be turned into a bean of clazz.
        if (object instanceof String) {
            return gson.fromJson((String) object, clazz);
        }
        return gson.fromJson(gson.toJsonTree(object), clazz);
    }

    static public <T> T parse(String json, Type type) {
        return gson.fromJson(json, type);
    }

    static public JsonArray parseAsArray(String json) {
        return gson.fromJson(json, JsonArray.class);
    }

    static public <T> List<T> parseAsList(String json, Class<T> clazz) {
        // TypeToken.getParameterized builds List<clazz>, so elements become clazz instances rather
        // than maps.
        return gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }

    static public List<Map<String, Object>> parseAsListMap(String json) {
        return gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
    }

    static public <V> Map<String, V> parseAsMap(String json) {
        // Values are read as Object whatever V is, so V must match what Gson produces (String,
        // Boolean, Long, Double, List or Map), or use sites throw ClassCastException.
        return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    static public Map<String, Object> parseAsMap(JsonElement json) {
        return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    static public <V> Map<String, V> parseAsStringMap(String json) {
        // Values are read as String, so numbers and booleans come back as their text, while nested
        // objects or arrays make Gson throw.
        return gson.fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    static public List<String> parseAsStringList(String json) {
        return gson.fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * 整数为 Long，其他为 Double
     */
    static public List<Number> parseAsNumberList(String json) {
        // Elements are read as Object, so 2 becomes Long 2 and 2.5 becomes Double 2.5. Elements
        // that are not numbers keep their Gson types.
        return gson.fromJson(json, new TypeToken<List<Object>>() {
        }.getType());
    }

    static public String stringify(Object object) {
        // Null fields are left out, as Gson does by default.
        return gson.toJson(object);
    }

    static public byte[] toByte(Object object) {
        // The JSON text from stringify, encoded as UTF-8.
        return stringify(object).getBytes(StandardCharsets.UTF_8);
    }
}
