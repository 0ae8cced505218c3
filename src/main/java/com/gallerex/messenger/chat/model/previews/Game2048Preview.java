/*
 * A web page preview that shows the bundled 2048 game logo as its picture instead of an image from
 * the descriptor. Binding is left to the parent WebPagePreview, and both methods are final so
 * subclasses cannot change them.
 */
package com.gallerex.messenger.chat.model.previews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.imaging.RoundedCornersTransformation;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

public class Game2048Preview extends WebPagePreview {

    public Game2048Preview(Context context) {
        super(context);
    }

    @Override
    public final void bind(PreviewDescriptor previewDescriptor, int layoutPosition, UserDescriptor user) {
        super.bind(previewDescriptor, layoutPosition, user);
    }

    /**
     * The descriptor argument is not read; each call loads the same resource image into the
     * inherited imageView, cropped to fill it.
     */
    @Override
    protected final void loadPreviewImage(PreviewDescriptor previewDescriptor) {
        // Corners are rounded with message_view_corner_radius. The placeholder is a solid color
        // from AppModel.previewPlaceholderColor.
        Picasso.with(getContext()).load(R.drawable.game_2048_logo).fit().centerCrop().transform(new RoundedCornersTransformation(getResources().getDimensionPixelSize(R.dimen.message_view_corner_radius), true)).placeholder(new ColorDrawable(AppModel.previewPlaceholderColor)).into(imageView, null);
    }
}
