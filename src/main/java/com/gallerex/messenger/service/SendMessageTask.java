package com.gallerex.messenger.service;

import android.os.AsyncTask;

import com.klinker.android.send_message.Message;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.utils.Logger;

/**
 * Sends a message as SMS or MMS. Its sent and delivered states come back to the status receivers;
 * a message that can't be built or handed to the radio is marked as failed.
 */
final class SendMessageTask extends AsyncTask<Void, Void, Boolean>
{
	private final TaskRunner		runner;
	private final MessageDescriptor	message;

	SendMessageTask(final TaskRunner runner, final MessageDescriptor message)
	{
		this.runner = runner;
		this.message = message;
	}

	@Override
	protected Boolean doInBackground(final Void... params)
	{
		boolean sent = false;
		try
		{
			final Message sms = InviService.buildOutgoingSms(runner.service, message);
			if (sms != null)
			{
				new SmsSender(runner.service).send(sms, message);
				sent = true;
			}
		}
		catch (Exception e)
		{
			Logger.error(InviService.logTag, e);
		}

		if (!sent)
		{
			// queued behind the task storing the message
			InviService.serialExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					message.setDeliveryStatus(MessageDeliveryStatus.SEND_FAILED);
					InviDatabaseHelper.getInstance().setDeliveryStatusByUuid(message.getMessageUuid(), MessageDeliveryStatus.SEND_FAILED);
					InviDatabaseHelper.getInstance().updateThreadSnippet(message);
					UIEvents.sendDeliveryStatus(message.getMessageUuid(), MessageDeliveryStatus.SEND_FAILED);
				}
			});
		}
		return sent;
	}
}
