package com.gallerex.messenger.service;

import android.os.AsyncTask;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

/**
 * Writes a changed message (e.g. its channel) back to the database and tells the UI.
 */
final class UpdateMessageTask extends AsyncTask<Void, Void, Boolean>
{
	private final TaskRunner		runner;
	private final MessageDescriptor	message;

	UpdateMessageTask(final TaskRunner runner, final MessageDescriptor message)
	{
		this.runner = runner;
		this.message = message;
	}

	@Override
	protected Boolean doInBackground(final Void... params)
	{
		return InviDatabaseHelper.getInstance().updateMessage(message);
	}

	@Override
	protected void onPostExecute(final Boolean updated)
	{
		if (updated != null && updated) UIEvents.sendMessageUpdate(message);
	}
}
