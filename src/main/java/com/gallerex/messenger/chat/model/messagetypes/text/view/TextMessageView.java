/*
 * Chat row for text messages: outgoing rows show only the message's spannable text, while incoming
 * rows append it after whatever super.bind left in messageText.
 */
package com.gallerex.messenger.chat.model.messagetypes.text.view;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.gallerex.messenger.chat.model.previews.AbstractMessagePreview;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;

/** Preview view of chat text items. */
public class TextMessageView extends AbstractMessagePreview {

	@Override
	public final boolean isHighlighted() {
		return false;
	}

	public TextMessageView(Context context) {
		super(context);
	}


	@Override
	public final void bind(final CatalogItem item, final int layoutPosition, final UserDescriptor user) {
		MessageDescriptor messageDescriptor = (MessageDescriptor) item;
		super.bind(messageDescriptor, layoutPosition, user);

		CharSequence text = messageDescriptor.getSpannableText(false);

		if (messageDescriptor.isOutgoing()) {
			messageText.setText(text);
		} else {
			// Relies on super.bind setting messageText on each call; otherwise text from an
			// earlier bind would stay in front and grow with every rebind.
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(messageText.getText());
			spannableStringBuilder.append(text);
			messageText.setText(spannableStringBuilder);
		}
	}
}
