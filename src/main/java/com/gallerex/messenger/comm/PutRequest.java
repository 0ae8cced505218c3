/*
 * Sends a PUT whose JSON body comes from the given string, or no body when it is null. It follows
 * the base order of createEntity then executeRequest, so contentType is set before signRequest
 * reads it. The digest text is cached in cachedBody after its first use.
 */
package com.gallerex.messenger.comm;

import android.net.http.AndroidHttpClient;

import com.gallerex.messenger.utils.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public final class PutRequest extends ServerHttpRequest {

	final RequestFactory factory;

	private File file = null;
    
    private String cachedBody = null; 
    
	/**
	 * Leaves params null, so the body and its digest come from jsonBody alone.
	 */
	public PutRequest(RequestFactory factory, String url, String jsonBody) {
		super(factory, url, jsonBody);
		this.factory = factory;
	}
	
	
	/**
	 * implemented to do nothing
	 */
	@Override
	public final void saveToFile(File destFile) {
	}

	@Override
	protected final HttpEntity createEntity() {
		 StringEntity entity=null;
		 this.method = HttpMethod.PUT;
			// A set file means no string body is built, and contentType keeps its earlier value
			// for signing.
			if(this.file != null)
				return entity;

			try {
				if(jsonBody==null) {
		                if(params!=null){
		                	this.contentType = "application/json";
		                    JSONObject json=toJsonObject(params);
		                    entity=new StringEntity(json.toString(), HTTP.UTF_8);
		                    entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
		                }
		                else {
		                	this.contentType = "";
		                }
		        } else {
	                	// Set before executeRequest signs, so the signed string and the
	                	// Content-Type header both say application/json.
	                	this.contentType = "application/json";
	                    entity=new StringEntity(jsonBody, HTTP.UTF_8);
			            entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
	        }
			} catch (UnsupportedCharsetException e) {
				// UTF-8 is always supported
			}
		 
		 return entity;
	}

    @Override
    protected final HttpResponse executeRequest(AndroidHttpClient httpClient, HttpEntity entity) throws IOException {
    	
        HttpPut httpPut = new HttpPut(this.url);
        // Signing comes first and adds Content-Type from contentType when credentials are set; the
        // signature does not depend on the entity attached after it.
        httpPut=(HttpPut) signRequest(httpPut);
        if((entity!=null)&&file!=null)
            	httpPut.setHeader("Content-type", "application/json; charset=utf-8");
        if(entity!=null)httpPut.setEntity(entity);
	    return RequestFactory.execute(httpClient, httpPut);
    }

	@Override
	protected final String computeContentMd5() 
	{	
		// Params are checked first, then jsonBody. With neither, the digest of an empty string is
		// used, which still adds Content-MD5 to a signed bodyless PUT.
		if(cachedBody == null) 
		{
			if (params != null) 
			{
				cachedBody = (PutRequest.toJsonObject(params)).toString();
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
