/*
 * Fills a YouTube preview from the video's metadata: looks up the descriptor's "videoId" through
 * the shared YouTubeInterface and copies the snippet's title, description and high-resolution
 * thumbnail URL into the descriptor.
 */
package com.gallerex.messenger.chat.model.previews.logic;

import com.google.api.services.youtube.model.Video;
import com.gallerex.messenger.contentproviders.youtube.YouTubeInterface;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.utils.Logger;

public class YouTubePreviewLogic extends AbstractPreviewLogic {

    private static YouTubePreviewLogic instance = null;

    public static YouTubePreviewLogic getInstance() {
        if (instance == null) {
            instance = new YouTubePreviewLogic();
        }
        return instance;
    }

    @Override
    public final void generate(PreviewDescriptor pd) {
        String videoId = pd.getString("videoId");
        Video video = YouTubeInterface.getInstance().getVideoInfo(videoId);
        // A failed lookup is only logged; the descriptor gets no video fields and is not marked
        // generated.
        if (video == null) {
            Logger.error("YouTubePreviewLogic", "Failed to load video");
        } else {
            pd.putString("videoTitle", video.getSnippet().getTitle());
            pd.putString("videoDescription", video.getSnippet().getDescription());
            // Only the high-resolution thumbnail URL is kept; other thumbnail sizes from the
            // snippet are ignored.
            pd.putString("videoThumbnail", video.getSnippet().getThumbnails().getHigh().getUrl());
            pd.setGenerated(true);
        }
    }


}
