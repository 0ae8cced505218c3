/*
 * Runs connectivity checks just before a message goes out and hands accepted messages to the
 * activity's sender. SMS and MMS messages fail when airplane mode is on, and all other messages
 * fail when no network is available. Each failure carries a string resource and a matching
 * delivery status. `finish` passes the message to the `messageSender` of the session's activity.
 */
package com.gallerex.messenger.chat.messages;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.chat.delivery.AbstractChatHandler;
import com.gallerex.messenger.chat.delivery.DeliveryResult;
import com.gallerex.messenger.chat.delivery.DeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

/**
 * this class performs last-minute checks before delivering. It can completely block chat delivery.
 */
public final class MessageSendValidator extends AbstractChatHandler {

	public MessageSendValidator(ChatActivity chatSession) {
		super(chatSession);
	}

	@Override
	public DeliveryResult deliver(MessageDescriptor message) {
		// Stays `SUCCESS` unless the single check for this message kind fails; only one check runs
		// per message.
		DeliveryResult result = DeliveryResult.SUCCESS;
		InviApplication app = InviApplication.getInstance();
		if (message.isSmsOrMms()) {
			if (app.isAirplaneModeOn()) {
				result = DeliveryResult.failure(R.string.validation_airplane_mode, DeliveryStatus.STATUS_FAILED_AIRPLANE_MODE);
			}
		}
		else {
			if (! app.isNetworkAvailable()) {
				result = DeliveryResult.failure(R.string.validation_no_internet, DeliveryStatus.STATUS_FAILED_NETWORK);
			}
		}
		return result;
	}

	@Override
	public void finish(MessageDescriptor message) {
		// With no session, nothing is sent. The cast assumes the session's activity is a
		// MainNavigationActivity.
		if (session != null) {
			MainNavigationActivity activity = (MainNavigationActivity) session.getActivity();
			activity.messageSender.sendMessage(message);
		}
	}
}
