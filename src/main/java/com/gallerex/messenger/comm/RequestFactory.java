/*
 * Creates one request object per HTTP method, each given a reference to this factory, and owns an
 * AndroidHttpClient built at construction. The client's user agent carries the app's version code,
 * read from the package manager.
 */
package com.gallerex.messenger.comm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;

import com.gallerex.messenger.InviApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public final class RequestFactory {
    
    static boolean clientObsolete = false;
    
    /**
     * Built once per factory in the constructor; being package-private, it can be read by other
     * classes in this package.
     */
    AndroidHttpClient httpClient = null;
    
    private int versionCode = 0;

    /**
     * Empty when built by the public constructor.
     */
    final String host;
            
    private RequestFactory(String host) {
        this.host = host;
        Context context = InviApplication.getInstance().getApplicationContext();
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(
                     context.getPackageName(), 0);
            versionCode = info.versionCode;
         } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
         }
         // The user agent ends in the version code, so 42 gives messenger-android/42, and a failed
         // package lookup gives messenger-android/0.
         httpClient = AndroidHttpClient.newInstance("messenger-android/" + versionCode);
    }
    
    public RequestFactory() {
        this("");
    }

    public final HeadRequest head(String url) {
        return new HeadRequest(this, url);        
    }

    public final PostRequest post(String url) {
        return new PostRequest(this, url);        
    }

    /**
     * Same PostRequest type as post, built from name-value pairs instead of a string body.
     */
    public final PostRequest postForm(String url, ArrayList<BasicNameValuePair> params) {
        return new PostRequest(this, url, params);        
    }

    public final DeleteRequest delete(String url) {
        return new DeleteRequest(this, url);        
    }

    public final PutRequest put(String url, String data) {
        return new PutRequest(this, url, data);        
    }

    public final PostRequest post(String url, String data) {
        return new PostRequest(this, url, data);        
    }


    public final GetRequest get(String url) {
        return new GetRequest(this, url);
    }
    
    public final PutFileRequest upload(String url, String contentType, File file) {
        return new PutFileRequest(this, url, contentType, file);
    }

    /**
     * Runs a request on whichever client is passed in, not necessarily this factory's.
     */
    static HttpResponse execute(AndroidHttpClient httpClient, HttpUriRequest request) throws IOException {
        return httpClient.execute(request);
    }
    

}
