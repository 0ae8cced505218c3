/*
 * Classifies image URI strings by scheme and host prefix into integer type codes and then, per
 * type, fetches, resolves, decodes or names a local cache file for them. Every public operation
 * starts with getUriType, which throws for unknown schemes, and then switches on the code. Each
 * operation supports only some types and throws or returns null for the rest. Remote photos go
 * through the shared RemoteStorage, plain web images through HttpLoader, and the account's own
 * cover and thumbnail pictures through ContactPhotoHelper. getCacheFile pairs a per-type folder
 * with the name from extractPart, and UriImageStore builds its disk cache on that mapping.
 */
package com.gallerex.messenger.utils.avatar;

import android.graphics.Bitmap;
import android.net.Uri;

import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.storage.RemoteStorage;
import com.gallerex.messenger.utils.BitmapUtils;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.HttpLoader;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.gallerex.messenger.utils.media.ContentType;
import com.gallerex.messenger.utils.uri.cache.ImageCaches;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link Uri} helper.
 */
public final class UriHelper {
    /**
     * Type codes returned by getUriType and matched in every switch below; only their distinctness
     * matters, and FAVICON_TYPE is public so UriImageStore can compare against it.
     */
    private final static int INVI_PHOTO_TYPE = 1;
    private final static int USER_COVER_TYPE = 2;
    private final static int USER_THUMB_TYPE = 3;
    private final static int FILE_TYPE = 4;
    private final static int HTTP_TYPE = 5;
    private final static int CONTENT_PROVIDER_TYPE = 6;
    public final static int FAVICON_TYPE = 7;
    private final static int PREVIEW_TYPE = 8;
    private final static int OWN_COVER_TYPE = 9;
    private final static int OWN_THUMB_TYPE = 10;
    private final static int ASSET_TYPE = 11;
    private final static int ATTACHMENT_TYPE = 12;

    private final RemoteStorage store = RemoteStorage.getInstance();

    /**
     * Created eagerly at class load; the constructor is private, so getInstance is the only way to
     * obtain it.
     */
    private final static UriHelper INSTANCE = new UriHelper();

    private UriHelper() {}

    public static UriHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the {@link Uri} type.
     */
    public static int getUriType(String uri) {
        int type;

        if (uri.startsWith("invi://photos/")) {
            type = INVI_PHOTO_TYPE;
        }
        else if (uri.contains("http://covers.gallerex.com/users/") && !uri.contains(Settings.account.getUsername())) {
            type = USER_COVER_TYPE;
        }
        else if (uri.contains("http://pics.gallerex.com/users/") && !uri.contains(Settings.account.getUsername())) {
            type = USER_THUMB_TYPE;
        }
        else if (uri.contains("http://covers.gallerex.com/users/")) {
            type = OWN_COVER_TYPE;
        }
        else if (uri.contains("http://pics.gallerex.com/users/")) {
            type = OWN_THUMB_TYPE;
        }

        else if (uri.startsWith("invi://attachments/")) {
            type = ATTACHMENT_TYPE;
        }
        else if (uri.startsWith("file://")) {
            type = FILE_TYPE;
        }
        else if (uri.startsWith("preview://")) {
            type = PREVIEW_TYPE;
        }
        else if (uri.startsWith("asset://")) {
            type = ASSET_TYPE;
        }
        else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            // Any http or https URL containing "favicon" anywhere, in host or path, is treated as
            // a favicon.
            type = uri.contains("favicon") ? FAVICON_TYPE : HTTP_TYPE;
        } else if (uri.startsWith("content://")) {
            type = CONTENT_PROVIDER_TYPE;
        } else {
            // Callers such as loadBitmap and resolveFile classify before entering their try
            // blocks, so an unsupported scheme propagates from them as this exception.
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return type;
    }

    public final boolean download(String uri, File outFile) {
        int type = getUriType(uri);
        switch (type) {
            // Except for files, the cases report success through their return value; types
            // without a case throw.
            case INVI_PHOTO_TYPE:
                return store.saveToFile(uri, outFile);
            case HTTP_TYPE:
                return HttpLoader.downloadToFile(uri, outFile);
            case ASSET_TYPE:
                Bitmap bitmap = BitmapUtils.loadAssetBitmapDefault(uri.substring(8));
                return bitmap != null && FileUtils.saveBitmap(outFile, bitmap, true);
            case FILE_TYPE:
                // A file URI is already local, so this reports success without writing outFile.
                return true;
            case CONTENT_PROVIDER_TYPE:
                // Decodes through loadBitmap, which turns any failure into null, so a content URI
                // that cannot be read yields false rather than an exception.
                bitmap = loadBitmap(uri);
                return bitmap != null && FileUtils.saveBitmap(outFile, bitmap, true);
            default:
                throw new IllegalArgumentException("Can only download remote files");
        }
    }

    /**
     * Creates {@link File} from an URI no matter what source (remote, local) it has.
     * @param type Media content type
     */
    public final File resolveFile(String uri, ContentType type) {
        int uriType = getUriType(uri);
        File file = null;
        try {
            // The remote types download into a new local file, and give null when the
            // download fails; local types only map the URI to a path.
            switch (uriType) {
                case INVI_PHOTO_TYPE:
                    // createVideoFile picks a new local file for the given content type; an
                    // IOException from it or from the transfer lands in the catch below and yields
                    // null.
                    file = FileUtils.createVideoFile(type);
                    if (!store.saveToFile(uri, file)) {
                        // The partial file is deleted so a failed remote read leaves nothing on
                        // disk.
                        file.delete();
                        file = null;
                    }
                    break;
                case HTTP_TYPE:
                    file = FileUtils.createVideoFile(type);
                    // A failed download leaves no file behind.
                    if (!HttpLoader.downloadToFile(uri, file))
                        file = null;
                    break;
                case FILE_TYPE:
                    // java.io.File accepts only an absolute hierarchical file URI here; a
                    // malformed one throws IllegalArgumentException, which the IOException catch
                    // does not handle.
                    file = new File(URI.create(uri));
                    break;
                case ASSET_TYPE:
                    file = new File(uri);
                    break;
                case CONTENT_PROVIDER_TYPE:
                    // Content URIs are mapped to a filesystem path through ContentPathResolver;
                    // when it returns null, the result stays null.
                    String path = ContentPathResolver.resolvePath(Uri.parse(uri));
                    if (path != null)
                        file = new File(path);
                    break;
                default:
                    throw new IllegalArgumentException("Can only download remote files");
            }
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }

    /**
     * Loads {@link Bitmap} from different sources by this {@link Uri}.
     * @param uri Identifier for the image
     * @return Downloaded bitmap
     */
    public final Bitmap loadBitmap(String uri) {
        // Classification happens outside the try, so an unsupported scheme throws here while every
        // later failure is caught and returns null.
        int uriType = getUriType(uri);
        Bitmap bm = null;

        try {
            switch (uriType) {
                case INVI_PHOTO_TYPE:
                case USER_COVER_TYPE:
                case USER_THUMB_TYPE:
                    // These three types are first stored in their cache file, and only decoded from it
                    // if that store succeeds.
                    if (store.saveToFile(uri, getCacheFile(uri))) {
                        // getCacheFile is recomputed from the same string, so it names the same
                        // file that was just written.
                        bm = BitmapUtils.loadUriBitmap(Uri.fromFile(getCacheFile(uri)), false);
                    }
                    break;
                case FILE_TYPE:
                    bm = BitmapUtils.loadUriBitmap(Uri.parse(uri), true);
                    break;
                case HTTP_TYPE:
                    bm = HttpLoader.downloadBitmap(uri, false);
                    break;
                case FAVICON_TYPE:
                    bm = HttpLoader.downloadBitmap(uri, true);
                    break;
                case CONTENT_PROVIDER_TYPE:
                    bm = BitmapUtils.loadUriBitmap(Uri.parse(uri), true);
                    break;
                case OWN_COVER_TYPE:
                    // Offsets 33 and 31 are the lengths of the cover and pic URL prefixes up to
                    // and including "/users/".
                    bm = ContactPhotoHelper.loadContactCover(uri.substring(33));
                    break;
                case OWN_THUMB_TYPE:
                    bm = ContactPhotoHelper.loadContactThumb(uri.substring(31));
                    break;
                case ASSET_TYPE:
                    bm = BitmapUtils.loadAssetBitmapDefault(uri.substring(8));
                    break;
                default:
                    // PREVIEW_TYPE and ATTACHMENT_TYPE land here; the throw is inside the try, so
                    // the Throwable handler logs it and the method returns null.
                    throw new IllegalArgumentException("Unknown URI type");
            }
        } catch (OutOfMemoryError e) {
            // On memory exhaustion the shared in-memory bitmap cache is emptied to release memory,
            // and null is returned.
            Logger.warn("UriHelper", e.toString());
            ImageCaches.bitmapCache.clear();
        } catch(Throwable e) {
            // Any other error or exception is only logged, leaving bm null.
            Logger.error("UriHelper", e.toString());
        }
        return bm;
    }

    /**
     * Checks whethever it is a remote file or not by it's URI type.
     * @param uri Identifier
     * @return Is it local?
     */
    public static boolean isLocalType(String uri) {
        // getUriType throws for unknown schemes, so this returns false only for remote types it
        // recognises, not for unsupported strings.
        int type = getUriType(uri);
         // Own photos count as local because they are read through ContactPhotoHelper, not
         // downloaded.
         return type == FILE_TYPE || type == OWN_COVER_TYPE || type == OWN_THUMB_TYPE
                 || type == CONTENT_PROVIDER_TYPE || type == ASSET_TYPE;
    }

    /**
     * Extracts specific part of the URI which defines some resource.
     * @return Part of the URI
     */
    public static String extractPart(int uriType, String uri) {
        switch (uriType) {
            case INVI_PHOTO_TYPE:
                return uri.substring(14);
            case USER_COVER_TYPE:
                return uri.substring(33);
            case USER_THUMB_TYPE:
                return uri.substring(31);
            case FILE_TYPE:
                return uri.substring(uri.lastIndexOf('/') + 1);
            case HTTP_TYPE:
                return FileUtils.makeCacheName(uri);
            case CONTENT_PROVIDER_TYPE:
                return FileUtils.makeCacheName(uri);
            case FAVICON_TYPE:
                return FileUtils.makeCacheName(uri);
            case PREVIEW_TYPE:
                // Previews are named by the decimal String hash code, which can be negative, for
                // example "-42".
                return Integer.toString(uri.hashCode());
            case OWN_COVER_TYPE:
                return uri.substring(33);
            case OWN_THUMB_TYPE:
                return uri.substring(31);
            case ASSET_TYPE:
                return uri.substring(uri.lastIndexOf('/') + 1);
            case ATTACHMENT_TYPE:
                return uri.substring(19);
            default:
                throw new IllegalArgumentException("Unknown URI type");
        }
    }

    /**
     * Gets the file of the resource on the filesystem by the URI.
     */
    public static File getCacheFile(String uri) {
        int uriType = getUriType(uri);
        String path;
        // Five of these types share cachePath, so their names must not clash.
        switch (uriType) {
            case INVI_PHOTO_TYPE:
                path = Const.Folders.cachePath;
                break;
            case USER_COVER_TYPE:
                path = Const.Folders.userCoverPhotosPath;
                break;
            case USER_THUMB_TYPE:
                path = Const.Folders.userThumbPhotosPath;
                break;
            case FILE_TYPE:
                path = Const.Folders.cachePath;
                break;
            case HTTP_TYPE:
                path = Const.Folders.cachePath;
                break;
            case CONTENT_PROVIDER_TYPE:
                path = Const.Folders.tempPath;
                break;
            case FAVICON_TYPE:
                path = Const.Folders.faviconsPath;
                break;
            case PREVIEW_TYPE:
                path = Const.Folders.previewsPath;
                break;
            case OWN_COVER_TYPE:
                path = Const.Folders.contactCoverPhotosPath;
                break;
            case OWN_THUMB_TYPE:
                path = Const.Folders.contactThumbPhotosPath;
                break;
            case ASSET_TYPE:
                path = Const.Folders.cachePath;
                break;
            case ATTACHMENT_TYPE:
                path = Const.Folders.cachePath;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI type");
        }

        String name = extractPart(uriType, uri);

        return new File(path, name);
    }

    public static String toFileUri(String localPath) {
        return StringUtils.startsWith(localPath, "file://") || StringUtils.startsWith(localPath, "http://") ||
                StringUtils.startsWith(localPath, "content://") ? localPath : String.format("%s%s", "file://", localPath);
    }
}
