package com.gallerex.messenger.chat.views.image;

import android.support.v4.app.Fragment;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.base.BaseMediaView;
import com.gallerex.messenger.utils.media.ContentType;

/**
 * A picture of the chat opened in the media panel (type 3), zoomable: the local copy when there is
 * one, else the remote one.
 */
public final class ImageMessageView extends BaseMediaView {

    private final String path;
    private final String remotePath;
    private final ContentType contentType;
    private ImagePageFragment fragment;

    public ImageMessageView(String path, String remotePath, ContentType contentType) {
        this.path = path;
        this.remotePath = remotePath;
        this.contentType = contentType;
    }

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            // A GIF is shown at its own size (its first frame).
            fragment = ImagePageFragment.create(path, remotePath, contentType == ContentType.IMAGE_GIF ? 512 : 2048);
        }
        return fragment;
    }

    @Override
    public int getMediaType() {
        return 3;
    }

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public String getTitle() {
        return InviApplication.getInstance().getString(R.string.media_photo);
    }
}
