/*
 * Uploads a file's raw bytes with PUT under a content type the caller gives. The constructor
 * rejects a null or missing file, and createEntity reads the whole file into memory for the body.
 * This class's own signRequest replaces the base HMAC signing, so only Content-Type and a
 * Content-MD5 of the file bytes are added and no Authorization header is set. The file is read
 * from disk three times per attempt.
 */
package com.gallerex.messenger.comm;

import android.net.http.AndroidHttpClient;

import com.gallerex.messenger.utils.CryptoUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.commons.io.FileUtils;

public final class PutFileRequest extends ServerHttpRequest {

	final RequestFactory factory;

	/**
	 * Private, so it hides the base class's public file field; the base field, which execute uses
	 * to save a reply, is left null by this constructor.
	 */
	private File file = null;
	private int fileLength;
	
	public PutFileRequest(RequestFactory factory, String url, String contentType, File file) {
		super(factory, url);
		this.factory = factory;
	       if (file == null || !file.exists())
	        {
	            throw new IllegalArgumentException("Empty file or file doesn't exist");
	        }
	        
		this.file=file;
		// signRequest sends this as Content-Type; a null or empty value means no such header from
		// this class.
		this.setContentType(contentType);
		
	}
	
	@Override
	public final void saveToFile(File destFile) {
	}

	@Override
	protected final HttpEntity createEntity() {
	
		if(file!=null){
			byte[] bytes=null;
			try {
				// This first read only records fileLength; a failure is ignored here and the
				// second read below decides the outcome.
				bytes = FileUtils.readFileToByteArray(file);
				fileLength=bytes.length;
			} catch (IOException e) {
			}
		}
		this.method = HttpMethod.PUT;
		 ByteArrayEntity entity=null;
		 // On IOException nothing is sent: execute() ends with false and statusCode stays -1.
		 try {
			 byte[]bytes = FileUtils.readFileToByteArray(file);
			 entity=new ByteArrayEntity(bytes);
		        }catch(IOException e){
				throw new IllegalStateException("Cannot read " + file, e);
				}
		 
		 return entity;
	}

	

    @Override
    protected final HttpResponse executeRequest(AndroidHttpClient httpClient, HttpEntity entity) throws IOException {
        HttpPut httpPut = new HttpPut(this.url);
	
        // Signing only adds headers, so it does not matter that the entity is attached afterwards.
        httpPut = (HttpPut) signRequest(httpPut);
        
	    if(entity!=null)
        	httpPut.setEntity(entity);
	    return RequestFactory.execute(httpClient, httpPut);
    }

	@Override
	protected final String computeContentMd5() 
	{	
		return null;
	}
	
	
	/**
	 * Reads the file once more and sets Content-MD5 to its Base64 MD5. If that read fails, the
	 * header is left out and the upload still goes ahead. Credentials from setCredentials play no
	 * part in these headers.
	 */
	@Override
	protected HttpRequestBase signRequest(HttpRequestBase request) {

		String md5sum = null;
		try {
			md5sum = CryptoUtils.md5Base64(FileUtils.readFileToByteArray(file));
		} catch (IOException e) {
				e.printStackTrace();
		}

        if (contentType != null && contentType.length() > 0) 
        {
                request.setHeader("Content-Type", contentType);
        }

        if (md5sum != null && md5sum.length() > 0) 
        {
            request.setHeader("Content-MD5", md5sum);
        }
        return request;
    }

}
