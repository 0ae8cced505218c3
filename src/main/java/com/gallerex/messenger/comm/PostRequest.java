/*
 * Sends a POST whose body is a given JSON string, a JSON object built from name/value pairs, or
 * nothing. The base execute() calls createEntity first, which picks the body and sets contentType.
 * It then calls executeRequest, which builds the HttpPost and signs it, so the signature uses that
 * content type and the digest from computeContentMd5.
 */
package com.gallerex.messenger.comm;

import android.net.http.AndroidHttpClient;

import com.gallerex.messenger.utils.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public final class PostRequest extends ServerHttpRequest {

	final RequestFactory factory;
	
    /**
     * Body text the digest was taken from. It is set on the first computeContentMd5 call and
     * reused on every retry, so params changed later do not change the digest.
     */
    private String cachedBody = null; 
    
	public PostRequest(RequestFactory factory, String url, String jsonBody) {
		super(factory, url, jsonBody);
		this.factory = factory;
	}
	
	public PostRequest(RequestFactory factory, String url) {
		super(factory, url);
		this.factory = factory;
	}
	
	/**
	 * Passes false, so url is appended to the factory host. A null list leaves params null and the
	 * POST goes without a body.
	 */
	public PostRequest(RequestFactory factory, String url, ArrayList pairs) {
		super(factory, url, pairs, false);
		this.factory = factory;
	}

	/**
	 * implemented to do nothing
	 */
	@Override
	public final void saveToFile(File file) {
	}
	
	@Override
	protected final HttpEntity createEntity() {
		 HttpEntity entity = null;
		 try {
	            this.method = HttpMethod.POST;
	            if (jsonBody == null) {
	                if(params!=null){
	                	this.contentType = "application/json";
	                    JSONObject json=toJsonObject(params);
			            entity = new StringEntity(json.toString(), HTTP.UTF_8);
	                }
	                else {
	                	// With neither body source, entity stays null and executeRequest attaches
	                	// no body.
	                	this.contentType = "";
	                }
	            } else {
		                	this.contentType = "application/json";
		                    entity = new StringEntity(jsonBody, HTTP.UTF_8);
	            }
	        } catch (UnsupportedCharsetException e) {
	            // UTF-8 is always supported
	        }
		 
		 return entity;
	}

    @Override
    protected final HttpResponse executeRequest(AndroidHttpClient httpClient, HttpEntity entity) throws IOException {
    	
        HttpPost httpPost = new HttpPost(this.url);
        
        if(entity != null){
        	httpPost.setEntity(entity);
        	// When credentials are set, signRequest then replaces this with the plain contentType
        	// value, since header names match regardless of case.
        	httpPost.setHeader("Content-type", "application/json; charset=utf-8");
        }
	
        httpPost = (HttpPost) signRequest(httpPost);
	    return RequestFactory.execute(httpClient, httpPost);
    }

	@Override
	protected final String computeContentMd5() 
	{	
		// Params win here, while createEntity checks jsonBody first; each constructor leaves one
		// of them null, so both pick the same body. With neither, the digest of an empty string is
		// returned, so a signed bodyless POST still carries Content-MD5.
		if(cachedBody == null) 
		{
			if (params != null) 
			{
				cachedBody = (PostRequest.toJsonObject(params)).toString();
			}
			else if(jsonBody != null)
			{
				cachedBody = jsonBody;
			}
		    else
		    {
		    	cachedBody = "";
			}
	    }

	    return CryptoUtils.md5Base64(cachedBody.getBytes());
	}

}
