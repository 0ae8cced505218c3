package com.gallerex.messenger.chat.views.video;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;

/**
 * A video about to be sent (type 21), e.g. one just recorded, played in a loop. The page is
 * transient: sent (as the video message getMessage builds) or closed, it goes.
 */
public final class VideoPreviewView extends VideoPageView {

    public VideoPreviewView(String path, String thumbnailUri) {
        super(path, thumbnailUri, true, true, false);
    }

    @Override
    public MessageDescriptor getMessage() {
        final ContentType type = ContentType.fromPath(path);
        return MessageFactory.newVideoMessage(path, null, null, null, type != null ? type : ContentType.VIDEO_MP4, thumbnailUri);
    }

    @Override
    public boolean isTransient() {
        return true;
    }

    @Override
    public int getMediaType() {
        return 21;
    }

    @Override
    public String getTitle() {
        return InviApplication.getInstance().getString(R.string.media_video_preview);
    }
}
