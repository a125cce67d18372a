/*
 * Converts column values between form text, Gson JSON elements, Java value kinds and SQL column
 * types, all keyed by the integer type code a Column carries and compared against FieldType codes.
 * parseValue and readElement turn incoming text or JSON into Integer, Long, Float, JSON trees or
 * strings. javaTypeOf maps a code to a ColumnType, and sqlTypeOf builds the column definition text
 * that SchemaSyncer both emits and compares against the database's own description.
 */
package app.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.velsavan.domain.model.Column;
import com.velsavan.kit.JsonKit;

/**
 * 字段类型转换
 */

public final class ColumnValues {
    /**
     * 表单提交的值，根据指定的字段转换成对应类型
     */
    public static Object parseValue(String value, Column column) {
        int ct = column.getType();
        // Integer, Date, Money and BOOLEAN all become an Integer here. Non-numeric text makes
        // Integer.parseInt throw NumberFormatException, which is not caught.
        if (FieldType.Integer.getCode() == ct || FieldType.Date.getCode() == ct || FieldType.Money.getCode() == ct || FieldType.BOOLEAN.getCode() == ct)
            return Integer.parseInt(value);
        if (FieldType.LONG.getCode() == ct)
            return Long.parseLong(value);
        if (FieldType.Float.getCode() == ct)
            return Float.parseFloat(value);
        if (FieldType.JSON.getCode() == ct)
            return JsonKit.parse(value);
        if (FieldType.LIST.getCode() == ct) {
            return JsonKit.parseAsArray(value);
        }
        // Any type code not listed above returns the submitted text unchanged.
        return value;
    }

    /**
     * For the string-like group, arrays and objects are flattened to their JSON text, so an array
     * sent for a String column is kept as one string such as "[1,2]".
     */
    public static Object readElement(JsonElement value, Column column) {
        int ct = column.getType();
        if (FieldType.String.getCode() == ct || FieldType.Text.getCode() == ct || FieldType.Email.getCode() == ct||FieldType.RichText.getCode() == ct
                || FieldType.Id.getCode() == ct || FieldType.Uid.getCode() == ct || FieldType.Password.getCode() == ct) {
            if(value.isJsonArray())
                return  JsonKit.stringify(value);
            else if(value.isJsonObject())
                return JsonKit.stringify(value);
            else
                return value.getAsString();
        }

        // A value that cannot be read as an int is an error naming the column.
        if (FieldType.Integer.getCode() == ct || FieldType.Date.getCode() == ct || FieldType.Money.getCode() == ct || FieldType.BOOLEAN.getCode() == ct) {
            try {
                return value.getAsInt();
            }catch (RuntimeException e){
                // The original exception is printed before it is replaced, because the new
                // RuntimeException does not carry it as its cause.
                e.printStackTrace();
                throw new RuntimeException(column.getName()+"字段非整数类型");
            }
        }
        if (FieldType.LONG.getCode() == ct) return value.getAsLong();
        if (FieldType.Float.getCode() == ct) return value.getAsFloat();
        //数组可能以字符串形式提交，需要转换
        if (FieldType.LIST.getCode() == ct) {
            // A primitive such as the string "[1,2]" is parsed as array text. Anything else must
            // already be an array, or getAsJsonArray throws.
            if(value.isJsonPrimitive()){
                return JsonKit.parseAsArray(value.getAsString());
            }
            return value.getAsJsonArray();
        }
        if (FieldType.JSON.getCode() == ct) {
            if(value.isJsonArray()) return value.getAsJsonArray();
            if(value.isJsonObject()) return value.getAsJsonObject();
            // Reached only for primitives. String content is parsed as JSON, and syntax errors are
            // rethrown naming the column. A number or boolean falls through to getAsJsonObject,
            // which throws.
            if (((JsonPrimitive) value).isString()) {
                try {
                    return JsonKit.parse(value.getAsString());
                }catch (JsonSyntaxException e){
                    throw new RuntimeException(column.getName()+"字段非对象类型");
                }
            }
            return value.getAsJsonObject();
        }
        // Other type codes keep the element's JSON text as produced by toString.
        return value.toString();
    }

    /**
     * Unlike parseValue and readElement, this maps Date and Money to LONG and AutoInteger to INT.
     * Codes not listed fall back to STRING.
     */
    public static ColumnType javaTypeOf(int type) {
        if (FieldType.Integer.getCode() == type || FieldType.AutoInteger.getCode() == type || FieldType.BOOLEAN.getCode() == type) return ColumnType.INT;
        if (FieldType.Date.getCode() == type || FieldType.Money.getCode() == type || FieldType.LONG.getCode() == type)
            return ColumnType.LONG;
        if (FieldType.Float.getCode() == type)
            return ColumnType.FLOAT;
        if (FieldType.JSON.getCode() == type || FieldType.LIST.getCode() == type)
            return ColumnType.OBJECT;
        return ColumnType.STRING;
    }

    public static String sqlTypeOf(Column column) {
        int size = column.getLength();
        FieldType fieldType = FieldType.fromCode(column.getType());
        switch (fieldType) {
            case String:
                // A missing length defaults to 24, and only lengths above 24 become varchar. For
                // example, length 0 gives char(24), length 10 gives char(10) and length 30 gives
                // varchar(30).
                size = size > 0 ? size : 24;
                return size > 24 ? "varchar(" + size + ")" : "char(" + size + ")";
            case Id:
            case Uid:
                return "char(24)";
            case Integer:
            case BOOLEAN:
                return "int unsigned";
            case AutoInteger:
                // describeTable substitutes this exact text for auto_increment columns, so the two
                // strings must stay identical or syncSchema would keep issuing CHANGE COLUMN for
                // them.
                return "int unsigned AUTO_INCREMENT UNIQUE";
            case Date:
            case LONG:
            case Money:
                return "bigint unsigned";
            case JSON:
            case LIST:
                return "longtext";
            case Text:
                return "text";
            case RichText:
                return "longtext";
            case Float:
                return "float unsigned";
            case Email:
                // Email defaults to varchar(50) when no positive length is set, for example length
                // 0 gives varchar(50).
                size = size > 0 ? size : 50;
                return "varchar(" + size + ")";
            default:
                // Any remaining type falls back to varchar, 100 wide unless a positive length is
                // given.
                size = size > 0 ? size : 100;
                return "varchar(" + size + ")";
        }

    }
}
