/*
 * Keeps one Gson instance for all conversions, with two additions. An exclusion strategy drops
 * every field marked GsonIgnore, and an adapter factory wraps the normal adapter of each type. The
 * wrapper writes unchanged. When it reads a JSON object, it first tries the whole object; if that
 * fails, it keeps only the members that parse on their own and reads those. toJson, both fromJson
 * forms and convert all go through this instance, so the same rules hold for each of them.
 */
package com.ralrofen.libs.utils.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Gson conversions. Fields marked {@link GsonIgnore} are skipped. A null or empty json string
 * gives null, and so does one not of the given type through {@link #fromJson(String, Type)}.
 * A field whose JSON does not fit its type keeps its default.
 */
public class JsonUtil {
    private static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // This is checked for each field when writing and when reading, so a marked
                    // field is neither written out nor filled in.
                    return f.getAnnotation(GsonIgnore.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // No class is ever skipped as a whole.
                    return false;
                }
            })
            .registerTypeAdapterFactory(new TypeAdapterFactory() {
                // An object whose members do not all fit is read again from the members that do.
                @Override
                public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                    // getDelegateAdapter returns the adapter Gson would use without this factory,
                    // which keeps the wrapper from calling itself.
                    final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
                    return new TypeAdapter<T>() {
                        @Override
                        public void write(JsonWriter out, T value) throws IOException {
                            delegate.write(out, value);
                        }

                        @Override
                        public T read(JsonReader in) throws IOException {
                            // Arrays, strings, numbers and nulls go straight to the normal
                            // adapter; only objects get the member-by-member fallback.
                            if (in.peek() != JsonToken.BEGIN_OBJECT) return delegate.read(in);
                            // The whole object is read into a tree so that it can be parsed more
                            // than once.
                            JsonObject tree = JsonParser.parseReader(in).getAsJsonObject();
                            try {
                                return delegate.fromJsonTree(tree);
                            } catch (JsonParseException | IllegalStateException e) {
                                JsonObject fitting = new JsonObject();
                                // Example: a class has int age and String name, and the input
                                // {"age":"x","name":"a"} fails as a whole. On its own, {"age":"x"}
                                // fails and is dropped, while {"name":"a"} passes and is kept. The
                                // result has name "a" and age left at its default.
                                for (Map.Entry<String, JsonElement> member : tree.entrySet()) {
                                    JsonObject one = new JsonObject();
                                    one.add(member.getKey(), member.getValue());
                                    try {
                                        delegate.fromJsonTree(one);
                                        fitting.add(member.getKey(), member.getValue());
                                    } catch (JsonParseException | IllegalStateException skipped) {
                                    }
                                }
                                // When no member passes on its own, fitting is empty and is read
                                // as an empty object.
                                return delegate.fromJsonTree(fitting);
                            }
                        }
                    };
                }
            })
            .create();

    public static String toJson(Object src) {
        return GSON.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        // Null or empty input returns null before Gson is reached. Unlike the Type form, a
        // malformed string throws JsonSyntaxException to the caller.
        if (json == null || json.isEmpty()) return null;
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.isEmpty()) return null;
        try {
            // This form suits generic types, such as the type a TypeToken gives. A syntax error
            // here returns null.
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** Reads json as another class, e.g. the JSON of one entity as a second, similar one. */
    public static <T> T convert(String json, Class<T> clazz) {
        // This behaves the same as fromJson(json, clazz): null or empty input gives null, and a
        // syntax error is thrown.
        return fromJson(json, clazz);
    }
}
