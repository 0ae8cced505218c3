/*
 * Chat row for a video message that shows its thumbnail with rounded corners, loaded through
 * Picasso, and reports itself highlighted.
 */
package com.gallerex.messenger.chat.model.messagetypes.video;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.previews.AbstractMessagePreview;
import com.gallerex.messenger.imaging.RoundedCornersTransformation;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.avatar.UriHelper;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;

/** View of chat video item. */
public class VideoMessageView extends AbstractMessagePreview {
	@Override
	public final boolean isHighlighted() {
		return true;
	}

	private final ImageView thumbnailView;

	public VideoMessageView(final Context context) {
		super(context);

		// The layout is inflated into the base class's stub, and only the thumbnail view is kept.
		thumbnailView = (ImageView) inflateStub(R.layout.video_chat_item).findViewById(R.id.video_image);
	}

	@Override
	public final void bind(final CatalogItem item, final int layoutPosition, final UserDescriptor user) {
		MessageDescriptor messageDescriptor = (MessageDescriptor) item;
		super.bind(messageDescriptor, layoutPosition, user);

		final VideoMessage videoMessage = (VideoMessage) messageDescriptor.getAbstractMessage();
		final String videoUri = videoMessage.getThumbnailUri();


		// With no thumbnail URI no load starts and the view keeps its current drawable.
		if (videoUri != null) {
			// The current drawable serves as placeholder, so the old image stays visible while the
			// new file loads, then is replaced by the thumbnail scaled and center-cropped with the
			// shared corner radius.
			Picasso.with(getContext())
					.load(UriHelper.toFileUri(videoUri))
					.fit()
					.centerCrop()
					.transform(new RoundedCornersTransformation(getResources().getDimensionPixelSize(R.dimen.message_view_corner_radius)))
					.placeholder(thumbnailView.getDrawable())
					.into(thumbnailView, null);
		}
	}
}
