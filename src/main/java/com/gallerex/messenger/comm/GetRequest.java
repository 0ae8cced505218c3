/*
 * GET request with no body whose url can first be filled in from a file's digest. executeRequest
 * signs the request and adds Date and Keep-Alive headers, as the other request types here do.
 */
package com.gallerex.messenger.comm;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.gallerex.messenger.utils.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.commons.io.FileUtils;

// GET requests don't support content MD5 values
public final class GetRequest extends ServerHttpRequest {
    
    final RequestFactory factory;

    public GetRequest(RequestFactory factory, String url) {
        super(factory, url);
        this.factory = factory;
    }

    public GetRequest(RequestFactory factory, String url, byte b) {
        super(factory, url, null, true);
        this.factory = factory;
    }

    @Override
    public final void saveToFile(File saveFile) {
        // Reads the whole file into memory, takes CryptoUtils.md5Base64 of its bytes and
        // URL-encodes the result, so any '+', '/' or '=' becomes %2B, %2F or %3D. That string
        // fills the %s placeholder that url must hold for the digest to appear. If reading fails,
        // url and rawPath stay as they were and the error goes to Crashlytics.
        try {
            String md5 = CryptoUtils.md5Base64(FileUtils.readFileToByteArray(saveFile));
            md5 = URLEncoder.encode(md5, "UTF-8");
            url = String.format(url, md5);
            rawPath = true;
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR,
                    "ServerRequestFactory",
                    "Could not sign MD5 from file " + saveFile
                            + " while requesting to " + baseUrl + url);
            Crashlytics.logException(e);
        }
    }
    
    @Override
    protected final String computeContentMd5() {
        return null;
    }

    @Override
    protected final HttpEntity createEntity() {
        // method is set as a side effect of building the entity, and the null entity is ignored by
        // executeRequest.
        method = HttpMethod.GET;
        return null;
    }


    @Override
    protected final HttpResponse executeRequest(AndroidHttpClient httpClient, HttpEntity entity) throws IOException {
        HttpGet httpget = new HttpGet(url);
        httpget = (HttpGet) signRequest(httpget);
        String now = String.format("%s GMT",
                DateUtils.formatDate(new Date(System.currentTimeMillis()),
                        "EEE, dd MMM yyyy HH:mm:ss"));
        httpget.setHeader("Date", now);
        httpget.setHeader("Connection", "Keep-Alive");
        return httpClient.execute(httpget);
    }
    

}
