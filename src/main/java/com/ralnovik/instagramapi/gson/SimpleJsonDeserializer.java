package com.ralnovik.instagramapi.gson;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The app's two Gson set-ups. getGson() keeps Java field names (sessions, cached comments, request
 * bodies); getResponseGson() reads Instagram's snake_case JSON into the API models.
 */
public final class SimpleJsonDeserializer {
    private static final SimpleJsonDeserializer INSTANCE = new SimpleJsonDeserializer();

    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    private static final Gson RESPONSE_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private SimpleJsonDeserializer() {
    }

    public static SimpleJsonDeserializer getInstance() {
        return INSTANCE;
    }

    public static Gson getGson() {
        return GSON;
    }

    public static Gson getResponseGson() {
        return RESPONSE_GSON;
    }

    /** Reads json with the plain Gson; null for null input. */
    public <T> T parse(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public String toJsonString(Object object) {
        return GSON.toJson(object);
    }
}
