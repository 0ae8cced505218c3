/*
 * Keeps a sticky background service running that routes all of the app's message traffic. Commands
 * arrive as start intents keyed by the "invi.command" extra. onStartCommand sends them to
 * push-notification handling, outgoing sends, media downloads or photo uploads. Server
 * notifications are parsed from JSON into database updates, presence events, group system messages
 * or incoming messages, which end in storeIncoming and the shared ChatDispatcher. Outgoing
 * messages are stored on a serial executor, then sent by the dispatcher or, for SMS and MMS, by
 * SendMessageTask using buildOutgoingSms and the static MMS settings. onCreate builds the
 * dispatcher and receivers that later commands and onDestroy rely on.
 */
package com.gallerex.messenger.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.inbound.ChatDispatcher;
import com.gallerex.messenger.chat.model.previews.PreviewMaker;
import com.gallerex.messenger.comm.GetRequest;
import com.gallerex.messenger.comm.NoCredentialsException;
import com.gallerex.messenger.comm.PostRequest;
import com.gallerex.messenger.comm.PutFileRequest;
import com.gallerex.messenger.control.network.NetworkState;
import com.gallerex.messenger.control.network.NetworkStateListener;
import com.gallerex.messenger.control.network.NetworkStateManager;
import com.gallerex.messenger.db.DBIntentService;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.friends.contacts.ContactsChangeObserver;
import com.gallerex.messenger.friends.contacts.SyncContactsService;
import com.gallerex.messenger.gcm.UpdateServerRegistrationIdIntentService;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.tasks.NewUserNotificationTask;
import com.gallerex.messenger.utils.AccountListener;
import com.gallerex.messenger.utils.AccountRegistry;
import com.gallerex.messenger.utils.Analytics;
import com.gallerex.messenger.utils.BitmapUtils;
import com.gallerex.messenger.utils.DeviceUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.JSON.messages.AudioMessage;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.Status;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.gallerex.messenger.utils.EventBus;
import com.gallerex.messenger.utils.media.ContentType;
import com.gallerex.messenger.utils.mms.MmsSettings;
import com.klinker.android.send_message.Message;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network-state and account listener interfaces so their callbacks reach the
 * running instance. It registers itself for both in onCreate and removes itself in onDestroy, so
 * callbacks only arrive while the service is alive.
 */
public class InviService
        extends Service
        implements NetworkStateListener, AccountListener
{
    /**
     * Shared tag for Logger, Log and Crashlytics output, used by both the static helpers and the
     * instance methods.
     */
    static final String                logTag                  = InviService.class.getSimpleName();
    /**
     * Built with this during field initialization, so it holds the service before onCreate runs.
     * UpdateMessageTask, StoreMessageTask and SendMessageTask all take it as their first argument.
     */
    public final TaskRunner            taskRunner              = new TaskRunner(this);
    /**
     * One static MMS configuration shared by every instance. applyMmsSettings overwrites its MMSC,
     * proxy and port in place, so a change applies to every send made afterwards.
     */
    static final com.klinker.android.send_message.Settings mmsConfig = new com.klinker.android.send_message.Settings();
    /**
     * Runs submitted tasks one at a time in submission order. The store and update tasks queued
     * here therefore never run at the same time as each other.
     */
    public static final Executor       serialExecutor          = AsyncTask.SERIAL_EXECUTOR;
    public static final Executor       threadPoolExecutor      = AsyncTask.THREAD_POOL_EXECUTOR;
    /**
     * Same pool as threadPoolExecutor but kept private. SMS and MMS sends run here in parallel and
     * are not queued behind the serial executor.
     */
    private final static Executor      privateExecutor         = AsyncTask.THREAD_POOL_EXECUTOR;
    
    /**
     * Returned from every onBind call, so all bound clients share this one binder.
     */
    private final ServiceBinder        binder                  = new ServiceBinder(this);
    /**
     * Filled from TelephonyManager.isSmsCapable in onCreate and never refreshed; it is false until
     * then.
     */
    boolean                            smsCapable;

    /**
     * Assigned late in onCreate, only after PreviewMaker initializes; if that fails, the service
     * stops itself with this still null. It is also published on the application core so other
     * components reach the same dispatcher.
     */
    public ChatDispatcher              chatDispatcher;

    /**
     * Fetched lazily by onTaskRemoved the first time a restart has to be scheduled.
     */
    private AlarmManager                alarmManager;
    private UiEventReceiver             uiEventReceiver;
    private BroadcastReceiver           dismissReceiver;
    private BroadcastReceiver           incomingReceiver;
    private ContactsChangeObserver      contactsObserver;
    private BusListener                 busListener;

    /**
     * Runs once when the class loads, before any instance or static method can touch mmsConfig.
     */
    static
    {
        mmsConfig.a();
    }

    /**
     * Starts the address-book upload only when the new state is CONNECTED and Settings says the
     * book has not been uploaded yet. Every other transition is ignored. Repeated CONNECTED events
     * start the sync service again for as long as that flag stays false.
     */
    @Override
    public final void onNetworkStateChanged(NetworkState state)
    {
        // if network state seems to have changed to connected
        if (state.equals(NetworkState.CONNECTED) && !Settings.addressBookUploaded.get())
        {
            Intent syncIntent = new Intent(this, SyncContactsService.class);
            syncIntent.setAction(IntentConsts.uploadAddressBookAction);
            startService(syncIntent);
        }
    }
    
    /**
     * Sends one analytics event describing a delivery outcome. completion_time is the elapsed
     * milliseconds since creation: a message created at 10000 and logged at 12500 reports "2500".
     * The default-SMS-app flag is only read on KitKat or later and is "undefined" before that. A
     * null MIME type reports "text", and class is "group" or "ooo" from isGroup.
     */
    public static void logDeliveryStatus(final String metric, final MessageDeliveryStatus status, long creationTime, @Nullable final ContentType mime,
                                         final boolean isGroup, final ChannelType channel, @Nullable final String extra)
    {
        Analytics.track( metric
                   , "status"                 , status.name()
                   , "extra_info"            , extra == null ? "undefined" : extra
                   , "completion_time"       , String.valueOf(System.currentTimeMillis() - creationTime)
                   , "is_default_sms_client" , DeviceUtils.isKitKatOrLater() ? String.valueOf(DeviceUtils.isDefaultSmsApp(InviApplication.getInstance())) : "undefined"
                   , "type"                  , mime != null ? mime.toString() : "text"
                   , "class"                 , isGroup ? "group" : "ooo"
                   , "channel"               , channel.name()
        );
    }
    
    /**
     * Overload that reads status, creation time, MIME type, group flag and channel from the
     * descriptor itself before logging.
     */
    public static void logDelivery(final String metric, final MessageDescriptor message, @Nullable final String extra)
    {
        logDeliveryStatus(metric, message.getDeliveryStatus(), message.getCreationTime(), message.getMimeType(), message.isGroupMessage(), message.getChannelType(), extra);
    }

    /**
     * True only when all three hold. MMS is not disabled in Settings. The device is not exactly on
     * KitKat with another app as the default SMS app; later versions skip this check. The message
     * has one of the five image MIME types. The assignment inside the condition keeps the MIME
     * type for the comparisons, and a null type ends the check as false. Video, audio and link
     * messages always get false.
     */
    public static boolean canSendAsMms(final MessageDescriptor message)
    {
        ContentType mime;

        return !Settings.mmsDisabled.get()  // that we wish to use MMS
               && !(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !Telephony.Sms.getDefaultSmsPackage( InviApplication.getInstance() ).equals( InviApplication.getInstance().getPackageName() ))
               && null != (mime = message.getMimeType())
               && ( mime == ContentType.IMAGE_BMP
                 || mime == ContentType.IMAGE_GIF
                 || mime == ContentType.IMAGE_JPEG
                 || mime == ContentType.IMAGE_JPG
                 || mime == ContentType.IMAGE_PNG);
    }

    // Builds the SMS or MMS carrying the given message; media that can't go as MMS is uploaded and sent as a link
    static Message buildOutgoingSms(final InviService service, final MessageDescriptor message) throws IOException
    {
        // Format resource that wraps the outgoing text. It starts as the photo hook and the switch
        // below swaps it for the video, audio, YouTube or link hook.
        int hookResId = R.string.photo_message_hook;
        Message sms = null;
        final String address = ContactPhotoHelper.formatNumber(message.getAddress());
        Message mms = null;
        // MMS path. The picture is decoded from its file and constrained to 800 by 800 before
        // attaching, with empty body text. The message is marked as MMS, and that channel change
        // is written back through UpdateMessageTask on the serial executor.
        if (canSendAsMms(message))
        {
            mms = new Message("", address,
                    BitmapUtils.createConstrainedBitmap(BitmapFactory.decodeFile(message.asPictureMessage().getImageUri()), 800, 800));
            mms.setSave(true);
            message.setChannelType(ChannelType.MMS);
            new UpdateMessageTask(service.taskRunner, message).executeOnExecutor(serialExecutor);
        }

        // SMS path: the message is turned into plain text. Media are uploaded and replaced by a
        // preview link, link types keep their own text, and unknown MIME types give null text and
        // therefore no SMS.
        if (mms == null)
        {
            String text;
            final ContentType mime = message.getMimeType();
            if (mime != null)
            {
                switch (mime)
                {
                    // BMP and GIF files are uploaded as they are, keeping their original MIME
                    // type.
                    case IMAGE_BMP:
                    case IMAGE_GIF:
                        text = uploadPreview(new File(((PictureMessage) message.getAbstractMessage()).getImageUri()),
                                             mime, message.getAddress());
                        break;
                    // JPEG and PNG are first re-saved through BitmapUtils to a temporary file in
                    // the matching format. Both JPEG variants upload as IMAGE_JPEG.
                    case IMAGE_JPEG:
                    case IMAGE_JPG:
                        text = uploadPreview(BitmapUtils.saveTempImageFile(((PictureMessage) message.getAbstractMessage()).getImageUri(),
                                                                  Bitmap.CompressFormat.JPEG),
                                             ContentType.IMAGE_JPEG, message.getAddress());
                        break;
                    case IMAGE_PNG:
                        text = uploadPreview(BitmapUtils.saveTempImageFile(((PictureMessage) message.getAbstractMessage()).getImageUri(),
                                                                  Bitmap.CompressFormat.PNG),
                                             ContentType.IMAGE_PNG, message.getAddress());
                        break;
                    // Video and audio upload the file at their stored path directly, and each
                    // picks its own hook resource.
                    case VIDEO_MP4:
                    case VIDEO_3GPP:
                        text = uploadPreview(new File(((VideoMessage) message.getAbstractMessage()).getFilePath()),
                                             mime, message.getAddress());
                        hookResId = R.string.video_message_hook;
                        break;
                    case AUDIO_MPEG:
                    case AUDIO_MP3:
                    case AUDIO_AAC:
                    case AUDIO_3GPP:
                        text = uploadPreview(new File(((AudioMessage) message.getAbstractMessage()).getFilePath()),
                                             mime, message.getAddress());
                        hookResId = R.string.audio_message_hook;
                        break;
                    // YouTube text gets a prefix string prepended before it is wrapped in the
                    // YouTube hook.
                    case YOUTUBE:
                        text = service.getApplicationContext().getString(R.string.youtube_prefix) + message.getText();
                        hookResId = R.string.youtube_message_hook;
                        break;
                    case URL:
                        text = message.getText();
                        hookResId = R.string.web_url_message_hook;
                        break;
                    case BUZZFEED:
                        text = message.getText();
                        hookResId = R.string.buzzfeed_url_message_hook;
                        break;
                    case NINEGAG:
                        text = message.getText();
                        hookResId = R.string.ninegag_url_message_hook;
                        break;
                    case REDDIT:
                        text = message.getText();
                        hookResId = R.string.reddit_url_message_hook;
                        break;
                    // Any other MIME type leaves text null, so the method returns null instead of
                    // a message.
                    default:
                        text = null;
                        break;
                }
                // The hook is a format string with one slot for the text; for a video, the preview
                // link returned by uploadPreview is substituted into the video hook. A null upload
                // result skips formatting and leads to no SMS.
                if (text != null && hookResId != 0)
                {
                    text = String.format(service.getApplicationContext().getString(hookResId), text);
                }
            }
            else
            {
                // Plain text messages have no MIME type and are sent as their text, unchanged and
                // without a hook.
                text = message.getText();
            }
            Logger.info(logTag, "#" + message.getMessageUuid() + ": Translated SMS to " + text);
            if (text != null)
            {
                sms = new Message(text, address);
                sms.setSave(true);
            }
        }
        else
        {
            // On the MMS path the picture message built above is returned as is.
            sms = mms;
        }
        return sms;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // SMS capability is read once at creation; nothing updates it later.
        TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        this.smsCapable = telephonyManager.isSmsCapable();

        // Registered with the value -999 together with the network listener, before the
        // PreviewMaker check. They therefore stay registered even if the service stops itself
        // below, and onDestroy removes them.
        this.uiEventReceiver = new UiEventReceiver(this);
        UIEvents.registerReceiver(this.uiEventReceiver, -999);
        NetworkStateManager.getInstance().addListener(this);

        // When a notification is dismissed, every message still marked RECEIVED is switched to
        // DISSMISED in the database. This runs in a background AsyncTask so the database work
        // stays off the main thread.
        dismissReceiver = new BroadcastReceiver()
        {
            @Override
            public final void onReceive(final Context context, final Intent intent)
            {
                new AsyncTask()
                {
                    @Override
                    protected Object doInBackground(Object[] objects)
                    {
                        InviDatabaseHelper.getInstance().replaceDeliveryStatus(MessageDeliveryStatus.RECEIVED, MessageDeliveryStatus.DISSMISED);
                        
                        return null;
                    }
                }.execute((Void)null, null, null);
            }
        };
        // Registered on the global context, unlike the incoming receiver below, which uses the
        // local broadcast manager.
        this.registerReceiver(this.dismissReceiver, new IntentFilter(IntentConsts.notificationDismissedAction));
        
        // Local broadcasts asking for an incoming-message notification are forwarded to the
        // dispatcher. Outgoing messages or a missing extra are ignored.
        incomingReceiver = new BroadcastReceiver()
        {
            @Override
            public final void onReceive(final Context context, final Intent intent)
            {
                MessageDescriptor message = intent.getParcelableExtra(IntentConsts.message);
                if (message != null && message.isIncoming())
                {
                    chatDispatcher.postNotification(message);
                }
            }
        };
        UIEvents.localBroadcastManager.registerReceiver(this.incomingReceiver, new IntentFilter(IntentConsts.createIncomingNotificationAction));
        contactsObserver = new ContactsChangeObserver(this);

        // PreviewMaker must initialize before the dispatcher is built. On any exception the user
        // sees a low-memory toast and the service stops itself, leaving chatDispatcher, the bus
        // listener and the account listener unset.
        try
        {
            PreviewMaker.getInstance();
        }
        catch (Exception e)
        {
            Toast.makeText(InviService.this, InviService.this.getString(R.string.error_insufficient_memory), Toast.LENGTH_LONG).show();
            Logger.error(logTag, e);
            stopSelf();
            return;
        }

        // Created only after the checks above; onStartCommand, storeIncoming and the incoming
        // receiver all go through it.
        chatDispatcher = new ChatDispatcher(this);

        AccountRegistry.getInstance().addListener(this);

        // register the event bus listener
        busListener = new BusListener(this);
        EventBus.getInstance().register(busListener);

        // Publishes this service and its dispatcher on the application object so other components
        // share the same instances.
        InviApplication.getInstance().setService(this);
        InviApplication.getInstance().core.chatDispatcher = chatDispatcher;

        // hand the push token to the server
        UpdateServerRegistrationIdIntentService.register(this, null);
    }

    @Override
    public final void onAccountUpdated(String phoneNumber)
    {
        Logger.info(logTag, "Account #" + phoneNumber + " updated");
    }

    /**
     * Schedules a restart when the user swipes the app's task away. A PendingIntent with request
     * code 0 targets this service, and an alarm fires it roughly 1000 ms later.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        // Restart the service on swipe-out
        Intent reSchedule = new Intent(this, InviService.class);
        PendingIntent restartService = PendingIntent.getService(this, 0, reSchedule, 0);
        // Restart the service 1 seconds time
        if(alarmManager==null)alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and can wake the device; the trigger is the current time
        // plus 1000 ms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, restartService);
    }

    /**
     * Undoes each registration made in onCreate. The network listener is removed straight from the
     * manager's listeners collection rather than through a remove method.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        UIEvents.unregisterReceiver(this.uiEventReceiver);
        unregisterReceiver(this.dismissReceiver);
        UIEvents.localBroadcastManager.unregisterReceiver(this.incomingReceiver);
        contactsObserver.unregister();
        NetworkStateManager.getInstance().listeners.remove(this);
        AccountRegistry.getInstance().removeListener(this);
        EventBus.getInstance().unregister(busListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Settings.bootstrap.get();
        try{
            String command = null;
            // The intent is null when the system recreates the sticky service, and a start without
            // the extra only keeps the service running; both skip the switch.
            if (null != intent && null != (command = intent.getStringExtra("invi.command")))
            {
                switch (command)
                {
                    // The payload is a JSON string with a "type" naming a MessageType constant and
                    // a "content" object. A parse failure or missing content is logged, and the
                    // command ends.
                    case "notify":
                        try
                        {
                            JSONObject notification = new JSONObject(intent.getStringExtra("invi.message"));
                            JSONObject content = notification.getJSONObject("content");

                            try
                            {
                                // valueOf throws IllegalArgumentException for a name that is not a
                                // constant; the catch below treats that as an unknown type.
                                MessageDescriptor.MessageType notificationType = MessageDescriptor.MessageType.valueOf(notification.getString("type"));

                                switch (notificationType)
                                {
                                    // A contact has registered. The matching local user moves to
                                    // the INVI channel with the new user id and its contacts row
                                    // is upserted. The SMS thread for that phone is converted, and
                                    // a new-user notification task starts.
                                    case UserRegistration:
                                        final String userId = content.optString("userId");
                                        final String phoneNumber = content.optString("phoneNumber");
                                        final InviDatabaseHelper helper = InviDatabaseHelper.getInstance();
                                        final String normalizedPhone = ContactPhotoHelper.normalizePhoneNumber(phoneNumber);
                                        final UserDescriptor user = helper.getUserByNormalizedPhone(normalizedPhone);
                                        if (null != user)
                                        {
                                            user.setChannelType(MessageDescriptor.ChannelType.INVI);
                                            user.username = userId;
                                            final SQLiteDatabase database = helper.getWritableDatabase();
                                            try
                                            {
                                                final String normalized = ContactPhotoHelper.normalizePhoneNumber(user.phone);
                                                // The transaction commits only if every step reaches
                                                // setTransactionSuccessful. Any exception is logged,
                                                // and the finally block ends the transaction without
                                                // that mark, rolling it back.
                                                database.beginTransaction();
                                                final ContentValues row = new ContentValues();
                                                row.clear();
                                                InviDatabaseHelper.putIfNotEmpty(row, "invi_uuid", user.getUserName());
                                                InviDatabaseHelper.putIfNotEmpty(row, "phone_number", user.phone);
                                                InviDatabaseHelper.putIfNotEmpty(row, "phone_number_normalized", normalized);
                                                InviDatabaseHelper.putIfNotEmpty(row, "display_name", user.displayName);
                                                // lookup_key is overwritten with the current time in
                                                // milliseconds on every registration.
                                                row.put("lookup_key", System.currentTimeMillis());
                                                row.put("channel_type", user.getChannelType().toString());

                                                String where = String.format("%s = ?", "phone_number_normalized");
                                                String[] whereArgs = {ContactPhotoHelper.normalizePhoneNumber(user.phone) };
                                                // Insert-then-update acts as an upsert.
                                                // CONFLICT_IGNORE leaves an existing row untouched,
                                                // and the update then writes the same values to
                                                // every row with that normalized phone.
                                                database.insertWithOnConflict("contacts", null, row, SQLiteDatabase.CONFLICT_IGNORE);
                                                database.update("contacts", row, where, whereArgs);

                                                // Keeps the in-memory name cache in line with the
                                                // row just written, keyed by the normalized phone.
                                                helper.getContactCache().nameCache.put(normalized, user.displayName);
                                                database.setTransactionSuccessful();
                                            }
                                            catch (Exception e)
                                            {
                                                Logger.error(InviDatabaseHelper.LOG_TAG, e);
                                            }
                                            finally
                                            {
                                                if (database != null && database.inTransaction())
                                                    database.endTransaction();
                                            }
                                        }
                                        // A negative id means no SMS thread exists for that phone.
                                        // Otherwise the thread moves to INVI, is addressed by the
                                        // user id, and the UI is told to refresh.
                                        final long threadId = helper.getThreadId(normalizedPhone, MessageDescriptor.ChannelType.SMS);
                                        if (threadId >= 0)
                                        {
                                            final ThreadDescriptor thread = helper.getThreadById(threadId);
                                            if (null != thread)
                                            {
                                                thread.setChannelType(MessageDescriptor.ChannelType.INVI);
                                                thread.setAddress(userId);
                                                helper.updateThread(thread);
                                                UIEvents.sendMessageReceived();
                                            }
                                        }
                                        // Runs for every registration notification, whether or not
                                        // a local user or thread was found.
                                        new NewUserNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, phoneNumber);
                                        break;

                                    // One-to-one typing presence uses the sender as both the
                                    // address and the author.
                                    case Presence:
                                        String by = content.optString("by");
                                        sendPresence(parseTypingStatus(content), by, by, false);
                                        break;

                                    case PresenceEnd:
                                        by = content.optString("by");
                                        sendPresence(Status.NOT_IN_CHAT, by, by, false);
                                        break;

                                    // Group presence addresses the group as "group_" plus its id
                                    // and keeps the author separately; groupId 42 gives the
                                    // address "group_42".
                                    case GroupPresence:
                                        sendPresence(parseTypingStatus(content), "group_" + content.optString("groupId"), content.optString("by"), true);
                                        break;

                                    case GroupPresenceEnd:
                                        sendPresence(Status.NOT_IN_CHAT, "group_" + content.optString("groupId"), content.optString("by"), true);
                                        break;

                                    // A blank "by" skips the update. Otherwise the cover URI is
                                    // rebuilt from the user id and written to the stored user and,
                                    // if one exists, to that user's thread.
                                    case UserCoverPhotoEdition:
                                        by = content.optString("by");
                                        if(!StringUtils.isBlank(by))
                                        {
                                            final String uri = AvatarUtils.getUserCoverPhotoUri(by);
                                            InviDatabaseHelper.getInstance().updatePhotoUri(by, uri);
                                            final ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadByAddress(by);
                                            if(null != thread)
                                            {
                                                thread.setCoverPhotoUri(uri);
                                                InviDatabaseHelper.getInstance().updateThread(thread);
                                            }
                                            UIEvents.sendMessageReceived();
                                        }
                                        break;

                                    // A chat photo change updates the stored thumbnail and tells
                                    // the UI the new URI; no thread is changed.
                                    case UserChatPhotoEdition:
                                        by = content.optString("by");
                                        if(!StringUtils.isBlank(by))
                                        {
                                            final String uri = AvatarUtils.getUserChatPhotoUri(by);
                                            InviDatabaseHelper.getInstance().updateThumbnailUri(null, by, uri);
                                            UIEvents.sendChatPhotoChanged(by, uri);
                                        }
                                        break;

                                    // The group's thread is looked up by group id to set its
                                    // cover. The system message is posted even when the group id
                                    // is blank.
                                    case GroupCoverEdition:
                                        final String groupId = content.optString("groupId");
                                        if(!StringUtils.isBlank(groupId))
                                        {
                                            final ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadByGroupId(groupId);
                                            thread.setCoverPhotoUri(AvatarUtils.getGroupCoverPhotoUri(groupId));
                                            InviDatabaseHelper.getInstance().updateThread(thread);
                                            UIEvents.sendMessageReceived();
                                        }
                                        postGroupSystemMessage(MessageDescriptor.MessageType.GroupCoverEdition, content);
                                        break;

                                    // The whole content object is serialized as UTF-8 and
                                    // Base64-encoded so it travels as one string through the
                                    // invite driver.
                                    case GroupInvitation:
                                        chatDispatcher.groupInviteDriver.post(Base64.encodeToString(content.toString().getBytes("UTF-8"), Base64.DEFAULT));
                                        break;

                                    // optInt returns -1 when groupId is missing or not numeric,
                                    // and such notifications are dropped. A JSON null name stores
                                    // null titles. For example, {"groupId":7,"name":"Trip"} sets
                                    // both the chat and inbox titles of group 7 to "Trip".
                                    case GroupEdition:
                                        final int id = content.optInt("groupId", -1);
                                        if (id != -1)
                                        {
                                            String name = null;
                                            if (!content.isNull("name"))
                                                name = content.optString("name");
                                            ContentValues values = new ContentValues();
                                            values.put("chat_title", name);
                                            values.put("inbox_title", name);
                                            // The title update runs in DBIntentService rather than
                                            // here; the values travel as a ContentValues extra.
                                            startService(new Intent(this, DBIntentService.class)
                                                    .setAction(IntentConsts.DB.updateGroupThreadAction)
                                                    .putExtra(IntentConsts.extraGroupId, id)
                                                    .putExtra(IntentConsts.DB.extraValues, values));

                                            postGroupSystemMessage(MessageDescriptor.MessageType.GroupEdition, content);
                                        }
                                        break;

                                    // The close-group request only goes out for a valid id, but
                                    // the removal system message is posted regardless.
                                    case GroupRemoval:
                                        final int removedGroupId = content.optInt("groupId", -1);
                                        if (removedGroupId != -1)
                                        {
                                            startService(new Intent(this, DBIntentService.class)
                                                    .setAction(".ACTION_CLOSE_GROUP")
                                                    .putExtra(IntentConsts.extraGroupId, removedGroupId));
                                        }
                                        postGroupSystemMessage(MessageDescriptor.MessageType.GroupRemoval, content);
                                        break;

                                    // The join payload goes to the join driver with the same
                                    // Base64 encoding as invitations, and a system message is
                                    // always posted.
                                    case GroupMemberJoining:
                                        chatDispatcher.groupJoinDriver.post(Base64.encodeToString(content.toString().getBytes("UTF-8"), Base64.DEFAULT));
                                        postGroupSystemMessage(MessageDescriptor.MessageType.GroupMemberJoining, content);
                                        break;

                                    case GroupMemberLeaving:
                                        // handleMemberLeave's result decides whether a system
                                        // message is shown. Leaving and removal share that
                                        // handler.
                                        if (chatDispatcher.handleMemberLeave(content))
                                            postGroupSystemMessage(MessageDescriptor.MessageType.GroupMemberLeaving, content);
                                        break;

                                    case GroupMemberRemoval:
                                        if (chatDispatcher.handleMemberLeave(content))
                                            postGroupSystemMessage(MessageDescriptor.MessageType.GroupMemberRemoval, content);
                                        break;

                                    // One-to-one and group messages both go through
                                    // onIncomingMessage. A JSON null id becomes a null external
                                    // id, and the current clock is used as the creation time.
                                    case NewGroupMessage:
                                    case NewMessage:
                                        this.onIncomingMessage(  content.isNull("id") ? null : content.optLong("id")
                                                               , content.optString("type")
                                                               , content.optString("content")
                                                               , content.optString("by")
                                                               , content.optString("groupId")
                                                               , MessageDescriptor.ChannelType.INVI
                                                               , false
                                                               , System.currentTimeMillis());
                                        break;

                                    // Read receipts carry the message id as a string. It is parsed
                                    // to a long and stored as a read message from the sender.
                                    case ReadOneToOneMessage: {
                                        final long read = Long.valueOf(content.optString("id"));
                                        final String phone = content.optString("by");
                                        storeIncoming(MessageFactory.newMessageReadMessage(phone, read, phone));
                                        break;
                                    }

                                    // Delivery receipts follow the same shape as read receipts but
                                    // build an acknowledgement message.
                                    case DeliveredOneToOneMessage: {
                                        final long delivered = Long.valueOf(content.optString("id"));
                                        final String phone = content.optString("by");
                                        storeIncoming(MessageFactory.newAckReceivedMessage(phone, delivered, phone));
                                        break;
                                    }

                                    // Preview open and convert events only feed analytics. An
                                    // empty key is logged as a warning and nothing is tracked.
                                    case PreviewOpened:
                                        final String key = content.optString("key");
                                        if (StringUtils.isEmpty(key))
                                        {
                                            Crashlytics.log(Log.WARN, logTag, "Received invalid PreviewOpened notification: " + content);
                                            break;
                                        }
                                        Logger.info(logTag, "Preview " + key + " has been opened");
                                        Analytics.track("130_PreviewOpened", "key", key);
                                        break;

                                    case PreviewConverted:
                                        final String cKey = content.optString("key");
                                        if (StringUtils.isEmpty(cKey))
                                        {
                                            Crashlytics.log(Log.WARN, logTag, "Received invalid PreviewConverted notification: " + content);
                                            break;
                                        }
                                        final String resource = content.optString("resource");
                                        Logger.info(logTag, "Preview " + cKey + " has been converted by " + resource);
                                        Analytics.track("131_PreviewConverted", "key", cKey, "resource", resource);
                                        break;

                                    // MessageType values with no branch here are logged as errors
                                    // rather than thrown.
                                    default:
                                        Crashlytics.log(Log.ERROR, logTag, "Unhandled notification type " + notificationType);
                                        break;
                                }
                            }
                            catch (IllegalArgumentException e)
                            {
                                // Reached when the type name is not a MessageType constant. The
                                // exception goes to Crashlytics and the raw name is logged.
                                Crashlytics.logException(e);
                                Logger.warn(logTag, "Received unknown notification type: " + notification.getString("type"));
                            }
                            catch (Exception e)
                            {
                                Logger.error(logTag, e);
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.error(logTag, e);
                        }
                        break;

                    // Hands the parcelled message to sendMessage, which rejects null by logging.
                    case "send_message":
                        this.sendMessage(intent.getParcelableExtra("invi.message"));
                        break;

                    // Passes the parcelled message straight to the dispatcher's inbound path.
                    case "downloadMedia":
                        MessageDescriptor message = intent.getParcelableExtra(IntentConsts.message);
                        chatDispatcher.dispatchInbound(message);
                        
                        break;

                    // Upload parameters are packed into one pipe-separated string in a fixed
                    // order: remote URI, local path, base remote URI, confirm flag, delete flag.
                    // The flags are written as 1 or 0, so confirm true and delete false end in
                    // "|1|0". A null extra becomes the text "null".
                    case "uploadPhoto":
                        String remoteUri     = intent.getStringExtra("photoRemoteUri");
                        String localUri      = intent.getStringExtra("photoLocalUri");
                        String baseRemoteUri = intent.getStringExtra("photoBaseRemoteUri");
                        boolean confirm      = intent.getBooleanExtra(IntentConsts.extraConfirmUpload, false);
                        boolean delete       = intent.getBooleanExtra(IntentConsts.extraDeleteImageAfterUpload, false);
                        chatDispatcher.photoUploadDriver.post(  remoteUri     + "|"
                                        + localUri      + "|"
                                        + baseRemoteUri + "|"
                                        + (confirm ? 1 : 0) + "|"
                                        + (delete ? 1 : 0));
                        break;
                }
            }
        }
        catch (Exception e)
        {
            Logger.error(logTag, e);
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent, which the check above handles.
        return START_STICKY;
    }

    /**
     * Builds a group system message on the thread pool and stores it on the main thread in
     * onPostExecute. A null result stores nothing; that happens when groupId is missing or a user
     * object is malformed.
     */
    private void postGroupSystemMessage(final MessageDescriptor.MessageType type, JSONObject object)
    {
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] objects)
            {
                return buildGroupSystemMessage(objects);
            }

            @Override
            protected void onPostExecute(Object o)
            {
                MessageDescriptor message = (MessageDescriptor) o;
                if (message != null)
                {
                    // The type is set again from the outer argument, the same value that was
                    // passed to the builder.
                    message.setType(type);
                    storeIncoming(message);
                }
            }

            private MessageDescriptor buildGroupSystemMessage(Object... args)
            {
                // Arguments arrive in the order given to executeOnExecutor: the content object
                // first, the message type second.
                final JSONObject systemMessage = (JSONObject)args[0];

                final MessageDescriptor.MessageType type = (MessageDescriptor.MessageType) args[1];

                MessageDescriptor message = null;
                try
                {
                    // groupId is required: getString throws JSONException when it is absent, and
                    // the build ends with a null message. "member", "by" and "name" are optional.
                    final String groupId = systemMessage.getString("groupId");
                    final JSONObject modifiedUser = systemMessage.optJSONObject("member");
                    final JSONObject admin = systemMessage.optJSONObject("by");
                    final String text = systemMessage.optString("name");

                    final UserDescriptor member;
                    String displayName;
                    if (modifiedUser != null)
                    {
                        member = toUserDescriptor(modifiedUser);
                        // A display name stored locally for the user's uuid wins over the one
                        // assembled from the JSON names.
                        displayName = InviDatabaseHelper.getDisplayNameByUuid(member.getUserName());
                        if (StringUtils.isNotBlank(displayName))
                        {
                            member.displayName = displayName;
                        }
                    }
                    else
                    {
                        member = null;
                    }
                    final UserDescriptor adminUser;
                    if (admin != null)
                    {
                        adminUser = toUserDescriptor(admin);
                        displayName = InviDatabaseHelper.getDisplayNameByUuid(adminUser.getUserName());
                        if (StringUtils.isNotBlank(displayName))
                        {
                            adminUser.displayName = displayName;
                        }
                    }
                    else
                    {
                        adminUser = null;
                    }

                    message = MessageFactory.newGroupSystemMessage(type, groupId, adminUser, member, text);
                }
                catch (JSONException exception)
                {
                    exception.printStackTrace();
                }
                return message;
            }

            // userId and phoneNumber are required and throw when missing. The display name joins
            // first and last name with a space. A first name alone leaves a trailing space, and
            // with neither name it is an empty string.
            private UserDescriptor toUserDescriptor(JSONObject user) throws JSONException
            {
                final UserDescriptor userDescriptor = new UserDescriptor();
                userDescriptor.username = user.getString("userId");
                userDescriptor.phone = user.getString("phoneNumber");

                final String firstName = user.optString("firstName");
                final String lastName = user.optString("lastName");
                final StringBuilder displayName = new StringBuilder();
                if (!StringUtils.isEmpty(firstName))
                {
                    displayName.append(firstName);
                    displayName.append(" ");
                }
                if (!StringUtils.isEmpty(lastName))
                {
                    displayName.append(lastName);
                }

                userDescriptor.displayName = displayName.toString();

                userDescriptor.setChannelType(MessageDescriptor.ChannelType.INVI);

                // The cover photo falls back to the default provider's URI when the user has none;
                // the chat photo falls back to null instead.
                if (AvatarUtils.hasUserCoverPhoto(userDescriptor.username))
                {
                    userDescriptor.setCoverPhotoUri(AvatarUtils.getUserCoverPhotoUri(userDescriptor.username));
                }
                else
                {
                    userDescriptor.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
                }

                if (AvatarUtils.hasUserChatPhoto(userDescriptor.username))
                {
                    userDescriptor.setChatPhotoUri(AvatarUtils.getUserChatPhotoUri(userDescriptor.username));
                }
                else
                    userDescriptor.setChatPhotoUri(null);

                return userDescriptor;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object, type);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return this.binder;
    }
    
    /**
     * Synchronized on the service, so concurrent callers enqueue their tasks one call at a time.
     * Every outgoing message is reset to NOT_SENT and stored through the serial executor, then
     * routed. SMS and MMS go to SendMessageTask on the thread pool; everything else goes to the
     * dispatcher's sender. Any failure, including a null message, is only logged.
     */
    public final synchronized void sendMessage(MessageDescriptor message) {
        try {
            if (message == null)
                throw new IllegalArgumentException("null message");

            message.forceSetDeliveryStatus(MessageDeliveryStatus.NOT_SENT);
            message.setFlag(8);
            Logger.info(logTag, "#" + message.getMessageUuid() + ": Built | " + Thread.currentThread().getName());

            new StoreMessageTask(taskRunner, message)
                .executeOnExecutor(serialExecutor);
            
            if (message.isSmsOrMms()) {
                new SendMessageTask(taskRunner, message)
                    .executeOnExecutor(privateExecutor);
            } else {
                chatDispatcher.sender.process(message);
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    /**
     * Hands the message to the dispatcher's media uploader while holding the same lock as
     * sendMessage.
     */
    public final synchronized void uploadMedia(MessageDescriptor message)
    {
        chatDispatcher.mediaUploader.process(message);
    }
    
    /**
     * Starts the service with no command extra, so onStartCommand only returns START_STICKY.
     */
    public static void launch(final Context context)
    {
        context.startService(new Intent(context, InviService.class));
    }

    /**
     * Sends content as the entire notify payload, so the caller must supply the "type" and
     * "content" fields that onStartCommand reads.
     */
    public static void sendNotify(final Context ctx, final JSONObject content)
    {
        ctx.startService(
                new Intent(ctx, InviService.class)
                        .putExtra("invi.command", "notify")
                        .putExtra("invi.message", content.toString())
        );
    }

    /**
     * Wraps content in a "type" and "content" pair before sending. If building the JSON fails, the
     * partly filled object is still sent.
     */
    public static void sendNotification(final Context ctx, final MessageDescriptor.MessageType type, final JSONObject content)
    {
        final JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("type", type.toString());
            jsonObject.put("content", content);
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
        ctx.startService(
                new Intent(ctx, InviService.class)
                        .putExtra("invi.command", "notify")
                        .putExtra("invi.message", jsonObject.toString())
        );

    }

    /**
     * Only the absolute path of localFile goes into the intent. The "uploadPhoto" command reads
     * these extras back under the same keys.
     */
    public static void startPhotoUpload(final Context ctx, final String remoteUri, final String baseRemoteUri, final File localFile, boolean confirmUpload, boolean deleteImageAfterUpload)
    {
        ctx.startService(
                new Intent(ctx, InviService.class)
                        .putExtra("invi.command", "uploadPhoto")
                        .putExtra("photoRemoteUri", remoteUri)
                        .putExtra("photoBaseRemoteUri", baseRemoteUri)
                        .putExtra("photoLocalUri", localFile.getAbsolutePath())
                        .putExtra(IntentConsts.extraConfirmUpload, confirmUpload)
                        .putExtra(IntentConsts.extraDeleteImageAfterUpload, deleteImageAfterUpload)
        );
    }

    /**
     * The descriptor travels as a parcel in the intent and reaches the dispatcher's inbound path
     * through the "downloadMedia" command.
     */
    public static void startMediaDownload(final Context ctx, final MessageDescriptor message)
    {
        ctx.startService(
                new Intent(ctx, InviService.class)
                        .putExtra("invi.command", "downloadMedia")
                        .putExtra(IntentConsts.message, message)
        );
    }
    
    /**
     * Routes by channel: SMS and MMS go to the received processor, and all other messages go to
     * the inbound handler. Exceptions are logged and swallowed, so callers never see a failure.
     */
    public final void storeIncoming(MessageDescriptor message) {
        try
        {
            message.setFlag(8);
            if (message.isSmsOrMms())
            {
                chatDispatcher.receivedProcessor.process(message);
            }
            else
            {
                chatDispatcher.inboundHandler.process(message);
            }
        }
        catch (Exception e)
        {
            Logger.error(logTag, e);
        }
    }

    /**
     * A present, non-null "writing" maps true to TYPING and false to NOT_TYPING; a missing or null
     * "writing" means IN_CHAT. So {"writing":true} gives TYPING and {} gives IN_CHAT.
     */
    private static Status parseTypingStatus(JSONObject json)
    {
        return json.has("writing") && !json.isNull("writing")
               ? json.optBoolean("writing")
                 ? Status.TYPING
                 : Status.NOT_TYPING
               : Status.IN_CHAT;
    }

    /**
     * Presence is pushed straight to the UI as a new message and never stored.
     */
    private static void sendPresence(Status status, String address, String by, boolean isGroup) {
        UIEvents.sendMessageNew(MessageFactory.newPresenceMessage(status, by, address, isGroup));
    }
    
    /**
     * Builds a descriptor from a raw incoming payload and stores it. Messages are dropped when no
     * local username is known or when the sender equals the local user. A non-blank group id
     * addresses the message to "group_" plus that id; otherwise it goes to the sender.
     */
    public final void onIncomingMessage( Long id
                                       , String mimeType
                                       , String content
                                       , String addressOrPhone
                                       , String groupId
                                       , ChannelType channel
                                       , boolean isThirdParty
                                       , @Nullable Long time) {
        final String address = StringUtils.isNotBlank(groupId)
                             ? "group_" + groupId
                             : addressOrPhone;
        if (  AppModel.username == null
           || addressOrPhone.compareTo(AppModel.username) == 0) {
            return;
        } else {
            MessageDescriptor message;
            final ContentType mime = ContentType.fromName(mimeType);
            // Third-party messages carry no phone; otherwise the sender also serves as the phone.
            final String phone = isThirdParty ? null : addressOrPhone;

            // Image types become picture messages, and video and audio get their own factories.
            // Any other known type becomes text tagged with its MIME type; the default label sits
            // mid-switch but still only catches values no case names. A null from fromName yields
            // a plain text message.
            if (null != mime) {
                switch (mime) {
                    case IMAGE_BMP:
                    case IMAGE_GIF:
                    case IMAGE_JPEG:
                    case IMAGE_JPG:
                    case IMAGE_PNG:
                        message = MessageFactory.newPictureMessage(null, content, phone, address, mime);
                        break;
                    default:
                        message = MessageFactory.newTextMessage(phone, content, address);
                        message.setMimeType(mime);
                        break;
                    case VIDEO_MP4:
                    case VIDEO_3GPP:
                        message = MessageFactory.newVideoMessage( null
                                                                , content
                                                                , phone
                                                                , address
                                                                , mime
                                                                , null);
                        break;
                    case AUDIO_MPEG:
                    case AUDIO_MP3:
                    case AUDIO_AAC:
                    case AUDIO_3GPP:
                        message = MessageFactory.newAudioMessage( null
                                                                , content
                                                                , -1
                                                                , phone
                                                                , address);
                        message.setMimeType(mime);
                        break;
                }
            } else {
                message = MessageFactory.newTextMessage(phone, content, address);
            }
            // The creation time is only overridden when one is given. The type follows whether a
            // group id was present.
            if (null != time)
                message.setCreationTime(time);
            message.setType(StringUtils.isBlank(groupId) ? MessageType.NewMessage : MessageType.NewGroupMessage);
            message.setExternalId(id);
            message.setChannelType(channel);

            storeIncoming(message);
        }
    }
    
    @SneakyThrows
    public static String uploadAttachment(final File file, final ContentType mimeType, final String phone) {
        // The doubled %%s survives this format as a literal %s, a placeholder for the md5 value
        // left in the template that is passed on.
        final String urlTemplate = String.format("https://on.quillo.example/v3/%s/%s/attachments/new?type=%s&md5=%%s",
                                                 "phoneNumbers",
                                                 phone,
                                                 encodeMimeType(mimeType));
        
        try {
            GetRequest request = InviApplication.getInstance().requestFactory.get(urlTemplate);

            request.setBaseUrl("https://on.quillo.example");
            request.saveToFile(file);
            request.useDefaultCredentials();
        
            if (request.execute() && request.statusCode >= 200 && request.statusCode < 400) {
                final JSONObject result = new JSONObject(request.getResponseText());
                final String writeUri   = result.optString("upload");
                final String readUri    = result.optString("read");
                
                final PutFileRequest upload = InviApplication.getInstance().requestFactory.upload(writeUri, mimeType.toString(), file);

                if (!upload.execute() || upload.statusCode != 200) {
                    throw new IOException("Unable to upload file " + file + " (with MIME type " + mimeType + ")");
                }

                return readUri;
            }
        } catch (NoCredentialsException e) {
            Log.e(logTag, "This should never happen", e);
        } catch (JSONException e) {
            Log.e(logTag, "Unable to un-serialize some JSON answer from Quillo server", e);
        }
        return null;
    }

    /**
     * Uploads the same way as uploadAttachment, then registers a preview. It POSTs the type and
     * the read URI to the previews endpoint with the app's token and username, and returns a link
     * built from the returned id. A rejected upload PUT throws IOException. A rejected GET or
     * POST, a blank id, missing credentials or bad JSON return null.
     */
    final static String uploadPreview(final File file, final ContentType mime, final String addressFrom) throws IOException {
        // The sender's address is normalized before going into the path, unlike uploadAttachment,
        // which uses the phone as given.
        final String address = ContactPhotoHelper.normalizePhoneNumber(addressFrom);
        final String encodedMimeType = encodeMimeType(mime);

        final String urlTemplate = String.format("https://on.quillo.example/v3/%s/%s/attachments/new?type=%s&md5=%%s",
                                                 "phoneNumbers",
                                                 address,
                                                 encodedMimeType);
        
        try {
            GetRequest request = InviApplication.getInstance().requestFactory.get(urlTemplate);

            request.setBaseUrl("https://on.quillo.example");
            request.saveToFile(file);
            request.useDefaultCredentials();
        
            if (request.execute() && request.statusCode >= 200 && request.statusCode < 400) {
                final JSONObject result = new JSONObject(request.getResponseText());
                final String writeUri   = result.optString("upload");
                final String readUri    = result.optString("read");
                
                final PutFileRequest upload = InviApplication.getInstance().requestFactory.upload(writeUri, mime.toString(), file);

                if (upload.execute() && upload.statusCode == 200) {
                    final String template = "https://on.quillo.example/v3/previews";
                    final JSONObject  json;

                    StringBuilder content = new StringBuilder();
                    content.append(readUri);

                    // Image previews get an orientation parameter appended to the read URI. A
                    // portrait photo's content becomes its read URI followed by
                    // "&orientation=portrait".
                    if (null != file && (   mime.compareTo(ContentType.IMAGE_JPEG) == 0
                            || mime.compareTo(ContentType.IMAGE_JPG)  == 0
                            || mime.compareTo(ContentType.IMAGE_BMP)  == 0
                            || mime.compareTo(ContentType.IMAGE_PNG)  == 0
                            || mime.compareTo(ContentType.IMAGE_GIF)  == 0)) {
                        final boolean portrait = BitmapUtils.isPortrait(file);
                        content.append("&orientation=").append(portrait ? "portrait" : "landscape");
                    }

                    json = new JSONObject();
                    json.put("type", mime);
                    json.put("content", content.toString());
                    final PostRequest post = InviApplication.getInstance().requestFactory.post(template, json.toString());
                    if(post.setCredentials(AppModel.token, AppModel.username).execute() &&
                       post.statusCode >= 200 && post.statusCode < 400) {
                        String id = new JSONObject(post.getResponseText()).optString("id");
                        if(!StringUtils.isBlank(id))
                            return "https://on.quillo.example/p/" + id;
                    }
                } else {
                    throw new IOException("Unable to upload file " + file + " (with MIME type " + mime + ")");
                }
            }
            return null;
        } catch (NoCredentialsException e) {
            Log.e(logTag, "This should never happen", e);
            return null;
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, logTag, "Unable to un-serialize some JSON answer from Quillo server");
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Overwrites the shared static MMS configuration, so every instance and every later send uses
     * the new MMSC, proxy and port.
     */
    public static void applyMmsSettings(final MmsSettings mmsSettings) {
        Crashlytics.log(Log.INFO, logTag, "Updating MMS settings to " + mmsSettings);
        mmsConfig.setMmsc(mmsSettings.mmsc);
        mmsConfig.setProxy(mmsSettings.mmsProxy);
        mmsConfig.setPort(mmsSettings.mmsPort);
    }
    
    /**
     * URL-encodes the type, then doubles every % so the escapes stay literal if the URL goes
     * through String.format again. A type text of "image/png" becomes "image%2Fpng" and then
     * "image%%2Fpng". UTF-8 is always supported, so the RuntimeException branch is not expected to
     * run.
     */
    private static String encodeMimeType(final ContentType mimeType)
    {
        try {
            return URLEncoder.encode(mimeType.toString(), "UTF-8").replace("%", "%%");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
    }
}
