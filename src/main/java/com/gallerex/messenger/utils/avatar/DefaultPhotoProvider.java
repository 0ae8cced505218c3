package com.gallerex.messenger.utils.avatar;

import com.gallerex.messenger.InviApplication;

/**
 * Gives the cover photo used for users, groups and threads that have none of their own.
 */
public final class DefaultPhotoProvider {
    private static DefaultPhotoProvider instance;

    private final String defaultCoverPhotoUri;

    private DefaultPhotoProvider() {
        defaultCoverPhotoUri = "android.resource://" + InviApplication.getContext().getPackageName()
                + "/drawable/invi_cover_photo_placeholder";
    }

    public static synchronized DefaultPhotoProvider getInstance() {
        if (instance == null) {
            instance = new DefaultPhotoProvider();
        }
        return instance;
    }

    /**
     * The URI of the placeholder cover photo, by resource name so it stays valid across builds.
     */
    public String getDefaultCoverPhotoUri() {
        return defaultCoverPhotoUri;
    }
}
