/*
 * Lenient Gson reader for numeric fields that falls back to zero instead of failing on null or
 * unparsable input.
 */
package app.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public final class NumberAdapter implements JsonDeserializer<Number> {

    @Override
    public Number deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseNumber(json, type, context);
    }

    private static Number parseNumber(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        try {
            if (json.isJsonNull()) {
                return 0;
            }
            if (json.isJsonPrimitive()) {
                JsonPrimitive primitivePart = json.getAsJsonPrimitive();
                if (primitivePart.isNumber()) {
                    return primitivePart.getAsNumber();
                }
            }
            // Strings and booleans go through getAsInt: the string 12 gives 12, while 1.5, abc or
            // true throw NumberFormatException and give 0. Other failures, such as on a JSON
            // object, propagate.
            return json.getAsInt();
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }
}
