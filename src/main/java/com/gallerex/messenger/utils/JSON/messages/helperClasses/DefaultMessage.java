/*
 * Base for user-visible messages: text, snippet and searchable content default to null, and
 * notifications fire with a prefix. It also changes BaseMessage's defaults to serializable,
 * backoff-affecting and three retries.
 */
package com.gallerex.messenger.utils.JSON.messages.helperClasses;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.utils.JSON.messages.BaseMessage;

public class DefaultMessage extends BaseMessage {

	public String getText() {
		return null;
	}

	public String getSnippetText() {
		return null;
	}

	/**
	 * Subclasses may replace this; AudioMessage returns an_prefix instead.
	 */
	public String getMessageTypeStringPrefix() {
		return InviApplication.getInstance().getString(R.string.a_prefix);
	}

	public String getSearchableContent() {
		return null;
	}

	@Override
	public boolean triggersNotification() {
		return true;
	}

	@Override
	public boolean requiresAcknowledgement() {
		return false;
	}

	@Override
	public boolean isSerializable() {
		return true;
	}

	@Override
	public boolean isItemAffectingExponentialBackoffTime() {
		return true;
	}


	public boolean shouldAddPrefixForNotification() {
		return true;
	}

	@Override
	public int getRetryTimes() {
		// BaseMessage returns 0.
		return 3;
	}
}
