package com.gallerex.messenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

/**
 * The service's receiver of the app's local chat events, registered last (priority -999): a new
 * message received from someone else asks for its notification.
 */
public final class UiEventReceiver extends BroadcastReceiver
{
	private final InviService	service;

	UiEventReceiver(final InviService service)
	{
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (!IntentConsts.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) return;

		final MessageDescriptor message = intent.getParcelableExtra(IntentConsts.EXTRA_MESSAGE);
		if (message == null || !message.isIncoming()) return;
		switch (message.getType())
		{
			case NewMessage:
			case NewGroupMessage:
				UIEvents.localBroadcastManager.sendBroadcast(new Intent(IntentConsts.createIncomingNotificationAction)
						.setPackage(service.getPackageName())
						.putExtra(IntentConsts.message, message));
				break;
			default:
				break;
		}
	}
}
