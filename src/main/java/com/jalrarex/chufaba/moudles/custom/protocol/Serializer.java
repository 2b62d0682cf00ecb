package com.jalrarex.chufaba.moudles.custom.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Json conversion of the protocol beans, by their public fields.
 */
public class Serializer {

    private static final Gson GSON = new GsonBuilder().create();
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    public static String obj2Json(Object obj) {
        return GSON.toJson(obj);
    }

    public static String obj2Json(Object obj, boolean pretty) {
        return pretty ? PRETTY_GSON.toJson(obj) : GSON.toJson(obj);
    }

    public static <T> T json2Obj(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
