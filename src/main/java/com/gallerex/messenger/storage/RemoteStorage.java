/*
 * Wraps the app's request factory in a process-wide singleton for three transfers. putObject asks
 * the server for an upload URL, sends the file there, then confirms. saveToFile downloads into a
 * file, and getBitmap fetches and decodes an image. Requests in flight are registered by URI in
 * two synchronized maps, each removed in a finally block. No method throws: failures are logged
 * and become FAILURE, false or null.
 */
package com.gallerex.messenger.storage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.comm.GetRequest;
import com.gallerex.messenger.comm.NoCredentialsException;
import com.gallerex.messenger.comm.RequestFactory;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.utils.BitmapUtils;
import com.gallerex.messenger.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Abstraction of a remote storage service.
 */
public final class RemoteStorage {
    /**
     * Downloads in progress, keyed by object URI. A second transfer of the same URI replaces the
     * entry, and whichever finishes first removes it.
     */
    private final Map<String, ServerHttpRequest> activeRequests =
            Collections.synchronizedMap(new HashMap<String, ServerHttpRequest>());

    /**
     * Uploads in progress, keyed by resource URI. synchronizedMap makes single calls atomic, but
     * iterating still needs a lock on the map.
     */
    public final Map<String, ServerHttpRequest> uploads =
            Collections.synchronizedMap(new HashMap<String, ServerHttpRequest>());

    private static final RemoteStorage INSTANCE = new RemoteStorage();
    private RequestFactory client = null;
    private final Context context = InviApplication.getInstance();

    /**
     * Cannot externally instantiate this class. Use {@link #getInstance()}.
     */
    private RemoteStorage() {
        // Runs once while INSTANCE is initialised, so the factory is captured at the first use of
        // this class and never refreshed.
        client = InviApplication.getInstance().requestFactory;
    }

    /**
     * @return Globally-accessible {@link RemoteStorage} instance.
     */
    public static RemoteStorage getInstance() { return INSTANCE; }

    /**
     * Uploads a file to the remote storage
     * @param uri Full resource URI
     * @param mimeType MIME type of the uploaded content
     * @param srcFile source file
     * @param deleteSource if set, the source file is deleted afterwards
     * @return result of the upload
     */
    public final UploadResult putObject(final String uri, final String mimeType, final File srcFile,
                                final String baseUrl, final boolean deleteSource) {
        UploadResult result = null;
        try {
            ServerHttpRequest request = client.get(uri);

            request.saveToFile(srcFile);
            request.setBaseUrl(baseUrl);
            request.useDefaultCredentials();

            // Registered before execute so the upload can be found by URI while it runs.
            uploads.put(uri, request);

            // The first response names the URL the file is then uploaded to
            boolean success = request.execute();
            // The first reply must be 2xx or 3xx and carry a non-empty url field; otherwise
            // success ends false without the file being sent.
            if (success && (request.statusCode >= 200 && request.statusCode < 400)) {
                JSONObject reply = new JSONObject(request.getResponseText());
                if (!reply.optString("url", "").isEmpty()) {
                    // The file goes to the returned URL with the given MIME type. Only execute's
                    // result decides success here; the upload's status code is not checked.
                    ServerHttpRequest upload = client.upload(reply.getString("url"), mimeType, srcFile);
                    success = upload.execute();
                    if (!success)
                        upload.getResponseText();

                }
                else
                    success = false;
            }
            else
                success = false;

            if (success) {
                Uri parsedUri = Uri.parse(uri);
                // Rebuilds the URI from scheme, host and path only, so query, fragment and any
                // port are dropped; a uri ending in /photo?x=1 is confirmed at /photo.
                String confirmUrl = parsedUri.getScheme() + "://" + parsedUri.getHost() + parsedUri.getPath();

                try {
                    ServerHttpRequest confirmRequest = client.put(confirmUrl, null);
                    // The PUT has no body. A broadcast carrying the current username goes out only
                    // when the PUT executes and uri is the cover-photo or chat-photo endpoint,
                    // with cover checked first. A confirm failure is only logged and does not
                    // change success.
                    if (confirmRequest.useDefaultCredentials().execute() &&
                            (uri.contains("https://account-api.example/v3/account/chatPhoto") ||
                            uri.contains("https://account-api.example/v3/account/coverPhoto")))
                        if (uri.contains("https://account-api.example/v3/account/coverPhoto"))
                            InviApplication.getInstance().sendBroadcast(
                                    new Intent(IntentConsts.userCoverPhotoChangedAction)
                                            .putExtra(IntentConsts.extraUserId, AppModel.username));
                        else if (uri.contains("https://account-api.example/v3/account/chatPhoto"))
                            InviApplication.getInstance().sendBroadcast(
                                    new Intent(IntentConsts.userChatPhotoChangedAction)
                                            .putExtra(IntentConsts.extraUserId, AppModel.username));
                } catch (Exception e) {
                    Logger.error("RemoteStorage", "Error while trying to confirm upload, URI=" + confirmUrl);
                }
            }
            // A successful result carries the first request's response text, the JSON that named
            // the upload URL, not the upload's reply.
            result = success ? UploadResult.success(request.getResponseText()) : UploadResult.FAILURE;
        } catch (NoCredentialsException e) {
            Logger.error("RemoteStorage", "No credentials.");
            result = UploadResult.FAILURE;
        } catch (Exception e) {
            Logger.error("RemoteStorage", e);
            result = UploadResult.FAILURE;
        }
        finally {
            // With deleteSource set, the source file is deleted whatever the outcome. The media scanner
            // is told only when the deletion succeeded.
            if (deleteSource)
                if (srcFile.delete()) {
                    Intent intent =
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(srcFile));
                    InviApplication.getInstance().sendBroadcast(intent);
                }
            // Runs on every path, so no upload stays registered after putObject returns.
            removeUpload(uri);
        }
        return  result;
    }

    /**
     * Downloads content from the remote storage into a file
     * @param objectUri Full resource URI
     * @param file target file
     * @return whether the operation was successful
     */
    public final boolean saveToFile(final String objectUri, File file) {
        boolean success= false;
        try {
            ServerHttpRequest request = client.get(objectUri);

            // Registered and announced before the argument checks. A null file or conflicting mode
            // throws into the catch, and the finally block still unregisters the request and
            // announces again.
            activeRequests.put(objectUri, request);
            UIEvents.sendMessageReceived();
            if (file == null)
                throw new IllegalArgumentException("null file");
            if (request.binaryResponse)
                throw new IllegalStateException("saveToFile and withBinaryResponse are mutually exclusive");
            // discardBody is the flag getBitmap rejects, keeping the file and in-memory modes
            // apart; no progress listener is attached.
            request.discardBody = true;
            request.file = file;
            request.progressListener = null;
            // Unlike putObject, a 3xx status counts as failure here.
            success = request.useDefaultCredentials().execute() && request.statusCode >= 200 && request.statusCode < 300;
        } catch (NoCredentialsException e) {
            Logger.error("RemoteStorage", "No credentials.");
        } catch (Exception e) {
            Logger.error("RemoteStorage", e);
        } finally {
            releaseRequest(objectUri);
        }
        return success;
    }

    private void releaseRequest(final String objectUri) {
        activeRequests.remove(objectUri);
        UIEvents.sendMessageReceived();
    }

    private void removeUpload(final String uri) {
        uploads.remove(uri);
    }

    /**
     * Reads an image from a remote storage.
     * Outputs an Internet stream directly into an in-memory byte array, then decodes it into bitmap.
     *
     * @param  objectUri Full resource URI
     * @param  createdDate previous
     * @return image decoded into a {@link Bitmap}; null on failure, on error statuses and on "Not Modified"
     */
    public final Bitmap getBitmap(final String objectUri, long createdDate) {
        Bitmap result = null;
        try {
            GetRequest request = client.get(objectUri);
            activeRequests.put(objectUri, request);

            // A value of 0 sends no header; otherwise the timestamp goes out as its decimal text,
            // so 1500 gives If-Modified-Since: 1500.
            if (createdDate != 0) {
                String dateString = String.valueOf(createdDate);
                if (request.headers == null)
                    request.headers = new ArrayList<>();
                request.headers.add(new BasicHeader("If-Modified-Since", dateString));
            }

            if (request.discardBody)
                throw new IllegalStateException("saveToFile and withBinaryResponse are mutually exclusive");
            request.binaryResponse = true;
            request.progressListener = null;
            request.useDefaultCredentials();
            boolean success = request.execute();

            // Only 2xx statuses and 3xx statuses other than 304 are decoded; a 304 reply leaves
            // result null.
            if (success && (request.statusCode >= 200 && request.statusCode < 400) &&
                    (request.statusCode != 304)) {
                byte[] data = request.getResponseBytes();
                // This early return still runs the finally block, so the request is unregistered.
                if (data == null)
                    return null;
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, Const.UI.rgb565Options);
                    // The first attempt decodes with the app's RGB565 options and passes 1080 by
                    // 1080 bounds to BitmapUtils.
                    result = BitmapUtils.createConstrainedBitmap(bitmap, 1080, 1080);
                } catch (OutOfMemoryError e) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The retry decodes at half width and height, a quarter of the pixels, with
                    // default options. For example, 2000 by 1500 decodes to 1000 by 750, and this
                    // result skips the 1080 bound.
                    options.inSampleSize = 2;
                    try {
                        result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    } catch (Throwable t) {
                        Logger.error("RemoteStorage", t);
                        // StorageException is an Exception, so the outer catch logs it again and
                        // getBitmap returns null rather than throwing.
                        throw new StorageException("Not enough memory for bitmap", t);
                    }
                }
            }
        } catch (NoCredentialsException e) {
            Logger.error("RemoteStorage", "No credentials.");
        } catch (Exception e) {
            Logger.error("RemoteStorage", e);
        } finally {
            activeRequests.remove(objectUri);
        }
        return result;
    }
}
