/*
 * HEAD request with no body. createEntity records the method and content type, and executeRequest
 * signs an HttpHead for url and adds Date and Keep-Alive headers before running it.
 */
package com.gallerex.messenger.comm;

import android.net.http.AndroidHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.cookie.DateUtils;

public final class HeadRequest extends ServerHttpRequest {
    
    final RequestFactory factory;

    public HeadRequest(RequestFactory factory, String url) {
        super(factory, url);
        this.factory = factory;
    }

    @Override
    public final void saveToFile(File saveFile) {
    }

    @Override
    protected final String computeContentMd5() {
        return null;
    }

    @Override
    protected final HttpEntity createEntity() {
        method = HttpMethod.HEAD;
        // Recorded on the base request only; no entity is sent with it.
        contentType = "application/json"; 
        return null;
    }

    @Override
    protected final HttpResponse executeRequest(AndroidHttpClient httpClient, HttpEntity entity) throws IOException {
        HttpHead httpHead = new HttpHead(url);
        httpHead = (HttpHead) signRequest(httpHead);
        // Formatted without a zone and labelled GMT by hand; it replaces any Date header
        // signRequest may have set.
        String now = String.format("%s GMT",
                DateUtils.formatDate(new Date(System.currentTimeMillis()),
                        "EEE, dd MMM yyyy HH:mm:ss"));
        httpHead.setHeader("Date", now);
        httpHead.setHeader("Connection", "Keep-Alive");
        return httpClient.execute(httpHead);
    }
}
