/*
 * DELETE request with no body. createEntity records the method and content type on the base
 * request, and executeRequest builds the call from url, signs it, adds Date and Keep-Alive headers
 * and runs it on the given client.
 */
package com.gallerex.messenger.comm;

import android.net.http.AndroidHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.cookie.DateUtils;

public final class DeleteRequest extends ServerHttpRequest {
    
    final RequestFactory factory;

    public DeleteRequest(RequestFactory factory, String url) {
        super(factory, url);
        this.factory = factory;
    }
    
    
    @Override
    protected final HttpEntity createEntity() {
        method = HttpMethod.DELETE;
        
        contentType = "application/octet-stream"; 
        // The null entity is never used: executeRequest ignores its entity argument.
        return null;
    }

    @Override
    public final void saveToFile(File file) {
    }
    
    @Override
    protected final String computeContentMd5() {
        return null;
    }
    

    @Override
    protected final HttpResponse executeRequest(AndroidHttpClient httpClient, HttpEntity entity) throws IOException {
        HttpDelete httpDelete = new HttpDelete(url);
        // The cast requires signRequest to hand back an HttpDelete.
        httpDelete = (HttpDelete) signRequest(httpDelete);
        // The pattern has no zone field, so " GMT" is appended by hand; setHeader then replaces
        // any Date header already on the request.
        String now = String.format("%s GMT",
                DateUtils.formatDate(new Date(System.currentTimeMillis()),
                        "EEE, dd MMM yyyy HH:mm:ss"));
        httpDelete.setHeader("Date", now);
        httpDelete.setHeader("Connection", "Keep-Alive");
        return httpClient.execute(httpDelete);
    }
}
