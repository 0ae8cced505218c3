// Stand-in for the obfuscated Gson builder (com.google.gson.GsonBuilder), only the members the
// code calls; it hands on to Gson.
package com.google.c;

import com.google.gson.GsonBuilder;

public final class h {

    private final GsonBuilder builder = new GsonBuilder();

    /** GsonBuilder.create() */
    public f a() {
        return new f(builder.create());
    }
}
