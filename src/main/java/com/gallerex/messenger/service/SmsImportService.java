package com.gallerex.messenger.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.comm.NoCredentialsException;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.friends.contacts.SyncContactsService;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.Analytics;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.SmsMmsHelper;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This service imports SMS messages in the background
 */
public final class SmsImportService extends IntentService {

    // the list of messengers ready to accept updates from this service, according to some key
    private static HashMap<String, Messenger> messengers = new HashMap<String, Messenger>();

    // number of messages imported in the current run
    private volatile int importedCount;
    // number of messages processed in the current run
    private volatile int processedCount;

    private AlarmManager alarmManager;

    // true while an import is running
    private static volatile boolean importing = false;

    public SmsImportService() {
        super("SmsImportService");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart. No messenger bookkeeping is possible then.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        // Runs on the main thread before the intent is queued, so a caller can register or remove
        // a messenger with an intent that has no import or resync extra. Such an intent then ends
        // at the check in onHandleIntent.
        String key = intent.getStringExtra("key");
        Messenger messenger = intent.getParcelableExtra("messenger");

        if (key != null) {
            if (messenger != null) {
                putMessenger(key, messenger);
            } else {
                removeMessenger(key);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * adds a messenger for this key (which is unique in the list); may replace any former one
     */
    private static void putMessenger(String key, Messenger messenger) {
        messengers.put(key, messenger);
    }

    /**
     * removes the messenger bound to this key
     */
    private static void removeMessenger(String key) {
        messengers.remove(key);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // check that the intent asks for a real import or else does nothing
        if (!intent.getBooleanExtra("import", false) && !intent.getBooleanExtra("resync", false)) {
            return;
        }

        boolean smsImportAllowed = Settings.smsImportAllowed.get();

        if (!smsImportAllowed) {
            // import not allowed yet: try again 2 seconds later
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            }

            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 2000, // 2 seconds later
                    pendingIntent);

            return;
        }

        if (intent.getBooleanExtra("resync", false)) {
            // The delete runs before the transaction below, so it stays in effect even if the
            // import then fails.
            InviDatabaseHelper.getInstance().deleteSmsMessages();
        }

        try {
            Analytics.track("120_SmsImportStart");
            importing = true;
            importedCount = 0;
            processedCount = 0;

            notifyProgress(0, null, 0);

            notifyProgress(0, getString(R.string.importing_sms_process_message2), 0);
            List<Long> allThreadIds = SmsMmsHelper.loadThreadIds();
            final List<MessageDescriptor> messages = new ArrayList<MessageDescriptor>();
            final List<ThreadDescriptor> threads = new ArrayList<ThreadDescriptor>();
            final List<String> phones = new ArrayList<String>();
            int total = allThreadIds.size();
            notifyProgress(-1, getString(R.string.importing_sms_process_message4), total);
            // for each conversation
            SQLiteDatabase database = InviDatabaseHelper.getInstance().getWritableDatabase();
            // The steps through insertContacts commit only if setTransactionSuccessful is reached.
            database.beginTransaction();
            for (int i = 0; i < total; i ++) {
                ArrayList<MessageDescriptor> newMessages = SmsMmsHelper.loadMessages(allThreadIds.get(i));
                int currentCount = newMessages.size();
                if (currentCount == 0) {
                    continue;
                }
                processedCount += currentCount;

                // the first one imported makes the thread
                boolean firstImported = false;
                long threadId = 0;
                String senderName = null;
                MessageDescriptor firstMessage = null;
                // Always true here because empty conversations were skipped above.
                if (currentCount > 0) {
                    firstMessage = newMessages.get(0);

                    // final check and setup of this message
                    senderName = resolveSenderName(firstMessage);
                    boolean serializable = firstMessage.getAbstractMessage().isSerializable();
                    firstMessage.setSenderDisplayName(senderName);
                    if (serializable) {
                        // Only the first message is saved on its own, which yields the thread id
                        // copied to the others. If it is not serializable or the save returns
                        // below 0, none of that conversation's messages are queued for the bulk
                        // insert.
                        firstImported = InviDatabaseHelper.getInstance().saveMessage(firstMessage, false) >= 0;
                        if (firstImported) {
                            threadId = firstMessage.getThreadId();
                            importedCount ++;
                        }
                    }
                }

                // now the others get the sender and the thread of the first one
                if (firstImported) {
                    for (int j = 1; j < currentCount; j ++) {
                        // After this loop firstMessage is the last message of the conversation,
                        // and the thread is updated from it. With 3 messages, that is index 2. If
                        // nothing was imported it is still the first message.
                        firstMessage = newMessages.get(j);
                        firstMessage.setSenderDisplayName(senderName);
                        firstMessage.setThreadId(threadId); // sets conversation id!
                    }
                    // the rest is inserted in bulk after the loop
                    newMessages.remove(0);
                    messages.addAll(newMessages); // will be inserted as a whole for all conversations
                }

                // now let's make a thread from this
                if (firstMessage != null) {
                    ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadById(firstMessage.getThreadId());
                    if (thread != null) {
                        thread.update(firstMessage);
                        // keep the raw address as the unnormalized phone
                        thread.setUnNormalizedPhone(firstMessage.getAddress());
                    }

                    // Added even when no thread was found: one address per conversation that had
                    // messages, and repeated addresses are kept.
                    phones.add(firstMessage.getAddress());

                    if (thread != null) {
                        threads.add(thread);
                    }
                }

                // report progress
                if ((i + 1) < total) {
                    notifyProgress(i + 1, null, total);
                }
            }

            // now we have a list of new messages to import
            notifyProgress(-1, getString(R.string.importing_sms_process_message5), total);
            // importedCount is the singly saved first messages plus the count returned by the bulk
            // insert.
            importedCount += InviDatabaseHelper.getInstance().insertMessages(messages);

            // update the threads in DB
            InviDatabaseHelper.getInstance().updateThreads(threads);

            notifyProgress(total, null, total);

            // one SMS contact per imported address
            ArrayList<UserDescriptor> list = new ArrayList<UserDescriptor>();
            for (String phone : phones) {
                UserDescriptor user = new UserDescriptor();
                user.phone = phone;
                user.displayName = phone;
                user.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
                // Contacts built within the same millisecond get the same lookupKey.
                user.lookupKey = String.valueOf(System.currentTimeMillis());
                user.mChannelType = MessageDescriptor.ChannelType.SMS;
                list.add(user);
            }

            // adding the sms contacts
            InviDatabaseHelper.getInstance().insertContacts(list, false, true);

            database.setTransactionSuccessful();
            if (database.inTransaction()) {
                database.endTransaction();
            }

            // Reached only when every step above succeeded. Otherwise the Throwable is only
            // logged.
            Settings.smsImportDone.set(true);
            Analytics.track("121_SmsImportDone");
        } catch (Throwable t) {
            Log.e("SmsImportService", ExceptionUtils.getStackTrace(t));
        } finally {
            // These steps always run, success or not. importing is cleared last.
            notifyProgress(-1, null, 0);

            // notify the UI
            UIEvents.sendChatAlert();

            // start the address book upload
            startService(new Intent(this, SyncContactsService.class)
                .setAction(IntentConsts.uploadAddressBookAction));

            importing = false;
        }
    }

    /**
     * returns the name/phone to display for this message
     */
    private static String resolveSenderName(MessageDescriptor message) {
        String senderName = null;

        InviDatabaseHelper db = InviDatabaseHelper.getInstance();

        String addressBookName = null;
        if (StringUtils.isNotBlank(message.getAddress())) {
            addressBookName = db.getDisplayNameByNormalizedPhone(ContactPhotoHelper.normalizePhoneNumber(message.getAddress()));
        }

        // avoid unknown sender for 28 if it is not in the address book
        if (StringUtils.isBlank(addressBookName) && message.getAddress() != null && message.getAddress().compareTo("28") == 0) {
            addressBookName = "Dana from Parlo";
        }

        if (StringUtils.isBlank(addressBookName)) {
            try {
                // not found in the address book: look up or create the user in the app db
                if (message.getAddress() != null && message.isSmsOrMms()) {
                    senderName = message.getAddress();

                    UserDescriptor user = db.getUserByNormalizedPhone(ContactPhotoHelper.normalizePhoneNumber(senderName));
                    if (user == null) {
                        // create a new user
                        user = new UserDescriptor();
                        user.username = null;
                        user.phone = message.getAddress();
                        user.displayName = null;
                        user.setChannelType(MessageDescriptor.ChannelType.SMS);
                        senderName = user.phone;
                        user.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
                        user.setChatPhotoUri(null);

                        db.saveUser(user);
                    } else {
                        // found in DB: update name if and only if present
                        String name = user.displayName;
                        if (!StringUtils.isBlank(name)) {
                            senderName = name;
                        }
                        if (StringUtils.isBlank(senderName)) {
                            senderName = "UNKNOWN";
                        }
                    }
                }
            } catch (Exception e) {
                // Without credentials, fall back to the raw address.
                senderName = message.getAddress();
            }
        } else {
            // default case: addressBookName is set
            senderName = addressBookName;
        }

        if (StringUtils.isBlank(senderName)) {
            senderName = "UNKNOWN";
        }

        return senderName;
    }

    /**
     * Protocol: arg1 is the step (cast to int), or -1 when obj carries a phase text. arg2 is the
     * total. A final (-1, null, 0) marks the end of a run.
     */
    private static void notifyProgress(float step, String phaseText, int total) {
        for (Messenger messenger : messengers.values()) {
            Message msg = Message.obtain();
            msg.arg1 = (int) step;
            msg.arg2 = total;
            msg.obj = phaseText;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                // A messenger whose send fails is logged but stays registered.
                Logger.error("SmsImportService", e.getMessage());
            }
        }
    }

    public static void startImport() {
        Context context = InviApplication.getInstance();
        context.startService(new Intent(context, SmsImportService.class)
                .putExtra("import", true));
    }

    public static void setMessenger(String key, Messenger messenger) {
        if (key != null) {
            if (messenger != null) {
                putMessenger(key, messenger);
            } else {
                removeMessenger(key);
            }
        }
    }

    public static void unsetMessenger(String key) {
        setMessenger(key, null);
    }

    public static void startResync() {
        Context context = InviApplication.getInstance();
        context.startService(new Intent(context, SmsImportService.class)
            .putExtra("resync", true));
    }

}
