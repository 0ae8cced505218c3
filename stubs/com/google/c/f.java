// Stand-in for the obfuscated Gson (com.google.gson.Gson), only the members the code calls; it
// hands on to Gson.
package com.google.c;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class f {

    private final Gson gson;

    f(Gson gson) {
        this.gson = gson;
    }

    /** Gson.toJson(Object, Type) */
    public String a(Object src, Type typeOfSrc) {
        return gson.toJson(src, typeOfSrc);
    }

    /** Gson.fromJson(String, Class) */
    public <T> T a(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
