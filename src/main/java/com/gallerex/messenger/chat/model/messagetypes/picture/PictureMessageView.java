package com.gallerex.messenger.chat.model.messagetypes.picture;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.previews.AbstractMessagePreview;
import com.gallerex.messenger.imaging.RoundedCornersTransformation;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.avatar.UriHelper;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;

import org.apache.commons.lang3.StringUtils;

/** View of any chat that shows an image. */
public class PictureMessageView extends AbstractMessagePreview {

	/**
	 * Returns true, as the video view does. Text, audio and group system rows return false.
	 */
	@Override
	public final boolean isHighlighted() {
		return true;
	}

	private final ImageView imageView;

	public PictureMessageView(Context context) {
		super(context);

		imageView = (ImageView) inflateStub(R.layout.picture_message_chat_item).findViewById(R.id.image);
	}

	@Override
	public final void bind(final CatalogItem item, final int layoutPosition, final UserDescriptor user) {
		MessageDescriptor messageDescriptor = (MessageDescriptor) item;
		super.bind(messageDescriptor, layoutPosition, user);

		PictureMessage pictureMessage = messageDescriptor.asPictureMessage();
		// The local URI unless it is blank, else the remote one.
		String imageUri = StringUtils.isNotBlank(pictureMessage.getImageUri())
				? pictureMessage.getImageUri() : pictureMessage.getImageRemoteUri();


		// Either URI goes through UriHelper.toFileUri before the request is built.
		// Corners use the shared message_view_corner_radius with the extra true flag.
		// AppModel.previewPlaceholderColor is read as a color int for the ColorDrawable.
		Picasso.with(getContext()).load(UriHelper.toFileUri(imageUri))
				.fit()
				.centerCrop()
				.transform(new RoundedCornersTransformation(getResources().getDimensionPixelSize(R.dimen.message_view_corner_radius), true))
				.placeholder(new ColorDrawable(AppModel.previewPlaceholderColor))
				.into(imageView, null);
	}
}
