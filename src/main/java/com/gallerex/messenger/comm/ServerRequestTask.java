/*
 * Runs one server request through AsyncTaskBase. The background step asks the subclass for a
 * request built from the application's RequestFactory and executes it. The result step then calls
 * onSuccess or onError by status code, not by execute's boolean return. The request is kept in a
 * field so the result step can read its reply.
 */
package com.gallerex.messenger.comm;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.AsyncTaskBase;

public abstract class ServerRequestTask extends AsyncTaskBase {

    protected ServerHttpRequest request = null;

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Boolean) result);
    }

    @Override
    protected final Object doInBackground() {
        return performRequest();
    }

    private Boolean performRequest() {
    	boolean resultFlag = false;
        try {

            // An exception here or in execute is logged and the result is false; request keeps its
            // previous value, which is null on a first run.
            request = createRequest(InviApplication.getInstance().requestFactory);
            if (request == null) {
                Logger.log("ServerRequestTask", "null request");
                return false;
            }

            resultFlag = request.execute();
        }
        catch (Exception e) {
            Logger.log("ServerRequestTask", e);
        }
        return resultFlag;
    }

    protected void handleResult(Boolean executedOk) {
        // Reached when createRequest returned null or threw before a request was ever assigned.
        if (request == null) {
            onError("Unknown", 0);
        } else {
            // Throws IllegalStateException when the request has binaryResponse set.
            String response = request.getResponseText();
            int code = request.statusCode;
            // Codes 200 to 399 count as success, redirects included. -1 after a failed send, 410
            // when the client is obsolete, and any 4xx or 5xx go to onError with whatever text was
            // read.
            if (code >= 200 && code < 400) {
                onSuccess(response, code);
            } else {
                onError(response, code);
            }
        }
    }

    // Runs in the background
    protected abstract ServerHttpRequest createRequest(RequestFactory factory);

    // Run on the main thread, chosen by the response code
    public void onSuccess(String response, int code) {
        // by default - nothing
    }

    public void onError(String errorText, int code) {
        // by default - nothing
    }

}
