package com.gallerex.messenger.service;

import android.os.AsyncTask;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.utils.Logger;

/**
 * Saves an outgoing message and its thread, then tells the lists to refresh.
 */
final class StoreMessageTask extends AsyncTask<Void, Void, Long>
{
	private final TaskRunner		runner;
	private final MessageDescriptor	message;

	StoreMessageTask(final TaskRunner runner, final MessageDescriptor message)
	{
		this.runner = runner;
		this.message = message;
	}

	@Override
	protected Long doInBackground(final Void... params)
	{
		// presence and receipts are not kept
		if (!message.getAbstractMessage().isSerializable()) return -1L;

		// a message sent again is already stored: its row takes the new state
		final long id = message.getId() > 0
				? (InviDatabaseHelper.getInstance().updateMessage(message) ? message.getId() : -1L)
				: InviDatabaseHelper.getInstance().saveMessage(message, false);
		if (id < 0) Logger.warn(InviService.logTag, "#" + message.getMessageUuid() + ": not stored");
		return id;
	}

	@Override
	protected void onPostExecute(final Long id)
	{
		if (id != null && id >= 0) UIEvents.sendMessageReceived();
	}
}
