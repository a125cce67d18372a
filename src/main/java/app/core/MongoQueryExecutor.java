/*
 * Reads API and internal data from MongoDB collections named after their tables and turns the
 * documents into maps or Gson rows. Each API read builds a filter from the schema's where clause
 * and the request through WhereBuilder and MongoQueryBuilder, then runs a find or an aggregation
 * pipeline. Each resulting document is shaped by toJsonObject, convertRow and putColumn, which use
 * the cached table schema to pick a reader for each column type. The primary key is stored in
 * "_id" and exposed as "id", so field names are translated in both directions. Paging uses a
 * zero-based page number times the page size as the skip.
 */
package app.core;

import static com.mongodb.client.model.Aggregates.lookup;
import static com.mongodb.client.model.Aggregates.match;
import static com.velsavan.kit.StringKit.toCamelCase;
import static com.velsavan.kit.StringKit.toSnakeName;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mongodb.MongoWriteException;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.PageEntity;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.domain.api.Relate;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

@Slf4j
public class MongoQueryExecutor implements ApiQuery {

  /**
   * Looks up one document by exact "_id" and returns its fields, with each key passed through
   * toCamelCase. Returns null when the collection is unavailable or nothing matches. Values stay
   * raw driver objects and are not converted by column type.
   */
  @Override
  public final Map<String, Object> getById(String table, String id) {
    // 与API的读写一样，表名即默认库中的集合名
    MongoCollection<Document> collection = MongoConnector.getCollection(table);
    if (collection == null) {
      return null;
    }

    // limit(1) keeps the cursor to one document, and try-with-resources closes it on both return
    // paths.
    try (MongoCursor<Document> cursor = collection.find(new Document("_id", id)).limit(1).iterator()) {
      if (!cursor.hasNext()) {
        return null;
      }
      Document doc = cursor.next();
      Map<String, Object> values = new HashMap<>();
      for (String key : doc.keySet()) {
        values.put(toCamelCase(key), doc.get(key));
      }
      return values;
    }
  }

  /**
   * Returns the first document whose fields equal every given value. Map keys are turned into
   * stored names by toSnakeName, and all conditions are joined with $and. Values are compared as
   * strings, so a field stored as a number does not match its text form.
   */
  @Override
  public final Map<String, Object> getByFilter(String tableName, Map<String, String> columnsAndValues) {
    MongoCollection<Document> collection = MongoConnector.getCollection(tableName);
    if (collection == null) {
      return null;
    }

    try {
      List<Bson> bsons = new ArrayList<>();

      for (String field : columnsAndValues.keySet()) {
        bsons.add(Filters.eq(toSnakeName(field), columnsAndValues.get(field)));
      }
      // An empty map matches everything: the server rejects an empty $and.
      try (MongoCursor<Document> cursor = collection.find(bsons.isEmpty() ? new Document() : Filters.and(bsons)).limit(1).iterator()) {
        if (cursor.hasNext()) {
          Document doc = cursor.next();
          Map<String, Object> values = new HashMap<>();
          for (String key : doc.keySet()) {
            values.put(toCamelCase(key), doc.get(key));
          }
          return values;
        }
      }
    } catch (MongoWriteException e) {
      System.out.println(e);
    }
    return null;
  }

  /**
   * Single-row API read using the two-argument WhereBuilder.build overload. The optional schema
   * order is applied before limit(1), so the first document in that order is returned. With no
   * match, the success result carries no data.
   */
  @Override
  public final ZenResult get(ApiSchema schema, ZenData data) {
    MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());

    Bson filter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data));

    FindIterable<Document> iterable;
    if (filter != null) {
      iterable = collection.find(filter);
    } else {
      iterable = collection.find();
    }

    Bson sort = MongoQueryBuilder.toSortBson(schema.getOrder());
    if (sort != null) {
      iterable.sort(sort);
    }

    try (MongoCursor<Document> cursor = iterable.limit(1).iterator()) {
      if (cursor.hasNext()) {
        Document doc = cursor.next();
        return ZenResult.success(schema.getMsg()).setData(toJsonObject(doc, schema));
      } else {
        return ZenResult.success(schema.getMsg());
      }
    }
  }

  /**
   * Loads at most 100 documents whose "_id" is in the list, so any further matches are dropped.
   * Each document is converted with every column of the table schema. Returns null when the table
   * has no cached schema.
   */
  @Override
  public final List<JsonObject> listByIds(String table, List<String> ids) {
    MongoCollection<Document> collection = MongoConnector.getCollection(table);
    TableSchema tableSchema = SchemaCache.getTableSchema(table);
    if (tableSchema == null) {
      return null;
    }

    Bson eq = Filters.in("_id", ids);
    Bson projection = Projections.fields(Projections.include());

    try (MongoCursor<Document> cursor = collection.find(eq).projection(projection).limit(100).iterator()) {
      List<JsonObject> array = new ArrayList<>();
      while (cursor.hasNext()) {
        Document doc = cursor.next();
        List<String> columns = new ArrayList<>();
        for (Column column : tableSchema.getColumns()) {
          columns.add(column.getName());
        }
        array.add(convertRow(columns, doc, tableSchema));
      }
      return array;
    }
  }

  /**
   * Joins the main collection with the left collection through $lookup on the relate column and
   * left column, then $unwind produces one row per matched pair. Because $unwind drops main
   * documents with no match, this works like an inner join. Filters, paging and a projection
   * follow, and a second pipeline counts the same joined rows to get the total.
   */
  @Override
  public final ZenResult join(JoinSchema schema, ZenData data) {
    MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());

    Relate relate = schema.getRelate();
    // 主键在库中存为_id，所以关联字段写成id时要换成_id
    String leftAsTable = "l_" + schema.getLeft();
    String localField = "id".equals(relate.getColumn()) ? "_id" : relate.getColumn();
    String foreignField = "id".equals(relate.getLeftColumn()) ? "_id" : relate.getLeftColumn();
    Bson lookupBson = lookup(schema.getLeft(), localField, foreignField, leftAsTable);
    List<Bson> query = new ArrayList<>();
    query.add(lookupBson);
    query.add(Aggregates.unwind("$" + leftAsTable));

    Bson mainFilter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data, data.getT(), true));
    TableSchema leftSchema = SchemaCache.getTableSchema(schema.getLeft());
    Bson leftFilter = MongoQueryBuilder.toPrefixedFilter(WhereBuilder.build(schema.getLeftWhere(), data, leftSchema,
        true), leftAsTable);
    // Example: main {status: 1} and left {"l_user.age": {$gt: 18}} share no key, so they merge
    // into one document holding both conditions. If both had "$and", the result becomes an $and of
    // the two whole filters.
    Bson filter = null;
    if (leftFilter != null) {
      if (mainFilter == null) {
        filter = leftFilter;
      } else {
        // Merging two filter documents key by key; a key present in both, such as $and, would
        // replace the main condition, so then both filters go under one $and.
        BsonDocument doc = leftFilter.toBsonDocument();
        BsonDocument doc2 = mainFilter.toBsonDocument();
        for (String key : doc.keySet()) {
          // Any keys appended before this point are discarded, because doc2 is replaced by the
          // combined $and.
          if (doc2.containsKey(key)) {
            doc2 = Filters.and(mainFilter, leftFilter).toBsonDocument();
            break;
          }
          doc2.append(key, doc.get(key));
        }
        filter = doc2;
      }
    } else if (mainFilter != null) {
      filter = mainFilter;
    }
    if (filter != null) {
      query.add(match(filter));
    }

    int pageSize = data.getPageSize();
    int pageNumber = data.getPageNumber();
    // pageNumber is zero-based, so page 2 with size 10 skips 20 rows. The match stage comes before
    // skip, so paging counts only filtered rows.
    query.add(Aggregates.skip(pageNumber * pageSize));
    query.add(Aggregates.limit(pageSize));

    // "_id" is always kept, and a main output named "id" is skipped because "_id" already covers
    // it. Left outputs are copied from the embedded document with a "Left" suffix: "name" becomes
    // "nameLeft", and "id" becomes "idLeft" taken from the joined "_id".
    List<Bson> projections = new ArrayList<>();
    projections.add(Projections.include("_id"));
    List<String> leftOutput = schema.getLeftOutput();
    schema.getOutputs().forEach(output -> {
      if (output.equals("id")) {
        return;
      }
      projections.add(Projections.include(output));
    });
    if (leftOutput != null) {
      for (String output : leftOutput) {
        if (output.equals("id")) {
          projections.add(Projections.computed("idLeft", "$" + leftAsTable + "._id"));
        } else {
          projections.add(Projections.computed(output + "Left", "$" + leftAsTable + "." + output));
        }
      }
    }
    query.add(Aggregates.project(Projections.fields(projections)));

    AggregateIterable<Document> iterable = collection.aggregate(query);

    List<JsonObject> list = new ArrayList<>();
    // Each value is converted by Gson as it is, and keys pass through toCamelCase. Unlike the
    // other reads, no table schema or column type is consulted here.
    for (Document doc : iterable) {
      JsonObject row = new JsonObject();
      for (String key : doc.keySet()) {
        row.add(toCamelCase(key), new Gson().toJsonTree(doc.get(key)));
      }
      list.add(row);
    }

    PageEntity<JsonObject> res = new PageEntity<>();
    res.setPage(pageNumber);
    res.setSize(pageSize);
    res.setList(list);

    // The count pipeline unwinds like the list, so it counts the same joined rows.
    List<Bson> countQuery = new ArrayList<>();
    countQuery.add(lookupBson);
    countQuery.add(Aggregates.unwind("$" + leftAsTable));
    if (filter != null) {
      countQuery.add(match(filter));
    }
    // $count emits no document when no rows match, so first() returns null and the total falls
    // back to 0.
    countQuery.add(Aggregates.count("total"));
    Document result = collection.aggregate(countQuery).first();
    res.setTotal(result != null ? result.getInteger("total") : 0);
    return ZenResult.success(schema.getMsg()).setData(res);
  }

  /**
   * Runs in two modes: with a group-by field it counts documents for each distinct value;
   * otherwise it returns one projected, sorted page of rows.
   */
  @Override
  public final ZenResult list(ApiSchema schema, ZenData data) {
    if (StringKit.isNotEmpty(schema.getGp())) {
      // gp是group by 字段，本次查询目的为分组计数，需要另行处理
      MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());
      Bson filter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data, data.getT(), true));
      // Groups are ordered by count, highest first, and only the first pageSize groups are
      // returned. pageNumber is not used in this branch.
      String gby = "$" + schema.getGp();

      // Without a filter the match stage is empty and matches every document.
      List<Bson> query = Arrays.asList(match(filter != null ? filter : new Document()),
          Aggregates.group(gby, Accumulators.sum("count", 1)),
          Aggregates.sort(Sorts.descending("count")),
          Aggregates.limit(data.getPageSize()));

      ArrayList<JsonObject> list = new ArrayList<>();

      String gbyKey = toCamelCase(schema.getGp());

      AggregateIterable<Document> iterable = collection.aggregate(query);
      iterable.forEach(it -> {
        JsonObject obj = new JsonObject();
        Object _id = it.get("_id");
        // Numeric group values stay numbers in the row; any other value is written as its toString
        // text, for example an ObjectId becomes its hex string.
        if (_id instanceof Number) {
          obj.addProperty(gbyKey, (Number) _id);
        } else {
          // A group whose field is missing has a null _id, which stays null in the row.
          obj.addProperty(gbyKey, _id != null ? _id.toString() : null);
        }

        obj.addProperty("count", it.getInteger("count"));

        list.add(obj);
      });
      return ZenResult.success(schema.getMsg()).setData(list);
    }
    MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());

    Bson filter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data, data.getT(), true));

    // Outputs named "id" are mapped to "_id" so that the projection returns the primary key;
    // convertRow maps it back to "id".
    List<String> outputs = toStorageFields(schema.getOutputs());
    Bson projection = Projections.fields(Projections.include(outputs));

    FindIterable<Document> iterable;
    if (filter == null) {
      iterable = collection.find();
    } else {
      iterable = collection.find(filter);
    }

    Bson sort = MongoQueryBuilder.toSortBson(schema.getOrder());
    if (sort != null) {
      iterable.sort(sort);
    }

    int pageSize = data.getPageSize();
    // A requested page size of exactly 100 is raised to 500, and the raised size also drives the
    // skip, so page 2 starts at document 1000. Other sizes are used as given.
    if (pageSize == 100) {
      pageSize = 500;
    }
    int pageNumber = data.getPageNumber();

    FindIterable<Document> pageIterable = iterable.projection(projection).limit(pageSize);
    // Page 0 needs no skip; the second limit repeats the same value.
    if (pageNumber > 0) {
      pageIterable = pageIterable.skip(pageSize * pageNumber).limit(pageSize);
    }

    List<JsonObject> array = new ArrayList<>();
    try (MongoCursor<Document> cursor = pageIterable.iterator()) {
      while (cursor.hasNext()) {
        Document doc = cursor.next();
        array.add(toJsonObject(doc, schema));
      }
    }

    // An empty page is returned as null data rather than an empty array.
    if (array.isEmpty()) {
      array = null;
    }

    return ZenResult.success(schema.getMsg()).setData(array);
  }

  /**
   * Paged read that returns a PageEntity holding the rows and the number of filtered documents.
   * The total is counted separately and ignores skip and limit: with 45 matches, size 10 and page
   * 4, the total is 45 and the page has 5 rows.
   */
  @Override
  public final ZenResult select(ApiSchema schema, ZenData data) {
    MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());

    Bson filter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data, data.getT(), true));

    List<String> outputs = toStorageFields(schema.getOutputs());
    Bson projection = Projections.fields(Projections.include(outputs));

    int pageSize = data.getPageSize();
    int pageNumber = data.getPageNumber();
    int skip = pageNumber * pageSize;

    FindIterable<Document> iterable;
    long total;

    if (filter != null) {
      iterable = collection.find(filter)
          .projection(projection);
      total = collection.countDocuments(filter);
    } else {
      iterable = collection.find()
          .projection(projection);
      total = collection.countDocuments();
    }

    Bson sort = MongoQueryBuilder.toSortBson(schema.getOrder());
    if (sort != null) {
      iterable.sort(sort);
    }

    PageEntity<JsonObject> res;
    // On a find cursor the sort takes effect before skip and limit, whatever order they are set
    // in, so each page is a slice of the sorted results.
    try (MongoCursor<Document> cursor = iterable.skip(skip)
        .limit(pageSize)
        .iterator()) {
      res = new PageEntity<>();
      while (cursor.hasNext()) {
        Document doc = cursor.next();
        res.getList().add(toJsonObject(doc, schema));
      }
    }

    res.setPage(pageNumber);
    res.setSize(pageSize);
    res.setTotal(total);

    return ZenResult.success(schema.getMsg()).setData(res);
  }

  /**
   * Counts the documents matching the same kind of filter the list reads build; with no filter,
   * every document in the collection is counted.
   */
  @Override
  public final long count(ApiSchema schema, ZenData data) {
    MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());

    Bson filter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data, data.getT(), true));

    long count;
    if (filter != null) {
      count = collection.countDocuments(filter);
    } else {
      count = collection.countDocuments();
    }

    return count;
  }

  /**
   * Sums numeric fields, either for each group-by value or over all matching documents.
   */
  @Override
  public final ZenResult sum(ApiSchema schema, ZenData data) {
    if (StringKit.isNotEmpty(schema.getGp())) {
      // gp是group by 字段，本次查询目的为分组求和，需要另行处理
      List<String> outputs = schema.getOutputs();
      // A grouped sum allows exactly one output field; zero or several fields fail with a message.
      if (outputs.size() != 1) {
        return ZenResult.fail("分组求和，只能包含一个求和字段");
      }

      MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());
      Bson filter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data, data.getT(), true));
      String gby = "$" + schema.getGp();
      String output = outputs.get(0);

      String gbyKey = toCamelCase(schema.getGp());

      // Each group gets the sum of the output field as "total" and its document count as "count".
      // Groups are sorted by total, highest first, and cut to pageSize. $sum ignores values that
      // are not numbers.
      List<Bson> query = Arrays.asList(match(filter != null ? filter : new Document()),
          Aggregates
              .group(gby,
                  Accumulators.sum("total", "$" + output),
                  Accumulators.sum("count", 1)),
          Aggregates.sort(Sorts.descending("total")),
          Aggregates.limit(data.getPageSize()));

      ArrayList<JsonObject> list = new ArrayList<>();
      AggregateIterable<Document> iterable = collection.aggregate(query);
      iterable.forEach(it -> {
        JsonObject obj = new JsonObject();
        Object _id = it.get("_id");

        // total is read as any Number, because $sum may return an int, long or double depending on
        // the values summed.
        obj.addProperty("total", it.get("total", Number.class));

        if (_id instanceof Number) {
          obj.addProperty(gbyKey, (Number) _id);
        } else {
          obj.addProperty(gbyKey, _id != null ? _id.toString() : null);
        }

        obj.addProperty("count", it.getInteger("count"));

        list.add(obj);
      });
      // Unlike the other branches, this result carries no schema message.
      return ZenResult.success().setData(list);
    }
    MongoCollection<Document> collection = MongoConnector.getCollection(schema.getTable());

    Bson filter = MongoQueryBuilder.toFilter(WhereBuilder.build(schema.getWhere(), data, data.getT(), true));

    AggregateIterable<Document> iterable;

    // A single group with _id null sums each output over all matched documents into
    // "<output>Total", for example "price" becomes "priceTotal".
    Document group = new Document("_id", null);
    schema.getOutputs().forEach(output -> group.append(output + "Total", new Document("$sum", "$" + output)));
    if (filter == null) {
      iterable = collection.aggregate(List.of(new Document("$group", group)));
    } else {
      iterable = collection.aggregate(List.of(new Document("$match", filter),
          new Document("$group", group)));
    }

    ZenResult res = ZenResult.success();
    // The pipeline yields at most one document. When nothing matches, $group emits none and the
    // result holds no sum fields.
    for (Document doc : iterable) {
      schema.getOutputs().forEach(output -> res.put(StringKit.toCamelCase(output), doc.get(output + "Total")));
    }
    return res;
  }

  /**
   * Converts a document using only the schema's output columns and the cached schema of its table.
   */
  private static JsonObject toJsonObject(Document doc, ApiSchema schema) {
    TableSchema tableSchema = SchemaCache.getTableSchema(schema.getTable());
    return convertRow(schema.getOutputs(), doc, tableSchema);
  }

  /**
   * Builds a row from the listed columns in order. A column that is not in the table schema is
   * left out of the row entirely.
   */
  private static JsonObject convertRow(List<String> columns, Document doc, TableSchema tableSchema) {
    JsonObject row = new JsonObject();
    for (String column : columns) {
      // 因为主键会被码成_id，所以为了容忍两边写是id，要把_id换回id
      if ("id".equals(column)) {
        // Document.getString casts the value, so "_id" must be stored as a string; any other BSON
        // type throws a ClassCastException.
        row.addProperty("id", doc.getString("_id"));
        continue;
      }

      Column colObj = tableSchema.getColumn(column);
      if (colObj != null) {
        putColumn(row, column, colObj.getType(), doc);
      }
    }
    return row;
  }

  /**
   * Reads one field according to the column's numeric type code and adds it under its camelCase
   * key. Most cases leave out a missing value, but case 3 always adds the key, and Gson's
   * addProperty writes JSON null when the value is absent. getInteger and getLong cast, so a value
   * stored with another numeric type throws.
   */
  private static void putColumn(JsonObject row, String column, int type, Document doc) {
    String key = toCamelCase(column);
    switch (type) {
      case 2:
      case 4:
      case 5:
      case 8:
      case 9:
      case 10:
      case 11:
        String val = doc.getString(column);
        // Empty strings are dropped as well as nulls.
        if (!Strings.isNullOrEmpty(val)) {
          row.add(key, new JsonPrimitive(val));
        }
        break;
      case 1:
      case 14:
        Integer number = doc.getInteger(column);
        if (number != null) {
          row.add(key, new JsonPrimitive(number));
        }
        break;
      case 6:
      case 7:
      case 13:
      case 16:
        Long lng = doc.getLong(column);
        if (lng != null) {
          row.add(key, new JsonPrimitive(lng));
        }
        break;
      case 3:
        row.addProperty(key, doc.getDouble(column));
        break;
      case 15:
        // A missing list or JSON value is omitted, like the other missing values.
        if (doc.get(column) == null) {
          break;
        }
        // The value is stringified and parsed again as a JSON array. If parsing fails, the error
        // is logged and rethrown, so one bad field fails the whole read.
        try {
          row.add(key, JsonKit.parseAsArray(JsonKit.stringify(doc.get(column))));
        } catch (Exception e) {
          String message = "表" + key + "字段类型不是list类型，可能是json类型，请确认";
          log.error(message);
          System.out.println(message);
          throw e;
        }
        break;
      case 12:
        if (doc.get(column) == null) {
          break;
        }
        try {
          row.add(key, JsonKit.parse(JsonKit.stringify(doc.get(column))));
        } catch (Exception e) {
          String message = "表" + key + "字段类型不是json类型，可能是list类型，请确认";
          log.error(message);
          System.out.println(message);
          throw e;
        }
        break;
      default:
        row.addProperty(key, JsonKit.stringify(doc.get(column)));
    }
  }

  /**
   * Maps the API name "id" to the stored "_id" and keeps every other field name unchanged and in
   * order.
   */
  private static List<String> toStorageFields(List<String> fields) {
    List<String> output = new ArrayList<>();
    for (String field : fields) {
      output.add("id".equals(field) ? "_id" : field);
    }
    return output;
  }
}
