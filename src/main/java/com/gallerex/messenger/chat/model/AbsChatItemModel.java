/*
 * Base type for rows in the chat list. It gives default answers of id 0 and not incoming. It also
 * holds two flags that `ChatAdapter.getView` reads and clears so that the arrival animation plays
 * at most once per row.
 */
package com.gallerex.messenger.chat.model;

import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;

public abstract class AbsChatItemModel implements CatalogItem {

	private boolean newMessage = false;
	private boolean consumed;

	@Override
	public long getId() {
		return 0;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}

	public abstract boolean isEnabled();

	public abstract String getLookupKey();
	public abstract MessageDescriptor getMessage();

	public boolean isIncoming() {
		return false;
	}

	public boolean isNewMessage() {
		return newMessage;
	}

	public void setNewMessage(boolean newMessage) {
		this.newMessage = newMessage;
	}
}
