package com.gallerex.messenger.friends.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import com.gallerex.messenger.model.IntentConsts;

/**
 * Watches the device's address book and asks SyncContactsService to sync it again
 * (resyncContactsAction) whenever it changes.
 */
public final class ContactsChangeObserver extends ContentObserver {

    private final Context context;

    public ContactsChangeObserver(Context context) {
        super(new Handler());
        this.context = context;
        context.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, this);
    }

    @Override
    public void onChange(boolean selfChange) {
        context.startService(new Intent(context, SyncContactsService.class).setAction(IntentConsts.resyncContactsAction));
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }
}
