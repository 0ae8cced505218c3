/*
 * Runs in the background over a set of map entries whose values are addresses and whose keys are
 * used as chat-photo cache keys. For each entry it writes the address's cover or chat photo uri to
 * the database and updates the address's INVI thread record. The count goes to onPostExecute,
 * which only raises a UI message-received event. Only the first set passed to execute is read.
 */
package com.gallerex.messenger.friends.contacts;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.utils.avatar.AvatarUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// For each entry, stores the photo uri of the address and switches its thread to the INVI channel
public final class ChannelUpdateTask extends AsyncTask<Set<Map.Entry<String, String>>, String, Integer> {

    @SuppressWarnings("unchecked")
    @Override
    protected final Integer doInBackground(Set<Map.Entry<String, String>>[] sets) {
        // One writable database handle is fetched once and reused for every thumbnail update in
        // the loop.
        SQLiteDatabase sqLiteDatabase = InviDatabaseHelper.getInstance().getWritableDatabase();
        Set<Map.Entry<String, String>> entrySet = sets[0];
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String address = entry.getValue();
            String contactPhotoUri = null;
            if (AvatarUtils.hasUserCoverPhoto(address)) {
                contactPhotoUri = AvatarUtils.getUserCoverPhotoUri(address);
                InviDatabaseHelper.getInstance().updateThumbnailUri(sqLiteDatabase, address, contactPhotoUri);
            }
            // When both photos exist, this update runs after the cover one, so the chat photo uri
            // is the last value written for the address. Only the cover uri is kept in
            // contactPhotoUri for the thread.
            if (AvatarUtils.hasUserChatPhoto(address)) {
                String cachedPhotoUri = AvatarUtils.getUserChatPhotoUri(address);
                InviDatabaseHelper.getInstance().updateThumbnailUri(sqLiteDatabase, address, cachedPhotoUri);
                //copy to cache
                InviDatabaseHelper.getInstance().getContactCache().chatPhotoCache.put(entry.getKey(), cachedPhotoUri);
            }

            //find the INVI thread that matches this address
            long threadId = InviDatabaseHelper.getInstance()
                    .getThreadId(address, MessageDescriptor.ChannelType.INVI);
            // -1 means no INVI thread exists for the address, so the entry gets only its photo
            // updates.
            if (threadId != -1) {
                // fetch it
                ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadById(threadId);
                if (thread != null) {
                    thread.setChannelType(MessageDescriptor.ChannelType.INVI);
                    thread.setAddress(address);
                    if(StringUtils.isNotBlank(contactPhotoUri)){
                        thread.setCoverPhotoUri(contactPhotoUri);
                    }
                    InviDatabaseHelper.getInstance().updateThread(thread);
                }
            }
        }
        // The result is the input size, not the number of threads actually updated.
        return entrySet.size();
    }

    @Override
    protected final void onPostExecute(Integer result) {
        UIEvents.sendMessageReceived();
    }
}
