package com.gallerex.messenger.chat.views.video;

import android.support.v4.app.Fragment;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.base.BaseMediaView;

/**
 * A video of the chat shown in the media panel (type 20): its thumbnail with a play button; a tap plays it.
 */
public final class VideoMessageView extends BaseMediaView {

    private final String path;
    private final String thumbnailUri;
    private VideoPageFragment fragment;

    public VideoMessageView(String path, String thumbnailUri) {
        this.path = path;
        this.thumbnailUri = thumbnailUri;
    }

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = VideoPageFragment.create(path, thumbnailUri, false, false, true);
        }
        return fragment;
    }

    @Override
    public int getMediaType() {
        return 20;
    }

    @Override
    public int getViewType() {
        return 11;
    }

    @Override
    public String getTitle() {
        return InviApplication.getInstance().getString(R.string.media_video);
    }
}
