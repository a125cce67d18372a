/*
 * Thin facade over ApiEngine. Each instance creates its own engine, and every method forwards
 * directly to it except selectEntityByIds, which also maps the returned JSON rows to objects of a
 * given class. The two execute overloads run an API from a schema or by name. The remaining
 * methods read, update, delete or increment table records by id or by filter maps.
 */
package com.velsavan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.kit.JsonKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.ApiEngine;

public class ZenEngine {
  /**
   * Created once in the constructor and never replaced.
   */
  private final ApiEngine engine;

  public ZenEngine() {
    this.engine = new ApiEngine();
  }

  public ZenResult execute(ApiSchema schema, ZenData data) {
    return engine.execute(schema, data);
  }

  public Map<String, Object> get(String tableName, String uid) {
    return engine.getRecord(tableName, uid);
  }

  public Map<String, Object> get(String tableName, Map<String, String> params) {
    return engine.getRecordByFilter(tableName, params);
  }

  public void update(String tableName, String uid, Map<String, Object> data) {
    engine.updateRecordById(tableName, uid, data);
  }

  public void update(String tableName, Map<String, Object> data, Map<String, String> condition) {
    engine.updateRecord(tableName, data, condition);
  }

  public void delete(String tableName, String uid) {
    engine.deleteRecord(tableName, uid);
  }

  public <T> List<T> selectEntityByIds(String tableName, List<String> ids, Class<T> clz) {
    List<JsonObject> jsonList = engine.queryJsonList(tableName, ids);
    // A null from the engine is returned as null, not as an empty list. Null rows are skipped, so
    // the list can be shorter than ids.
    if (jsonList == null) {
      return null;
    }
    List<T> list = new ArrayList<>();
    for (JsonElement element : jsonList) {
      if (element == null) {
        continue;
      }

      T t = JsonKit.parse(element, clz);
      list.add(t);
    }

    return list;
  }

  public List<JsonObject> selectByIds(String tableName, List<String> ids) {
    return engine.queryJsonList(tableName, ids);
  }

  public void inc(String table, String uid, String column, int num) {
    engine.increment(table, uid, column, num);
  }

  public ZenResult execute(String zfunName, ZenData zfunData) {
    return engine.executeByName(zfunName, zfunData);
  }
}
