/*
 * Processes descriptors taken from the network queue. For new single or group messages it points
 * local media paths at the remote ones and resolves the sender's display name. It stores
 * serializable messages, and also writes SMS to the system store when this is the default SMS app.
 * It then raises a UI event and logs the delivery. Items are never retried and processItem always
 * returns true. An item that is given up is passed to notifyMessageReceived, which logs it when it
 * is incoming and serializable.
 */
package com.gallerex.messenger.chat.receive;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.gallerex.messenger.tasks.InviContactCheckTask;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.inbound.ChatDispatcher;
import com.gallerex.messenger.chat.inbound.NetworkMessageSender;
import com.gallerex.messenger.control.sms.SmsStore;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.JSON.messages.AudioMessage;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.gallerex.messenger.utils.media.AudioPlayer;

import org.apache.commons.lang3.StringUtils;

public class ReceivedMessageProcessor extends NetworkMessageSender{
    private static final String TAG = ReceivedMessageProcessor.class.getSimpleName();


    public ReceivedMessageProcessor(ChatDispatcher dispatcher) {
        super(dispatcher, false);
    }

    @Override
    protected final void onItemCompleted(Object item)  {
    }

    @Override
    protected final boolean processItem(Object item){
        // Every queued item is treated as a MessageDescriptor, and any other object fails this
        // cast.
        final MessageDescriptor messageDescriptor = (MessageDescriptor)item;

        final InviDatabaseHelper messageDbHelper = InviDatabaseHelper.getInstance();

        // Only new direct and group messages do any work; every other type falls to default and
        // still counts as processed.
        switch(messageDescriptor.getType()){
            case NewMessage:
            case NewGroupMessage:
                //point the local media location at the remote one
                if (messageDescriptor.getMimeType()!=null)
                switch (messageDescriptor.getMimeType()){
                    // Each media kind copies its remote location into its local path or URI.
                    case IMAGE_GIF:
                    case IMAGE_PNG:
                    case IMAGE_BMP:
                    case IMAGE_JPEG:
                    case IMAGE_JPG:
                        PictureMessage pictureMessage = messageDescriptor.asPictureMessage();
                        pictureMessage.setImageUri(pictureMessage.getImageRemoteUri());
                        break;
                    case VIDEO_3GPP:
                    case VIDEO_MP4:
                        VideoMessage videoMessage = messageDescriptor.asVideoMessage();
                        videoMessage.setFilePath(videoMessage.getRemoteFilePath());
                        break;
                    case AUDIO_MPEG:
                    case AUDIO_MP3:
                    case AUDIO_AAC:
                    case AUDIO_3GPP:
                        AudioMessage audioMessage = messageDescriptor.asAudioMessage();
                        audioMessage.setFilePath(audioMessage.getRemoteFilePath());
                        AudioPlayer.getInstance();
                        // Duration is read from the path set just above, so this must follow
                        // setFilePath.
                        audioMessage.setDuration(AudioPlayer.getDuration(audioMessage.getFilePath()));
                        break;
                }

                // This flag decides storage: non-serializable messages skip the database but still
                // reach the contact check and UI event below.
                boolean isSerializable = messageDescriptor.getAbstractMessage().isSerializable();

                if (messageDescriptor.isIncoming()){
                    //normalize incoming phone number
                    String phone = ContactPhotoHelper.normalizePhoneNumber(messageDescriptor.getSenderUsername());
                    // The lookup uses the normalized number. When no name matches, the raw sender
                    // username is shown, so an unknown sender appears under its username.
                    String matchedName = messageDbHelper.getDisplayNameByNormalizedPhone(phone);
                    if (StringUtils.isBlank(matchedName))
                        messageDescriptor.setSenderDisplayName(messageDescriptor.getSenderUsername());
                    else
                        messageDescriptor.setSenderDisplayName(matchedName);
                }
                boolean savedOk = false;
                if (isSerializable) {
                    if (messageDescriptor.isIncoming()) {
                        messageDescriptor.setDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.RECEIVED);
                        //externalId here is the id in android db
                        int externalSmsId;
                        // Only the default SMS app may write to the system SMS store, and only SMS go
                        // there. Otherwise no row is written and the external id stays 0.
                        if (messageDescriptor.isSms() && SmsStore.isDefaultSmsApp())
                            externalSmsId = SmsStore.insertSms(messageDescriptor);
                        else
                            externalSmsId = 0;
                        // Zero means no system SMS row was written, and it is stored as a null
                        // external id rather than 0.
                        if (externalSmsId == 0)
                            messageDescriptor.setExternalId(null);
                        else
                            messageDescriptor.setExternalId((long) externalSmsId);

                    } else {
                        // Outgoing messages that reach this point are marked as already sent.
                        messageDescriptor.setDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.SENT);
                    }

                    // saveMessage returns the row id, and a negative value counts as a failed
                    // save. That blocks the previews, UI event and delivery log.
                    long id = messageDbHelper.saveMessage(messageDescriptor, true);
                    savedOk = id >= 0;

                    if (savedOk) {
                        messageDescriptor.createPreviews();

                        // The row's local transient id is copied onto the descriptor only when it
                        // is nonzero.
                        final Long transientId = findLocalTransientId(messageDescriptor.getId());
                        if (transientId != 0)
                            messageDescriptor.setLocalTransientId(transientId);

                        // flag 2 set: mark with flag 32, hand over to the dispatcher and stop here
                        if (messageDescriptor.isFlagSet(2)) {
                            messageDescriptor.setFlag(32);
                            ((ChatDispatcher) getChatApi()).dispatchInbound(messageDescriptor);
                            // This break leaves the switch, so flagged messages skip the contact
                            // check, UI event, delivery log and the closing log line.
                            break;
                        }
                    }
                }
                // Reached when the message was stored, or when it never needed storing.
                if (!isSerializable || savedOk) {
                    if (messageDescriptor.isIncoming()) {
                        InviContactCheckTask task = new InviContactCheckTask();
                        // The sender's contact check runs on AsyncTask's serial executor, so
                        // checks run one at a time in submission order.
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, messageDescriptor.getSenderUsername());
                    }
                    UIEvents.sendMessageNew(messageDescriptor);
                }
                // Only incoming messages that were stored are logged here; the given-up path logs
                // through notifyMessageReceived.
                if (messageDescriptor.isIncoming() && savedOk){
                    InviService.logDelivery("103_MessageReceived", messageDescriptor, null);
                }
                Log.i(TAG, "Finished processing SMS from " + messageDescriptor.getSenderUsername());
                break;
            default:
                break;
        }
        // Returns true whatever happened above, including a failed save.
        return true;
    }


    @Override
    protected final void notifyMessageReceived(MessageDescriptor incomingMessage) {
        super.notifyMessageReceived(incomingMessage);
        // Base handling runs first; the log then uses the same event name as the success path, and
        // only for incoming serializable messages.
        if (incomingMessage.isIncoming() && incomingMessage.getAbstractMessage().isSerializable())
        InviService.logDelivery("103_MessageReceived", incomingMessage, null);
    }

    @Override
    protected final void onItemGivenUp(Object item) {
        // Giving up on an item still reports it as received through the base notification.
        notifyMessageReceived((MessageDescriptor)item);
    }

    @Override
    protected final boolean shouldRetry(Object item) {
        return false;
    }

    @Override
    protected final int getPriority(Object item) {
        // Every item gets the same priority of -1.
        return -1;
    }

    /**
     * Reads local_transient_id from the messages row whose _id matches the given id. It returns
     * the first row's value, or null when no row matches. The finally block closes the cursor even
     * when the query or read throws.
     */
    private static Long findLocalTransientId(long id) {
        SQLiteDatabase db = InviDatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "messages",
                    new String[]{"local_transient_id"},
                    String.format("%s = ?", "_id"),
                    new String[]{String.valueOf(id)},
                    null, null, null
            );
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor!=null)
            cursor.close();
        }

        return null;
    }
}
