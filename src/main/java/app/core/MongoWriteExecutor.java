package app.core;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.enums.ZenException;
import com.velsavan.kit.StringKit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

public final class MongoWriteExecutor implements ApiExecutor {

  /**
   * Inserts one document after checking that the converted parameters contain "_id", "update_gmt"
   * and "create_gmt", and that no unique column value is already taken. Each check fails with its
   * own message before anything is written.
   */
  @Override
  public final ZenResult insert(ApiSchema schema, ZenData data) {
    TableSchema tableSchema = SchemaCache.getTableSchema(schema.getTable());

    List<ParameterValue> params = data.getP();
    Document doc = MongoQueryBuilder.toDocument(params, tableSchema);
    if (!doc.containsKey("_id")) {
      return ZenResult.fail("主键不能为空");
    }
    if (!doc.containsKey("update_gmt")) {
      return ZenResult.fail("更新时间不能为空");
    }
    if (!doc.containsKey("create_gmt")) {
      return ZenResult.fail("插入时间不能为空");
    }
    if (!SchemaBuilder.isUniqueValueFree(schema.getTable(), params)) {
      return ZenException.DUPLICATE.asResult();
    }

    MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());
    try {
      collection.insertOne(doc);

      // Each output is matched to request parameters by camelCase name, so the data holds the
      // submitted values. When several parameters share a name, the last one wins; with no
      // outputs, the data is null.
      List<String> outputs = schema.getOutputs();
      LinkedHashMap<String, Object> res = null;
      if (outputs != null && !outputs.isEmpty()) {
        res = new LinkedHashMap<>();
        LinkedHashMap<String, Object> res1 = res;
        outputs.forEach(output -> {
          String camelCaseOutput = StringKit.toCamelCase(output);
          for (ParameterValue item : params) {
            if (camelCaseOutput.equals(StringKit.toCamelCase(item.getName()))) {
              res1.put(camelCaseOutput, item.getValue());
            }
          }
        });
      }

      return ZenResult.success(schema.getMsg()).setData(res);
    } catch (MongoWriteException e) {
      return ZenResult.fail(e.getMessage());
    }
  }

  /**
   * Applies $set with the converted parameters to every document the filter matches, so fields
   * that were not sent stay unchanged. "update_gmt" is required.
   */
  @Override
  public final ZenResult update(ApiSchema schema, ZenData data) {
    TableSchema tableSchema = SchemaCache.getTableSchema(schema.getTable());
    // This build overload is the same one used by delete; a null filter is refused so an update
    // never applies to every document.
    Bson filter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data));
    if (filter == null) {
      return ZenResult.fail(ZenException.ENGINE_FAIL);
    }

    Document set = MongoQueryBuilder.toDocument(data.getP(), tableSchema);
    if (!set.containsKey("update_gmt")) {
      return ZenResult.fail("更新时间不能为空");
    }

    MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());
    Document update = new Document("$set", set);
    try {
      collection.updateMany(filter, update);

      LinkedHashMap<String, Object> res = selectOutputs(data, schema.getOutputs());
      return ZenResult.success(schema.getMsg()).setData(res);
    } catch (MongoWriteException e) {
      return ZenResult.fail(e.getMessage());
    }
  }

  /**
   * Deletes every matching document. As with update, a missing filter fails instead of emptying
   * the collection.
   */
  @Override
  public final ZenResult delete(ApiSchema schema, ZenData data) {
    Bson filter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data));
    if (filter == null) {
      return ZenResult.fail(ZenException.ENGINE_FAIL);
    }

    MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());
    try {
      collection.deleteMany(filter);

      LinkedHashMap<String, Object> res = selectOutputs(data, schema.getOutputs());
      return ZenResult.success(schema.getMsg()).setData(res);
    } catch (MongoWriteException e) {
      return ZenResult.fail(e.getMessage());
    }
  }

  /**
   * Outputs absent from the request are skipped. The "id" added at the end comes from data.getId()
   * and may be null.
   */
  private static LinkedHashMap<String, Object> selectOutputs(ZenData data, List<String> outputs) {
    if (outputs == null || outputs.isEmpty()) {
      return null;
    }
    // 利用请求参数返回数据，缺少id时补上id
    LinkedHashMap<String, Object> res = new LinkedHashMap<>();
    outputs.forEach(output -> {
      String camelCaseOutput = StringKit.toCamelCase(output);
      if (data.getAsElement(camelCaseOutput) != null) {
        res.put(camelCaseOutput, data.getAsElement(camelCaseOutput));
      }
    });
    if (!res.containsKey("id")) {
      res.put("id", data.getId());
    }
    return res;
  }

  /**
   * Adds value, which may be negative, to one column of the document with that "_id". The table
   * and column must exist in the cached schema. If no document has that id, nothing changes and no
   * error is raised; a missing field is created starting at value.
   */
  @Override
  public final void increment(String table, String id, String column, int value) {
    TableSchema tableSchema = SchemaCache.getTableSchema(table);
    if (tableSchema == null) {
      throw new RuntimeException(table + "表不存在");
    }
    if (tableSchema.emptyColumn(column)) {
      throw new RuntimeException(table + "表，缺少列" + column);
    }
    MongoCollection<Document> collection = MongoConnector.getCollection(table);
    try {
      collection.findOneAndUpdate(Filters.eq("_id", id),
          Updates.inc(column, value));
    } catch (MongoWriteException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Sets the given keys on the document with that "_id", using the keys exactly as given with no
   * name conversion. A missing collection returns quietly, and a write error is rethrown
   * unchecked.
   */
  @Override
  public final void updateById(String table, String id, Map<String, Object> data) {
    // 与API的读写一样，表名即默认库中的集合名
    MongoCollection<Document> collection = MongoConnector.getCollection(table);
    if (collection == null) {
      return;
    }
    try {
      Document update = new Document();
      for (String key : data.keySet()) {
        update.append(key, data.get(key));
      }
      Document set = new Document("$set", update);
      collection.updateMany(Filters.eq("_id", id), set);
    } catch (MongoWriteException e) {
      System.out.println(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Removes the document with that "_id"; finding no match is not an error.
   */
  @Override
  public final void deleteById(String table, String id) {
    MongoCollection<Document> collection = MongoConnector.getCollection(table);
    if (collection == null) {
      return;
    }
    try {
      Bson filter = Filters.eq("_id", id);
      collection.deleteMany(filter);
    } catch (MongoWriteException e) {
      System.out.println(e);
      throw new RuntimeException(e);
    }
  }
}
