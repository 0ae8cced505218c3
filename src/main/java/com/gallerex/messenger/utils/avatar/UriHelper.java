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
    public final static int FAVICON_TYPE = 7;

    private final RemoteStorage store = RemoteStorage.getInstance();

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

        // Order matters: each test must run before any broader one that would also match the same
        // URI.
        if (uri.startsWith("invi://photos/")) {
            type = 1;
        }
        else if (uri.contains("http://covers.gallerex.com/users/") && !uri.contains(Settings.profile.getId())) {
            type = 2;
        }
        else if (uri.contains("http://pics.gallerex.com/users/") && !uri.contains(Settings.profile.getId())) {
            type = 3;
        }
        else if (uri.contains("http://covers.gallerex.com/users/")) {
            type = 9;
        }
        else if (uri.contains("http://pics.gallerex.com/users/")) {
            type = 10;
        }

        else if (uri.startsWith("invi://attachments/")) {
            type = 12;
        }
        else if (uri.startsWith("file://")) {
            type = 4;
        }
        else if (uri.startsWith("preview://")) {
            type = 8;
        }
        else if (uri.startsWith("asset://")) {
            type = 11;
        }
        else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            type = uri.contains("favicon") ? FAVICON_TYPE : 5;
        } else if (uri.startsWith("content://")) {
            type = 6;
        } else {
            // Unknown schemes throw rather than map to a default type, so every caller of this
            // method can fail on them.
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return type;
    }

    public final boolean download(String uri, File outFile) {
        int type = getUriType(uri);
        switch (type) {
            // Other than case 4, the cases report success through their return value; types
            // without a case throw.
            case 1:
                return store.saveToFile(uri, outFile);
            case 5:
                return HttpLoader.downloadToFile(uri, outFile);
            case 11:
                Bitmap bitmap = BitmapUtils.loadAssetBitmapDefault(uri.substring(8));
                return bitmap != null && FileUtils.saveBitmap(outFile, bitmap, true);
            case 4:
                return true;
            case 6:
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
            // Remote types (1 and 5) download into a new local file, and give null when the
            // download fails; local types only map the URI to a path.
            switch (uriType) {
                case 1:
                    file = FileUtils.createVideoFile(type);
                    if (!store.saveToFile(uri, file)) {
                        file.delete();
                        file = null;
                    }
                    break;
                case 5:
                    file = FileUtils.createVideoFile(type);
                    // A failed download leaves no file behind.
                    if (!HttpLoader.downloadToFile(uri, file))
                        file = null;
                    break;
                case 4:
                    // URI.create needs a well-formed absolute file URI and throws
                    // IllegalArgumentException otherwise.
                    file = new File(URI.create(uri));
                    break;
                case 11:
                    file = new File(uri);
                    break;
                case 6:
                    String path = ContentPathResolver.resolvePath(Uri.parse(uri));
                    // The resolver can return null, and then this method returns null too.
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
        int uriType = getUriType(uri);
        Bitmap bm = null;

        try {
            // getUriType is called outside the try, so unsupported schemes still throw; a type
            // with no case below throws inside it and only ends up logged, returning null.
            switch (uriType) {
                case 1:
                case 2:
                case 3:
                    // Types 1 to 3 are first stored in their cache file, and only decoded from it
                    // if that store succeeds.
                    if (store.saveToFile(uri, getCacheFile(uri))) {
                        bm = BitmapUtils.loadUriBitmap(Uri.fromFile(getCacheFile(uri)), false);
                    }
                    break;
                case 4:
                    bm = BitmapUtils.loadUriBitmap(Uri.parse(uri), true);
                    break;
                case 5:
                    bm = HttpLoader.downloadBitmap(uri, false);
                    break;
                case FAVICON_TYPE:
                    bm = HttpLoader.downloadBitmap(uri, true);
                    break;
                case 6:
                    bm = BitmapUtils.loadUriBitmap(Uri.parse(uri), true);
                    break;
                case 9:
                    // Offsets 33 and 31 are the lengths of the cover and pic URL prefixes up to
                    // and including "/users/".
                    bm = ContactPhotoHelper.loadContactCover(uri.substring(33));
                    break;
                case 10:
                    bm = ContactPhotoHelper.loadContactThumb(uri.substring(31));
                    break;
                case 11:
                    bm = BitmapUtils.loadAssetBitmapDefault(uri.substring(8));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI type");
            }
        } catch (OutOfMemoryError e) {
            Logger.warn("UriHelper", e.toString());
            ImageCaches.bitmapCache.clear();
        } catch(Throwable e) {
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
        int type = getUriType(uri);
         // Types 9 and 10 count as local because they are read through ContactPhotoHelper, not
         // downloaded.
         return type == 4 || type == 9 || type == 10 || type == 6 || type == 11;
    }

    /**
     * Extracts specific part of the URI which defines some resource.
     * @return Part of the URI
     */
    public static String extractPart(int uriType, String uri) {
        // Names returned here become cache file names, so two URIs with the same part share one
        // file.
        switch (uriType) {
            case 1:
                // 14 is the length of the photos prefix, 19 below that of the attachments prefix.
                return uri.substring(14);
            case 2:
                return uri.substring(33);
            case 3:
                return uri.substring(31);
            case 4:
                // Only the last path segment is kept, so equal file names in different folders
                // collide.
                return uri.substring(uri.lastIndexOf('/') + 1);
            case 5:
                return FileUtils.makeCacheName(uri);
            case 6:
                return FileUtils.makeCacheName(uri);
            case FAVICON_TYPE:
                return FileUtils.makeCacheName(uri);
            case 8:
                // Hash codes can be negative or collide for different URIs.
                return Integer.toString(uri.hashCode());
            case 9:
                return uri.substring(33);
            case 10:
                return uri.substring(31);
            case 11:
                return uri.substring(uri.lastIndexOf('/') + 1);
            case 12:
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
        // Types 1, 4, 5, 11 and 12 share cachePath, so their names must not clash.
        switch (uriType) {
            case 1:
                path = Const.Folders.cachePath;
                break;
            case 2:
                path = Const.Folders.userCoverPhotosPath;
                break;
            case 3:
                path = Const.Folders.userThumbPhotosPath;
                break;
            case 4:
                path = Const.Folders.cachePath;
                break;
            case 5:
                path = Const.Folders.cachePath;
                break;
            case 6:
                path = Const.Folders.tempPath;
                break;
            case FAVICON_TYPE:
                path = Const.Folders.faviconsPath;
                break;
            case 8:
                path = Const.Folders.previewsPath;
                break;
            case 9:
                path = Const.Folders.contactCoverPhotosPath;
                break;
            case 10:
                path = Const.Folders.contactThumbPhotosPath;
                break;
            case 11:
                path = Const.Folders.cachePath;
                break;
            case 12:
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
