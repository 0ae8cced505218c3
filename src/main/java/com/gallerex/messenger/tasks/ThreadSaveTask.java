/*
 * Clears the unread state of the given thread off the UI thread, and afterwards posts a UI refresh
 * event only when the returned value is above zero.
 */
package com.gallerex.messenger.tasks;

import android.os.AsyncTask;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;

public final class ThreadSaveTask extends AsyncTask<ThreadDescriptor, Void, Integer> {
    @Override
    protected final Integer doInBackground(ThreadDescriptor... params) {
        return InviDatabaseHelper.getInstance().clearUnread(params[0]);
    }

    @Override
    protected final void onPostExecute(Integer result) {
        if (result > 0) {
            UIEvents.sendMessageReceived();
        }
    }
}
