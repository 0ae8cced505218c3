package com.gallerex.messenger.chat.views.video;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;

/**
 * A video of the chat played in the media panel (type 22), with position and seek controls.
 */
public final class VideoPlayerView extends VideoPageView {

    public VideoPlayerView(String path, String thumbnailUri) {
        super(path, thumbnailUri, true, false, true);
    }

    @Override
    public int getMediaType() {
        return 22;
    }

    @Override
    public String getTitle() {
        return InviApplication.getInstance().getString(R.string.media_video);
    }
}
