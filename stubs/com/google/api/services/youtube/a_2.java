// Stand-in for the obfuscated YouTube client builder (com.google.api.services.youtube.YouTube
// .Builder, which is final); it hands on to the served YouTube Data API v3 client.
package com.google.api.services.youtube;

import com.google.api.a.b.a.f;
import com.google.api.client.http.HttpRequestInitializer;

public final class a_2 {

    private final YouTube.Builder builder;

    /** YouTube.Builder(HttpTransport, JsonFactory, HttpRequestInitializer) */
    public a_2(f transport, com.google.api.a.c.a.a_2 jsonFactory, HttpRequestInitializer initializer) {
        builder = new YouTube.Builder(transport.transport, jsonFactory, initializer);
    }

    /** YouTube.Builder.setApplicationName(String) */
    public a_2 g(String applicationName) {
        builder.setApplicationName(applicationName);
        return this;
    }

    /** YouTube.Builder.build() */
    public YouTube build() {
        return builder.build();
    }
}
