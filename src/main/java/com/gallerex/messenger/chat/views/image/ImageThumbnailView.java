package com.gallerex.messenger.chat.views.image;

import android.support.v4.app.Fragment;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.base.BaseMediaView;

/**
 * A picture shown at thumbnail size (type 8).
 */
public final class ImageThumbnailView extends BaseMediaView {

    private static final int THUMBNAIL_SIZE = 320;

    private final String path;
    private ImagePageFragment fragment;

    public ImageThumbnailView(String path) {
        this.path = path;
    }

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = ImagePageFragment.create(path, null, THUMBNAIL_SIZE);
        }
        return fragment;
    }

    @Override
    public int getMediaType() {
        return 8;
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
