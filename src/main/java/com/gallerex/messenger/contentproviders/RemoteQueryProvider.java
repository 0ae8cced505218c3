/*
 * Fetches a URL with an HTTP GET and maps the JSON body onto a class the caller gives, using Gson,
 * for subclasses that call query. query hands the network call to doQuery, reads the stream to a
 * string, parses it and closes the stream in finally. A protocol or I/O failure is printed and
 * yields null. All search calls share mSearchHttpGet, so starting a new search aborts the one
 * before it.
 */
package com.gallerex.messenger.contentproviders;

import com.google.gson.GsonBuilder;
import com.gallerex.messenger.utils.io.IoUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class RemoteQueryProvider {

    /**
     * Set once in the constructor from getTag, which runs before the subclass's own fields are
     * initialized.
     */
    private String mTag = null;

    /**
     * Holds the most recent search request, kept so that the next search can abort it.
     */
    private HttpGet mSearchHttpGet = null;

    public RemoteQueryProvider() {
        mTag = getTag();
    }

    protected <T> T query(String queryString, Class<T> classType, boolean isSearch) {
        InputStream response = null;
        T result = null;
        try {
            response = doQuery(queryString, classType, isSearch);
            String responseString = IoUtils.readToString(response);

            result = new GsonBuilder().create().fromJson(responseString, classType);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private <T> InputStream doQuery(String url, Class<T> classType, boolean isSearch) throws ClientProtocolException, IOException {
        HttpGet httpGet = new HttpGet(url);
        // A new search request aborts the previous one still in flight
        if (isSearch) {
            if (mSearchHttpGet != null) {
                mSearchHttpGet.abort();
            }
            mSearchHttpGet = httpGet;
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(httpGet);
        // Any status other than 200 gives null instead of a body stream.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return null;
        }

        return response.getEntity().getContent();
    }

    public abstract String getTag();
}
