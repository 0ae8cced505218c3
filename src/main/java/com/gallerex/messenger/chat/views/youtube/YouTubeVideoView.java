package com.gallerex.messenger.chat.views.youtube;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.web.WebMediaView;

/**
 * Plays a YouTube video, given by its id, in a web panel opened at the video's watch page. No
 * address can be typed.
 */
public class YouTubeVideoView extends WebMediaView {

    public YouTubeVideoView(String videoId) {
        super(InviApplication.getInstance().getString(R.string.youtube_prefix) + videoId, false);
    }

    @Override
    public int getMediaType() {
        return 1;
    }

    @Override
    public final boolean canTypeUrl() {
        return false;
    }

    @Override
    public final boolean isWebUrl() {
        return true;
    }

    @Override
    public String getEventName() {
        return "MediaYouTubeTapped";
    }
}
