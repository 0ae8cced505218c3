/*
 * Base for requests to the app's server, run directly through execute() or as a Runnable. Each
 * attempt asks the subclass for a body with createEntity and then for the reply with
 * executeRequest. Each subclass here calls signRequest from executeRequest, which builds an
 * HMAC-SHA1 Authorization header from the method, content type, path and the digest from
 * computeContentMd5. The reply is kept on the object as statusCode and reasonPhrase, plus
 * responseText, responseBytes for images, or a copy in file. A refused token is refreshed and the
 * request sent again, up to four sends in all.
 */
package com.gallerex.messenger.comm;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.utils.AccountRegistry;
import com.gallerex.messenger.utils.CryptoUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.io.EntityReader;
import com.gallerex.messenger.utils.io.ProgressListener;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerHttpRequest implements Runnable {
	

    protected final RequestFactory client;

    protected String baseUrl = null;
    protected String url;
    protected HttpMethod method;
    protected ArrayList<BasicNameValuePair> params;
    protected String jsonBody;
    /**
     * Part of the signed string. Subclasses overwrite it in createEntity or their constructor, and
     * rawPath signing clears it.
     */
    protected String contentType = "application/octet-stream";
    
    protected boolean executing = false;

    /**
     * Used as the HMAC key; signing and the 401 token refresh happen only while it is set.
     */
    private String secretKey = null;
    private String username = null;

    protected String responseText = null;
    protected String reasonPhrase = null;
    
	protected HttpResponse response=null;
	
    /**
     * 0 before execute and -1 once an attempt starts. It becomes 410 when the client is obsolete,
     * else the status of the last reply.
     */
    public int statusCode = 0;
    
	/**
	 * Filled only for image replies with a known positive length; a later non-image reply leaves
	 * the old value in place.
	 */
	protected byte[] responseBytes=null;
	/**
	 * When true, responseText is not updated and getResponseText throws.
	 */
	public boolean binaryResponse =false;
	/**
	 * When true, responseText becomes null after each reply, though the body is still read and
	 * then dropped.
	 */
	public boolean discardBody = false;
	public boolean cancelled=false;
	public ProgressListener progressListener=null;
	public ArrayList<Header> headers=null; 

	/**
	 * When set, the body of a 2xx reply is copied here instead of into responseText or
	 * responseBytes. Any other reply is discarded, so responseText ends up null.
	 */
	public File file = null;
	// When set, the signed path is the url without the base url and no content type is used
	protected Boolean rawPath = false;

	public final void setBaseUrl(String baseUrl_) {
		baseUrl=baseUrl_;
	}

	/**
	 * baseUrl stays null with this constructor, so setBaseUrl must be called before rawPath
	 * signing.
	 */
	public ServerHttpRequest(RequestFactory client, String relativeUrl, String jsonBody) {
        this.client = client;
        this.method = HttpMethod.NO_CONNECTION;
        url = client.host + relativeUrl;
        this.params = null;
        this.jsonBody = jsonBody;
    }
	
	/**
	 * setFullUrl true uses url as given; false appends it to client.host.
	 */
	public ServerHttpRequest(RequestFactory client,String url, ArrayList pairs, boolean setFullUrl) {
		this.client = client;
        this.method = HttpMethod.NO_CONNECTION;
        if(setFullUrl)
        	this.url = url;
        else
            this.url = client.host + url;
        this.params = null;
        this.jsonBody = null;
        
        if (pairs != null) {
        	this.params=pairs;
        }
	}
	
    public ServerHttpRequest(RequestFactory client, String relativeUrl) {
        this.client = client;
        // True every time, since the field initializer has already set null; baseUrl becomes
        // client.host.
        if (baseUrl == null)
            baseUrl = client.host;
        this.method = HttpMethod.NO_CONNECTION;
        // A relativeUrl containing either scheme anywhere, not only at its start, is used as the
        // full URL.
        if(relativeUrl.contains("http://")
    	   || relativeUrl.contains("https://"))
    		url = relativeUrl;
    	else
    		url = client.host + relativeUrl;
        this.jsonBody = null;
        this.params = null;
    }

    public abstract void saveToFile(File destFile);

    /**
     * Both values must be non-empty. The key signs the request, and the name goes before the
     * signature in the Authorization header.
     */
    public final ServerHttpRequest setCredentials(String secretKey_, String username_) {
        if (secretKey_ == null || secretKey_.length() == 0)
            throw new IllegalArgumentException("bad secretKey");
        if (username_ == null || username_.length() == 0)
            throw new IllegalArgumentException("bad username");

        this.secretKey = secretKey_;
        this.username = username_;
        return this;
    }
    
    /**
     * AppModel.token serves as the secret key. A missing or empty name or token raises
     * NoCredentialsException.
     */
    public final ServerHttpRequest useDefaultCredentials() throws NoCredentialsException {
        if (AppModel.username == null || AppModel.username.length() == 0
        || AppModel.token == null || AppModel.token.length() == 0)
            throw new NoCredentialsException(client);

        return setCredentials(AppModel.token, AppModel.username);
    }
    
    /**
     * 
     * Signs the request and returns the same request
     */
    protected HttpRequestBase signRequest(HttpRequestBase request) {

		// Without both credentials the request goes out unchanged, with no Authorization,
		// Content-Type or Content-MD5 from here.
		if (secretKey != null && username != null) 
		{
			String method = request.getMethod();
			String md5sum = computeContentMd5();
	        // getPath() leaves out the query string, so query parameters are not part of the
	        // signed path.
	        String path = request.getURI().getPath();
	        
	        if(rawPath)
	        {
	        	// Example: with baseUrl B and url B + "/v1/items?id=5", path becomes
	        	// "/v1/items?id=5", query included. contentType is cleared on the object itself,
	        	// so it stays empty on later attempts.
	        	path = url.replace(baseUrl, "");
	        	contentType = "";
	       
	        }
	        String stringToSign;
			if (md5sum != null) 
			{
	            // The digest follows the path with no separator. For example, POST,
	            // application/json, /v1/items and digest D give the lines "POST",
	            // "application/json" and "/v1/itemsD" joined by newlines.
	            stringToSign = method + "\n" + contentType + "\n" + path + md5sum;
	            request.setHeader("Content-MD5", md5sum);
			}
	        else 
	        {
	            stringToSign = method + "\n";
	            stringToSign += contentType + "\n";
	            stringToSign += path;
	        }
	        
	        // Base64 HMAC-SHA1 of that string under secretKey; the header value is the username, a
	        // colon, then this signature.
	        String sign = CryptoUtils.hmacSha1Base64(secretKey, stringToSign);
	        String authString = username + ":" + sign;

	        request.setHeader("Authorization", authString);

	        if (contentType != null && contentType.length() > 0) 
	        {
				if(!rawPath)
				request.setHeader("Content-Type", contentType);
	        }

	        if (md5sum != null && md5sum.length() > 0) 
	        {
	            request.setHeader("Content-MD5", md5sum);
	        }
		}
        
        return request;
    }

    protected abstract String computeContentMd5();
    protected abstract HttpEntity createEntity();
    protected abstract HttpResponse executeRequest(AndroidHttpClient httpClient, HttpEntity entity) throws IOException;

    @Override
    public void run()
    {
        execute();
    }
    
    public final HttpResponse getResponse()
    {
    	return response;
    }

    /**
     * Returns true once a reply with a status line has been received and stored, whatever its
     * code. It returns false when the client is obsolete, when sending or reading fails, or after
     * four sends that each got 401 with a refreshed token. Callers judge the outcome by
     * statusCode.
     */
    public final boolean execute() {
        boolean executedOK = false;
        
        executing = true;
        
        // When RequestFactory.clientObsolete is true nothing is sent, and the caller sees status 410
        // with the text "Client is obsolete".
        if(RequestFactory.clientObsolete)
        {
            responseText = "Client is obsolete";
            statusCode = HttpStatus.SC_GONE;
            return executedOK;
        }
        
		response = null;

	            try {
					// Gives up to four sends: the do body runs once, then again each time
					// retries-- > 0 passes, which happens at 3, 2 and 1. Example: a 401 whose
					// token refreshes every time is sent four times, then the loop ends with false
					// and statusCode 401.
					int retries = 3;
					statusCode = -1;
					
					/*Execute request*/
					do
					{ 
						// Sets a 30 second read timeout on the shared client on every attempt, so
						// other requests using that client get it too.
						client.httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
						
						// Called on every attempt before executeRequest signs, so contentType set
						// here is part of the signature.
						HttpEntity entity = createEntity();

	                    response = executeRequest(this.client.httpClient, entity);

		            	// A failure here, or in executeRequest above, falls outside the inner try.
		            	// The outer catch logs it and execute returns false.
		            	HttpEntity httpEntity = response.getEntity();
		            	String bodyText=null;
						if (httpEntity != null && file != null)
						{
							// A set file takes the body of a 2xx reply, whatever its type.
							if (response.getStatusLine().getStatusCode() / 100 == 2)
								Files.copy(httpEntity.getContent(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
						else if (httpEntity != null) 
						{
							Header contentType = httpEntity.getContentType();
							if(contentType != null)
							{
								// Images are detected by substring in the header text and read as
								// bytes. Other types are read as text. A body with no Content-Type
								// header is not kept, so responseText ends up null.
								if(      contentType.toString().contains(ContentType.IMAGE_JPEG.toString()) 
	            						|| contentType.toString().contains(ContentType.IMAGE_JPG.toString()) 
	            						|| contentType.toString().contains(ContentType.IMAGE_GIF.toString()) 
	            						|| contentType.toString().contains(ContentType.IMAGE_BMP.toString()) 
	            						|| contentType.toString().contains(ContentType.IMAGE_PNG.toString()) )
								{
						            long bytesCount = httpEntity.getContentLength();
						            if (bytesCount > 0){
						                // The length is narrowed to int and passed with
						                // progressListener for progress reports. A length of zero,
						                // or -1 when it is unknown, leaves responseBytes null.
						                responseBytes = EntityReader.readEntity(httpEntity, progressListener, (int) bytesCount);
						            } else {
						                responseBytes = null;
						            }
								}
								else
								{
										bodyText = readStream(httpEntity.getContent());
								} 
							}
						}
						// Whatever was not read above is read to its end, so that the pooled
						// connection is released.
						if (httpEntity != null)
							httpEntity.consumeContent();

		                try{
		        			if (response.getStatusLine() != null) 
		        			{
		        	            this.statusCode = response.getStatusLine().getStatusCode();
		        	            this.reasonPhrase = response.getStatusLine().getReasonPhrase();
		        			}

		        			// statusCode starts at -1 before the loop, so this fires only while no
		        			// reply so far had a status line; the IOException handler then returns
		        			// false.
		        			if (statusCode == -1) 
		        			{
		        				throw new IOException("Could not retrieve response code from HttpUrlConnection.");
		        			}
		        			
		        	        
		        			if (discardBody)
		        			{
		                       responseText = null;
		        			} 
		        			else 
		        			{
			        			// With binaryResponse set, responseText keeps whatever value it
			        			// had before this attempt.
			        			if (!binaryResponse) 
			        			{
				        			if (bodyText != null) {
				        				responseText = bodyText;
				        			} else {
				        				responseText = null;
				        			}
								}
		        			}
		        			
		        			// A refused token is fetched again from the account, and the request is
		        			// sent once more signed with the new one.
		        			if (statusCode == HttpStatus.SC_UNAUTHORIZED && secretKey != null
		        					&& AccountRegistry.getInstance().refreshToken(secretKey))
		        			{
		        				// Re-signs with AppModel's values as they stand after
		        				// refreshToken. continue jumps to the loop check, so this retry
		        				// uses up one of the four sends.
		        				setCredentials(AppModel.token, AppModel.username);
		        				continue;
		        			}

		        			// Reached for any status code, including 4xx and 5xx.
		        			executedOK=true;
		    		        return executedOK;
		    			}
		    			catch(SocketTimeoutException e)
		    			{
		    				Crashlytics.log(Log.ERROR, "ServerHttpRequest", "Error when executing: " + url + "("+e.toString()+")");
		    				Crashlytics.logException(e);
		    			}
		    			catch(ConnectTimeoutException e)
		    			{
		    				Crashlytics.log(Log.ERROR, "ServerHttpRequest", "Error when executing: " + url + "("+e.toString()+")");
		    				Crashlytics.logException(e);
		    		    } 
		    			catch  (SocketException e)
		    			{
		    				Crashlytics.log(Log.ERROR, "ServerHttpRequest", "Error when executing: " + url + "("+e.toString()+")");
		    				Crashlytics.logException(e);
		    			}
		    			catch (IOException e) 
		    			{
		    				Crashlytics.log(Log.ERROR, "ServerHttpRequest", "Error when executing: " + url + "("+e.toString()+")");
		    				Crashlytics.logException(e);

		    				// statusCode -1 means no reply was stored, so there is nothing to
		    				// retry and false is returned.
		    				if(statusCode==-1)
		    					return executedOK;
		    			}
					} while (retries-- > 0);
	            }catch(Exception err){
	    		  Logger.log("ServerHttpRequest", err);
	            }
		return false;
	}
	
	/**
	 * Builds a flat object of string values. A repeated name keeps its last value, and a
	 * JSONException is logged and the object built so far is returned.
	 */
	protected static JSONObject toJsonObject(ArrayList<BasicNameValuePair> pairs)
	{
        JSONObject obj = new JSONObject();
		try {	
	        for (BasicNameValuePair pair : pairs) {
	            obj.put(pair.getName(), pair.getValue());
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return obj;
	}
	
	/**
	 * Reads the stream with the platform default charset, one line at a time, and ends every line
	 * with a newline. For example, "a", CRLF, "b" becomes "a\nb\n", and an empty body gives "". A
	 * read error returns what was read so far, and the stream is always closed.
	 */
	private static String readStream(InputStream is) {
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    try {
	        String line;
	        while ((line = rd.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	public final String getResponseText() {
	       // Binary replies never fill responseText, so this throws instead of returning it.
	       if (binaryResponse)
	           throw new IllegalStateException("Response is binary");
	       return responseText;
	}
	
	public final byte[] getResponseBytes() {
	       return responseBytes;
	}
	
	/**
	 * Returns this for chaining. The value only lasts until a subclass's createEntity or rawPath
	 * signing overwrites it.
	 */
	public final ServerHttpRequest setContentType(String contentType_) {
       this.contentType = contentType_;
       return this;
	}

}
