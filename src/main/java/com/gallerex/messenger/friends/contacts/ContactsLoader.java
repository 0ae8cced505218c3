/*
 * Loads device contacts through ContactsHelper off the UI thread and caches the list. A restarted
 * loader redelivers the cached list at once and reloads only when content has changed or nothing
 * is cached yet.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.gallerex.messenger.utils.contacts.ContactsHelper;
import com.gallerex.messenger.utils.contacts.model.ContactEntry;

import java.util.List;

public final class ContactsLoader extends AsyncTaskLoader<List<ContactEntry>> {

     private List<ContactEntry> contacts;

     public ContactsLoader(final Context context) {
         super(context);
     }

     @Override
     protected final void onStartLoading() {
         if (contacts != null) {
             deliverResult(contacts);
         }
         if (takeContentChanged() || contacts == null) {
             forceLoad();
         }
     }

    @Override
     protected final void onReset() {
         super.onReset();
         // Dropping the cache makes the next onStartLoading load again.
         contacts = null;
     }

     @Override
     public final List<ContactEntry> loadInBackground() {
         contacts = ContactsHelper.loadDeviceContacts();
         return contacts;
     }
}
