/*
 * Shows a video link preview in a chat bubble with a thumbnail, a title and a link. Each bind
 * recolours both texts by message direction and asks PreviewGenerator for the preview when the
 * descriptor is not yet generated. It then shows the "videoTitle" value and loads the
 * "videoThumbnail" address with Picasso. The thumbnail view's tag holds the last loaded address,
 * so a recycled view reloads only when that address changes.
 */
package com.gallerex.messenger.chat.model.previews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.imaging.RoundedCornersTransformation;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.uri.PreviewGenerator;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;
import com.gallerex.messenger.view.widgets.catalog.CatalogViewHolder;

public class YouTubePreview extends AbstractMessagePreview implements CatalogViewHolder {

    private final TextView titleView;

    private final TextView linkView;

    private final ImageView thumbnailView;

    public YouTubePreview(final Context context) {
        super(context);

        final View stubView = inflateStub(R.layout.youtube_chat_item);

        thumbnailView = (ImageView)stubView.findViewById(R.id.image);
        // The placeholder colour fills the thumbnail until a load replaces it.
        thumbnailView.setImageDrawable(new ColorDrawable(AppModel.previewPlaceholderColor));
        titleView = (TextView)stubView.findViewById(R.id.title);
        linkView = (TextView)stubView.findViewById(R.id.link);
    }

    @Override
    public final boolean isHighlighted() {
        return true;
    }

    @Override
    public final void bind(final CatalogItem item, final int position, final UserDescriptor user) {
        // Items passed here must be PreviewDescriptor instances; any other type throws
        // ClassCastException.
        PreviewDescriptor descr = (PreviewDescriptor)item;
        super.bind(descr, position, user);

        final MessageDescriptor msg = descr.getMessage();
        final boolean outgoing = msg.isOutgoing();

        titleView.setTextColor(outgoing ? chatTextOutgoingColor : chatTextIncomingColor);
        // Outgoing SMS or MMS messages use timeOutgoingSmsColor, other outgoing messages use
        // timeOutgoingInviColor, and incoming messages use timeIncomingColor.
        linkView.setTextColor(outgoing ? msg.isSmsOrMms() ? timeOutgoingSmsColor : timeOutgoingInviColor : timeIncomingColor);

        if (!descr.isGenerated()) {
            PreviewGenerator.getInstance().generate(descr);
        }

        titleView.setText(descr.getString("videoTitle"));

        if (descr.getString("videoThumbnail") != null) {
            // A null tag forces the first load, and the address comparison ignores case.
            if (thumbnailView.getTag() == null || !descr.getString("videoThumbnail").equalsIgnoreCase((String)thumbnailView.getTag())) {

                // The image is scaled to the measured view, centre-cropped and given rounded
                // corners, and the placeholder colour shows while it loads.
                Picasso.with(getContext()).load(descr.getString("videoThumbnail"))
                        .fit()
                        .centerCrop()
                        .transform(new RoundedCornersTransformation(getResources().getDimensionPixelSize(R.dimen.message_view_corner_radius), true))
                        .placeholder(new ColorDrawable(AppModel.previewPlaceholderColor))
                        .into(thumbnailView, null);

                // Recording the address makes the next bind with the same thumbnail skip the load.
                thumbnailView.setTag(descr.getString("videoThumbnail"));
            }
        }
    }
}
