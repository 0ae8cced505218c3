package com.gallerex.messenger.utils.avatar;

import android.net.Uri;

import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The photo URLs of app users and groups, whether the server has them, and their locally cached
 * copies (the cache files {@link UriHelper#getCacheFile(String)} gives those URLs).
 */
public final class AvatarUtils {
    private static final String COVERS_PREFIX = "http://covers.gallerex.com/users/";
    private static final String PICS_PREFIX = "http://pics.gallerex.com/users/";
    private static final String GROUP_COVER_URL = "http://covers.gallerex.com/groups/%s";

    private AvatarUtils() {
    }

    public static String getUserCoverPhotoUri(String userId) {
        return COVERS_PREFIX + userId;
    }

    public static String getUserChatPhotoUri(String userId) {
        return PICS_PREFIX + userId;
    }

    public static String getGroupCoverPhotoUri(String groupId) {
        return String.format(GROUP_COVER_URL, groupId);
    }

    /**
     * Asks the server whether the user has a cover photo. Network call: not on the main thread.
     */
    public static boolean hasUserCoverPhoto(String userId) {
        return exists(getUserCoverPhotoUri(userId));
    }

    /**
     * Asks the server whether the user has a chat photo. Network call: not on the main thread.
     */
    public static boolean hasUserChatPhoto(String userId) {
        return exists(getUserChatPhotoUri(userId));
    }

    /**
     * Asks the server whether the group has a cover photo. Network call: not on the main thread.
     */
    public static boolean hasGroupCoverPhoto(String groupId) {
        return exists(getGroupCoverPhotoUri(groupId));
    }

    /**
     * True when the user's cover photo is cached on the device.
     */
    public static boolean hasLocalPhoto(String userId) {
        return localPhotoFile(userId).isFile();
    }

    /**
     * The file URI of the user's cached cover photo.
     */
    public static String getLocalPhotoUri(String userId) {
        return Uri.fromFile(localPhotoFile(userId)).toString();
    }

    /**
     * True when the group's cover photo is cached on the device.
     */
    public static boolean hasLocalGroupPhoto(String groupId) {
        return localGroupPhotoFile(groupId).isFile();
    }

    /**
     * The file URI of the group's cached cover photo.
     */
    public static String getLocalGroupPhotoUri(String groupId) {
        return Uri.fromFile(localGroupPhotoFile(groupId)).toString();
    }

    private static File localPhotoFile(String userId) {
        return new File(Const.Folders.userCoverPhotosPath, userId);
    }

    private static File localGroupPhotoFile(String groupId) {
        return new File(Const.Folders.cachePath, FileUtils.makeCacheName(getGroupCoverPhotoUri(groupId)));
    }

    /**
     * A HEAD request: true for a 2xx answer.
     */
    private static boolean exists(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            Logger.warn("AvatarUtils", "Unable to check " + url + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
