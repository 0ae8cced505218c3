package com.gallerex.messenger.chat.views.video;

import android.support.v4.app.Fragment;

import com.gallerex.messenger.chat.views.base.BaseMediaView;

/**
 * A media-panel page of one video (message, preview or player): a VideoPageFragment with the page's
 * play options.
 */
abstract class VideoPageView extends BaseMediaView {

    final String path;
    final String thumbnailUri;
    private final boolean autoplay;
    private final boolean loop;
    private final boolean controls;
    private VideoPageFragment fragment;

    VideoPageView(String path, String thumbnailUri, boolean autoplay, boolean loop, boolean controls) {
        this.path = path;
        this.thumbnailUri = thumbnailUri;
        this.autoplay = autoplay;
        this.loop = loop;
        this.controls = controls;
    }

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = VideoPageFragment.create(path, thumbnailUri, autoplay, loop, controls);
        }
        return fragment;
    }

    @Override
    public int getViewType() {
        return 11;
    }
}
