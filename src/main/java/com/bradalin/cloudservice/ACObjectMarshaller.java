/*
 * Converts an ACObject to and from a UTF-8 JSON body, recursing into nested objects and lists.
 * Types do not all survive a round trip. An Integer 5 is written as 5 and read back as Long 5. A
 * byte[] goes out as a Base64 string and comes back as that String, not decoded. A Character comes
 * back as a String. Any other value type makes marshal throw IOException, so every field must be
 * null, an ACObject, a List, a byte[], a Number, a Boolean, a String or a Character.
 */
package com.bradalin.cloudservice;

import android.util.Base64;

import com.bradalin.service.ACObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application/x-zc-object body: an ACObject's fields as a UTF-8 JSON object. Nested ACObjects
 * are objects, lists are arrays and byte arrays are Base64 strings; whole numbers are read back
 * as Long, others as Double.
 */
class ACObjectMarshaller {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    static byte[] marshal(ACObject object) throws IOException {
        // The whole object is built as a tree first, so an unsupported value anywhere fails before
        // any bytes are made.
        return toJson(object).toString().getBytes(UTF8);
    }

    static void unmarshal(ACObject object, byte[] payload) throws IOException {
        try {
            // Parse errors surface as JsonParseException, which the catch below turns into
            // IOException.
            JsonElement json = new JsonParser().parse(new String(payload, UTF8));
            // The top level must be an object; a bare array or value such as "[1]" or "3" is
            // rejected.
            if (!json.isJsonObject()) {
                throw new IOException("payload is not a JSON object");
            }
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                // Fields go into the caller's object, adding to or overwriting what it already
                // holds.
                object.put(entry.getKey(), fromJson(entry.getValue()));
            }
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    private static JsonElement toJson(Object value) throws IOException {
        if (value == null) {
            // A null field is written as JSON null rather than dropped, so the key survives the
            // round trip.
            return JsonNull.INSTANCE;
        } else if (value instanceof ACObject) {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, Object> entry : ((ACObject) value).getObjectData().entrySet()) {
                json.add(entry.getKey(), toJson(entry.getValue()));
            }
            return json;
        } else if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object item : (List<?>) value) {
                array.add(toJson(item));
            }
            return array;
        } else if (value instanceof byte[]) {
            // NO_WRAP keeps the Base64 string on one line, with no line breaks inside the JSON
            // string.
            return new JsonPrimitive(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof String || value instanceof Character) {
            return new JsonPrimitive(value.toString());
        }
        // Reached for any type not matched above, for example a Map or a Date.
        throw new IOException("can't marshal " + value.getClass().getName());
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        } else if (json.isJsonObject()) {
            ACObject object = new ACObject();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                object.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return object;
        } else if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return list;
        }
        // Everything that is not null, an object or an array is a primitive: a boolean, a number
        // or a string.
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            String text = primitive.getAsString();
            // The choice is made from the number's text: "3" gives Long 3, while "2.5" and "1e3"
            // give Double 2.5 and 1000.0.
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return primitive.getAsDouble();
            }
            return primitive.getAsLong();
        }
        // Strings come back as they are, including Base64 strings that were once byte arrays.
        return primitive.getAsString();
    }
}
