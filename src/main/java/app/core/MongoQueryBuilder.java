/*
 * Turns request-level descriptions into MongoDB driver objects: an Order into a sort, a WhereValue
 * tree into a filter, and a list of ParameterValues into a Document whose values are converted by
 * the TableSchema's column types. toFilter and toPrefixedFilter walk only one level of children
 * and hand each child to toFieldFilter as a leaf. toFieldFilter maps the logical id field to _id
 * and picks the comparison by operator.
 */
package app.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.Order;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;

public final class MongoQueryBuilder {


    /**
     * Type 1 gives an ascending sort and any other type gives a descending one; a null order or
     * name gives null.
     */
    public static Bson toSortBson(Order order) {
        if (order == null || order.getName() == null) return null;

        String fieldName = StringKit.toMongoName(order.getName());

        if (order.getType() == 1){
            return Sorts.ascending(fieldName);
        } else {
            return Sorts.descending(fieldName);
        }
    }

    /**
     * A node without children is a single field filter. With one child, that child's filter is
     * returned and relate is ignored. With several children, any child whose filter is null is
     * dropped, and the rest are joined by relate; for example, a Eq 1 and b Greater 2 under "OR"
     * give or(eq(a,1), gt(b,2)).
     */
    public static Bson toFilter(WhereValue value) {
        if (value == null) return null;

        if (value.getChildren() != null) {
            Bson filter = null;

            if (value.getChildren().size() == 1) {
                WhereValue fv = value.getChildren().get(0);

                filter = toFieldFilter(fv, fv.getName());
            } else {

                List<Bson> filters = value.getChildren().stream()
                                .flatMap(fv -> {
                                    Bson fieldFilter = toFieldFilter(fv, fv.getName());

                                    if (fieldFilter == null) return Stream.empty();
                                    return Stream.of(fieldFilter);
                                }).collect(Collectors.toList());
                // No child left: no filter, since the server rejects an empty $and/$or.
                if (filters.isEmpty()) return null;

                // Relate must be exactly "AND" or "OR"; any other value leaves the result null.
                if ("AND".equals(value.getRelate())) filter = Filters.and(filters);
                if ("OR".equals(value.getRelate())) filter = Filters.or(filters);
            }


            return filter;
        } else {
            return toFieldFilter(value, value.getName());
        }
    }

    /**
     * Works like toFilter, but every field name gets the prefix: prefix "l_x" with child "name"
     * gives the field "l_x.name", and child "id" gives "l_x._id".
     */
    public static Bson toPrefixedFilter(WhereValue value, String prefix) {
        if (value == null) return null;

        if (value.getChildren() != null) {
            Bson filter = null;

            if (value.getChildren().size() == 1) {
                WhereValue fv = value.getChildren().get(0);

                filter = toFieldFilter(fv, prefix + "." + fv.getName());
            } else {

                List<Bson> filters = value.getChildren().stream()
                        .flatMap(fv -> {

                            Bson fieldFilter = toFieldFilter(fv, prefix + "." + fv.getName());

                            if (fieldFilter == null) return Stream.empty();
                            return Stream.of(fieldFilter);
                        }).collect(Collectors.toList());
                if (filters.isEmpty()) return null;

                if ("AND".equals(value.getRelate())) filter = Filters.and(filters);
                if ("OR".equals(value.getRelate())) filter = Filters.or(filters);
            }


            return filter;
        } else {
            return toFieldFilter(value, prefix + "." + value.getName());
        }
    }

    /**
     * Eqs rejects a null value by throwing a RuntimeException that names the field, while Eq with
     * null is passed on to Filters.eq. An operator that matches none of the branches returns null,
     * and the callers drop that child.
     */
    private static Bson toFieldFilter(WhereValue value, String name) {
        Object v = value.getValue();
        Bson cFilter = null;

        if (v == null && value.getOperator() == CompareOp.Eqs)
            throw new RuntimeException(name + "字段不能为空");

        // The logical id field maps to the document key _id, also under a prefix (l_x.id to l_x._id).
        if ("id".equals(name) || name.endsWith(".id")) name = name.substring(0, name.length() - 2) + "_id";
        if (CompareOp.Eq == value.getOperator() || CompareOp.Eqs == value.getOperator())
            cFilter = Filters.eq(name, v);
        if (CompareOp.NotEq == value.getOperator())
            cFilter = Filters.ne(name, v);
        if (CompareOp.Greater == value.getOperator())
            cFilter = Filters.gt(name, v);
        if (CompareOp.GreaterEq == value.getOperator())
            cFilter = Filters.gte(name, v);
        if (CompareOp.Lesser == value.getOperator())
            cFilter = Filters.lt(name, v);
        if (CompareOp.LesserEq == value.getOperator())
            cFilter = Filters.lte(name, v);
        // Pattern.quote makes the value literal, so this is a case-insensitive substring match:
        // "a.b" matches "XA.Bz" but not "axb".
        if (CompareOp.Like == value.getOperator())
            cFilter = Filters.regex(name, Pattern.compile("^.*" + Pattern.quote(String.valueOf(v)) + ".*$", Pattern.CASE_INSENSITIVE));
        // Both In operators read the value's string form as a JSON list, once as strings and once
        // as numbers.
        if (CompareOp.InString == value.getOperator())
            cFilter = Filters.in(name, JsonKit.parseAsStringList(v.toString()));
        if (CompareOp.InNumber == value.getOperator())
            cFilter = Filters.in(name, JsonKit.parseAsNumberList(v.toString()));

        return cFilter;
    }

    /**
     * Builds one Document from the parameters. A parameter is skipped if its value is null or no
     * column matches its converted name; the id parameter is the exception and is handled before
     * the column lookup.
     */
    public static Document toDocument(List<ParameterValue> kvs, TableSchema tm) {
        Document document = new Document();

        for (ParameterValue parameterValue : kvs) {
            Object value = parameterValue.getValue();

            // An id parameter with a value is always stored as a string under _id, even if no
            // column matches it.
            if(parameterValue.getName().equals("id") && value != null) {
                // The id is stored as a string, so a numeric id 5 becomes "5" under _id.
                document.append("_id", value.toString());
            }

            String key = StringKit.toMongoName(parameterValue.getName());

            Column column = tm.getColumn(key);

            if (column == null || value == null) continue;

            boolean isString = value instanceof String;

            // column type codes
            switch (column.getType()) {
                case 1:
                case 14:
                    // String values are parsed, so "12" becomes 12 and "x" throws
                    // NumberFormatException; other values are cast to int.
                    document.append(key, isString ? Integer.parseInt((String) value) : (int) value);
                    break;
                case 3:
                    document.append(key, isString ? Float.parseFloat((String) value) : (float) value);
                    break;
                case 6:
                case 7:
                case 13:
                case 16:
                    document.append(key, WhereBuilder.toLong(value));
                    break;
                case 12:
                    // A string is parsed as a JSON object; any other value is first serialized to
                    // JSON, so either way a nested Document is stored.
                    document.put(key, Document.parse(isString ? (String) value : JsonKit.stringify(value)));
                    break;
                case 15:
                    // Elements that are objects become Documents, and other elements become plain
                    // list values. If any object is present, only the objects are stored, so
                    // [{"a":1}, 2] stores [{a:1}]. Booleans match none of the branches and are
                    // dropped, so [true, 1, null] stores [1, null].
                    JsonArray array = isString ? JsonKit.parseAsArray((String) value) : (JsonArray) value;

                    List<Document> docList = new ArrayList<>();
                    List<Object> values = new ArrayList<>();

                    for (JsonElement s : array) {
                        if (s.isJsonObject()) {
                            docList.add(Document.parse(JsonKit.stringify(s)));
                        } else if (s.isJsonArray()) {
                            values.add(JsonKit.parse(s, List.class));
                        } else if (s.isJsonNull()) {
                            values.add(null);
                        } else {
                            if (((JsonPrimitive) s).isString())
                                values.add(s.getAsString());
                            else
                            if (((JsonPrimitive) s).isNumber())
                                // Gson's LazilyParsedNumber can't be encoded: JsonKit reads it as a Long or a Double.
                                values.add(JsonKit.parse(s, Object.class));
                        }
                    }

                    if (docList.isEmpty())
                        document.append(key, values);
                    else
                        document.append(key, docList);
                    break;
                default:
                    // Other column types store the value exactly as it was received.
                    document.append(key, value);
            }
        }

        return document;
    }
}
