/*
 * Loads the thread a chat screen shows, on the loader's background thread, from either a user or a
 * thread descriptor passed in the extras. A user yields a new descriptor keyed by username or
 * normalized phone, which is looked up in the database and stays unsaved if no match exists; a
 * given thread is saved when it has no stored id. Non-group results then get a fallback title and
 * a default cover photo. The result is cached in the thread field, delivered again on restart and
 * cleared on reset.
 */
package com.gallerex.messenger.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;

import org.parceler.Parcels;

import org.apache.commons.lang3.StringUtils;

public final class ThreadLoader extends AsyncTaskLoader {

    private final UserDescriptor user;
    private final ThreadDescriptor existingThread;

    private ThreadDescriptor thread;

    public ThreadLoader(Context context, Bundle extras) {
        super(context);

        // The user extra is read directly as a Parcelable, while the thread extra is unwrapped
        // with Parceler, so callers must wrap the thread with Parcels.wrap.
        this.user = extras.getParcelable("user");
        this.existingThread = Parcels.unwrap(extras.getParcelable("thread"));
    }

    @Override
    public Object loadInBackground() {

        //get a thread suitable for display from database
        //or build a temporary one

        InviDatabaseHelper db = InviDatabaseHelper.getInstance();

        if (user != null) {

            // INVI users are keyed by username and others by the normalized phone number, while
            // the raw number is kept separately on the next line.
            ThreadDescriptor threadDescriptor = new ThreadDescriptor(
                    user.getChannelType() == ChannelType.INVI ?
                            user.username : ContactPhotoHelper.normalizePhoneNumber(user.phone));

            threadDescriptor.setUnNormalizedPhone(user.phone);
            threadDescriptor.setChannelType(user.getChannelType());
            threadDescriptor.setCoverPhotoUri(user.getCoverPhotoUri());
            threadDescriptor.setChatTitle(user.getDisplayName());

            db.ensureThreadId(threadDescriptor);

            long threadId = threadDescriptor.getId();
            // An id of -1 after ensureThreadId means no stored thread matched, so the unsaved
            // descriptor is used, with the current time as its modified date.
            if (threadId == -1) {
                threadDescriptor.setLastModifiedDate(System.currentTimeMillis());
                thread = threadDescriptor;
            } else {
                thread = db.getThreadById(threadId);
                if (thread == null) {
                    Logger.error("ThreadLoader", "dbHelper.loadThreadById(tid) Failed with id=" + threadId);
                }
            }

            if (thread != null && StringUtils.isBlank(thread.getUnNormalizedPhone())) {
                thread.setUnNormalizedPhone(user.phone);
            }

        } else if (existingThread != null) {

            // Here -1 means the given thread is not stored yet, so it is saved; if saving also
            // returns -1, the thread field is left as it was.
            if (db.ensureThreadId(existingThread) == -1) {
                if (db.saveOrUpdateThread(existingThread) != -1)
                    thread = existingThread;
                else
                    Logger.error("ThreadLoader", "dbHelper.saveOrUpdateThread(existingThread) != -1");
            } else {
                thread = db.getThreadById(existingThread.getId());
                if (thread == null) {
                    Logger.error("ThreadLoader", "dbHelper.loadThreadById(existingThread.getId()) Failed with id="
                            + existingThread.getId());
                }
            }

        } else {
            Logger.error("ThreadLoader", "loadInBackground without user & existingThread");
        }

        // Group threads skip both fallbacks. A blank title becomes the INVI display name for the
        // address, or else the address itself; for example, a non-INVI thread with address 5551234
        // and no title gets the title 5551234.
        if (thread != null && !thread.isGroup()) {
            //make sure title is set
            if (StringUtils.isBlank(thread.getChatTitle())) {
                String title = "";
                if (thread.getChannelType() == ChannelType.INVI && !thread.isGroup()) {
                    title = InviDatabaseHelper.getDisplayNameByUuid(thread.getAddress());
                }

                if (StringUtils.isBlank(title))
                    title = thread.getAddress();

                thread.setChatTitle(title);
            }

            if (StringUtils.isBlank(thread.getCoverPhotoUri())) {
                thread.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
            }
        }

        return thread;
    }

    @Override
    protected void onStartLoading() {

        // A cached thread is delivered at once, and a new load runs only when content has changed
        // or nothing is cached yet.
        if (thread != null) {
            deliverResult(thread);
        }

        if (takeContentChanged() || thread == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        thread = null;
    }
}
