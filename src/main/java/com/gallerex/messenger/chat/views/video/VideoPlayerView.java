package com.gallerex.messenger.chat.views.video;

import android.support.v4.app.Fragment;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.base.BaseMediaView;

/**
 * A video of the chat played in the media panel (type 22), with position and seek controls.
 */
public final class VideoPlayerView extends BaseMediaView {

    private final String path;
    private final String thumbnailUri;
    private VideoPageFragment fragment;

    public VideoPlayerView(String path, String thumbnailUri) {
        this.path = path;
        this.thumbnailUri = thumbnailUri;
    }

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = VideoPageFragment.create(path, thumbnailUri, true, false, true);
        }
        return fragment;
    }

    @Override
    public int getMediaType() {
        return 22;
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
