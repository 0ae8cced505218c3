package com.gallerex.messenger.chat.model.previews;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import org.apache.commons.lang3.StringUtils;

/**
 * Web page preview of a location: the snapshot of the map it was sent from, or else the bundled
 * map logo.
 */
public class MapPreview extends WebPagePreview {

    public MapPreview(Context context) {
        super(context);
    }

    @Override
    public final void bind(PreviewDescriptor previewDescriptor, int layoutPosition, UserDescriptor user) {
        super.bind(previewDescriptor, layoutPosition, user);
        // Runs after super.bind, so this picture is the last image request made for imageView.
        loadPreviewImage(previewDescriptor);
    }

    @Override
    protected final void loadPreviewImage(PreviewDescriptor previewDescriptor) {
        // The snapshot of the map the location was sent from, when this device has it.
        if (StringUtils.isNotBlank(previewDescriptor.getImageFileName())) {
            super.loadPreviewImage(previewDescriptor);
            return;
        }
        // No transformation or placeholder here, unlike Game2048Preview.
        Picasso.with(getContext()).load(R.drawable.maps_logo).fit().centerCrop().into(imageView, null);
    }
}
