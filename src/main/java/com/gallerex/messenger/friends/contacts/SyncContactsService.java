/*
 * Keeps the app's contact data in step with the device address book and the server. Intents are
 * handled one at a time on the IntentService worker thread and dispatched by action. A full sync
 * writes every device contact. A resync acts only when a hash of the contacts differs from the one
 * stored under the null key of the contact cache. An address-book upload sends phone numbers not
 * yet linked to a user. uploadNewNumbers records uploaded numbers in a persistent set and links
 * returned user ids to contacts and channels.
 */
package com.gallerex.messenger.friends.contacts;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.comm.NoCredentialsException;
import com.gallerex.messenger.comm.PostRequest;
import com.gallerex.messenger.db.DatabaseCache;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.service.SmsImportService;
import com.gallerex.messenger.utils.Analytics;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.gallerex.messenger.utils.collections.persistent.PersistentIdSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncContactsService extends IntentService {

    private final static String TAG = SyncContactsService.class.getSimpleName();

    /**
     * Returns START_STICKY instead of the IntentService default, so the system recreates the
     * service after it is killed. The resulting null intent is ignored by the early return in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.log(TAG, "Received start id " + startId + ": " + intent);
        return START_STICKY;
    }

    /**
     * Concatenates each contact's realHashCode in list order, so a rename, an addition or a
     * reordering all change the string. Codes 12 and -7 yield "12-7".
     */
    private static String hashContacts(List<UserDescriptor> contacts) {
        StringBuilder out = new StringBuilder();
        for (UserDescriptor contact : contacts) {
            out.append(contact.realHashCode());
        }
        return out.toString();
    }

    public SyncContactsService() {
        super(TAG);
    }

    /**
     * Fetched lazily on the first login retry and reused for later retries.
     */
    private AlarmManager alarmManager;

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (IntentConsts.syncContactsAction.equals(action)) {
            List<UserDescriptor> contacts = readDeviceContacts();
            String hashStr = SyncContactsService.hashContacts(contacts);
            DatabaseCache databaseCache = InviDatabaseHelper.getInstance().getContactCache();
            InviDatabaseHelper.getInstance().insertContacts(contacts, true, false);
            UIEvents.sendMessageReceived();
            // Storing the hash after the insert lets a later resync with unchanged contacts do
            // nothing.
            databaseCache.contactsCache.put(null, hashStr);
            Analytics.logEventWithValue("123_SyncedDeviceContacts", "contacts_number", contacts.size());

            // SMS import starts only while contactsSynced is false, and the flag set next keeps it
            // from starting on later syncs.
            if (!Settings.contactsSynced.get()) {
                SmsImportService.startImport();
            }

            Settings.contactsSynced.set(true);

        } else if (IntentConsts.resyncContactsAction.equals(action)) {

            List<UserDescriptor> resyncContacts = readDeviceContacts();
            String resyncHashStr = SyncContactsService.hashContacts(resyncContacts);
            DatabaseCache resyncDatabaseCache = InviDatabaseHelper.getInstance().getContactCache();

            // Acts when no hash is stored yet or the stored hash differs. The new hash is saved
            // before the updates run.
            if (!resyncDatabaseCache.contactsCache.containsKey(null) || !resyncDatabaseCache.contactsCache.get(null).equals(resyncHashStr)) {
                resyncDatabaseCache.contactsCache.put(null, resyncHashStr);
                InviDatabaseHelper.getInstance().updateContactNames(resyncContacts);
                SyncContactsService.uploadNewNumbers();
                // Retitles existing SMS threads whose normalized phone matches a contact. Contacts
                // without such a thread get -1 and are skipped.
                for (UserDescriptor resyncContact : resyncContacts) {
                    long threadId = InviDatabaseHelper.getInstance().getThreadId(ContactPhotoHelper.normalizePhoneNumber(resyncContact.phone), MessageDescriptor.ChannelType.SMS);
                    if (threadId == -1L) {
                        continue;
                    }
                    ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadById(threadId);
                    if (thread != null) {
                        thread.setChatTitle(resyncContact.getDisplayName());
                        InviDatabaseHelper.getInstance().updateThread(thread);
                    }
                }
                UIEvents.sendMessageReceived();
                Analytics.logEventWithValue("123_SyncedDeviceContacts", "contacts_number", resyncContacts.size());
            }
        } else if (IntentConsts.insertManualContactsAction.equals(action)) {
            // insertSupportContact reports whether it changed anything, and the chat alert is sent
            // only then.
            boolean changed = InviDatabaseHelper.getInstance().insertSupportContact();
            if (changed) {
                UIEvents.sendChatAlert();
            }

        } else if (IntentConsts.uploadAddressBookAction.equals(action)) {
            // Both the token and the username are needed. Otherwise the same intent is sent back
            // to this service by an alarm 3000 ms later, and this repeats on every run until both
            // are set.
            if (AppModel.token == null || AppModel.username == null) {
                // not logged in yet: retry in a few seconds
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
                if (alarmManager == null) {
                    alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                }

                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
            } else {
                SyncContactsService.uploadNewNumbers();
                boolean changed = InviDatabaseHelper.getInstance().insertSupportContact();
                if (changed) {
                    UIEvents.sendMessageReceived();
                }
                if (!Settings.addressBookUploaded.get()) {
                    Settings.addressBookUploaded.set(true);
                }
            }
        }
    }

    /**
     * The class-level lock keeps two calls from overlapping, so both cannot read the same pending
     * numbers and upload them twice.
     */
    private static synchronized void uploadNewNumbers() {
        PersistentIdSet sentPhoneNumbers = new PersistentIdSet(InviApplication.getInstance(), "sent_phone_numbers");
        // Returns before any request when no phone lacks a user id. removeAll then drops numbers
        // that an earlier successful upload recorded.
        List<String> phonesToUpload = InviDatabaseHelper.getInstance().getPhonesWithoutUuid();

        if (phonesToUpload.size() == 0) {
            return;
        }
        phonesToUpload.removeAll(sentPhoneNumbers);

        try {
            JSONArray jsonArray = new JSONArray();
            for (String number : phonesToUpload) {
                JSONObject contact = new JSONObject();
                try {
                    // Numbers are sent normalized, but they are recorded and keyed below in the
                    // form the database returned.
                    contact.put("phoneNumber", ContactPhotoHelper.normalizePhoneNumber(number));
                    jsonArray.put(contact);
                } catch (JSONException e) {
                    e.getMessage();
                }
            }

            PostRequest postRequest = (PostRequest) InviApplication.getInstance().requestFactory
                    .post("https://contacts-api.example/v3/contacts/bulk", jsonArray.toString()).useDefaultCredentials();
            // Counts as success only when execute succeeds and the status is in 200 to 399.
            // Otherwise nothing is recorded, and the same numbers go out on the next call.
            if (postRequest.execute() && (postRequest.statusCode >= 200 && postRequest.statusCode < 400)) {
                for (String number : phonesToUpload) {
                    sentPhoneNumbers.addId(number);
                }
                // Saving persists the set, so these numbers are skipped on later runs.
                sentPhoneNumbers.save();

                if (!Settings.phoneNumbersUploaded.get()) {
                    Settings.phoneNumbersUploaded.set(true);
                }

                Map<String, String> phoneToUserId = new HashMap<>();

                try {
                    JSONObject responseObject = new JSONObject(postRequest.getResponseText());
                    JSONObject userIds = responseObject.optJSONObject("userIds");
                    if (userIds != null) {
                        // keys are indexes into the uploaded list
                        Iterator<String> keys = userIds.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String userId = userIds.getString(key);
                            // For example, {"userIds":{"1":"u7"}} maps the second uploaded number
                            // to u7.
                            phoneToUserId.put(phonesToUpload.get(Integer.parseInt(key)), userId);
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }

                // When the response held no ids, nothing is linked and no UI event is sent.
                if (phoneToUserId.size() > 0) {
                    // update db entries for contacts:
                    InviDatabaseHelper.getInstance().linkContactsToUsers(phoneToUserId.entrySet());
                    new ChannelUpdateTask().execute(phoneToUserId.entrySet());
                    UIEvents.sendMessageReceived();
                }
            }
        } catch (NoCredentialsException ex) {
            ex.getMessage();
        }
    }

    /**
     * Reads one UserDescriptor per phone row of the contacts provider, so a contact with two
     * numbers yields two entries that share contactId. The full photo URI becomes the cover photo
     * and the thumbnail becomes the chat photo. The cursor is closed in finally, even if reading
     * fails.
     */
    private List<UserDescriptor> readDeviceContacts() {
        List<UserDescriptor> contacts = new ArrayList<UserDescriptor>();
        Uri phonesUri = CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {CommonDataKinds.Phone.LOOKUP_KEY, CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.PHOTO_URI, CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
        Cursor contactsCursor = null;
        try {
            contactsCursor = getContentResolver().query(phonesUri, projection, null, null, null);

            if (contactsCursor.moveToFirst()) {
                // Column indexes are resolved once before the loop, not on every row.
                int lookupIndex = contactsCursor.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY);
                int displayNameIndex = contactsCursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = contactsCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                int photoIndex = contactsCursor.getColumnIndex(CommonDataKinds.Phone.PHOTO_URI);
                int idIndex = contactsCursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
                int thumbIndex = contactsCursor.getColumnIndex(CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

                do {
                    String lookupKey = contactsCursor.getString(lookupIndex);
                    String displayName = contactsCursor.getString(displayNameIndex);
                    String phone = contactsCursor.getString(numberIndex);
                    String photoUri = contactsCursor.getString(photoIndex);
                    long id = contactsCursor.getLong(idIndex);
                    String thumbUri = contactsCursor.getString(thumbIndex);
                    UserDescriptor contactDescriptor = new UserDescriptor();
                    contactDescriptor.contactId = id;
                    contactDescriptor.displayName = displayName;
                    contactDescriptor.lookupKey = lookupKey;
                    contactDescriptor.phone = phone;
                    contactDescriptor.setCoverPhotoUri(photoUri);
                    contactDescriptor.setChatPhotoUri(thumbUri);
                    contacts.add(contactDescriptor);
                } while (contactsCursor.moveToNext());
            }
        } finally {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
        return contacts;
    }
}
