package com.gallerex.messenger.chat.views.image;

import android.support.v4.app.Fragment;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.base.BaseMediaView;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;

/**
 * A picture about to be sent (type 7): a photo just taken or picked. The page is transient: sent
 * (as the picture message getMessage builds) or closed, it goes.
 */
public final class ImagePreviewView extends BaseMediaView {

    private final String path;
    private ImagePageFragment fragment;

    public ImagePreviewView(String path) {
        this.path = path;
    }

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = ImagePageFragment.create(path, null, 2048);
        }
        return fragment;
    }

    @Override
    public MessageDescriptor getMessage() {
        final ContentType type = ContentType.fromPath(path);
        return MessageFactory.newPictureMessage(path, null, null, null, type != null ? type : ContentType.IMAGE_JPEG);
    }

    @Override
    public boolean isTransient() {
        return true;
    }

    @Override
    public int getMediaType() {
        return 7;
    }

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public String getTitle() {
        return InviApplication.getInstance().getString(R.string.media_photo_preview);
    }
}
