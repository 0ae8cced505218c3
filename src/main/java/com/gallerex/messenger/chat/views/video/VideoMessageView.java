package com.gallerex.messenger.chat.views.video;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;

/**
 * A video of the chat shown in the media panel (type 20): its thumbnail with a play button; a tap plays it.
 */
public final class VideoMessageView extends VideoPageView {

    public VideoMessageView(String path, String thumbnailUri) {
        super(path, thumbnailUri, false, false, true);
    }

    @Override
    public int getMediaType() {
        return 20;
    }

    @Override
    public String getTitle() {
        return InviApplication.getInstance().getString(R.string.media_video);
    }
}
