/*
 * Sends the chat's UI events as broadcasts and registers receivers for them. Most events go
 * through the in-process LocalBroadcastManager. Photo changes, chat alerts, alive queries, secure
 * and failed messages and chat-exists go through the application's global sendBroadcast, and
 * several of these are limited to this package. registerReceiver listens only on the local
 * manager, so it never receives the global ones.
 */
package com.gallerex.messenger.chat;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.SendingFailureReason;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.utils.Logger;

import java.io.Serializable;

import org.parceler.Parcels;

public final class UIEvents {

    /**
     * The manager is created when the class is first used, so InviApplication.getInstance() must
     * already return the application by then.
     */
    public static final LocalBroadcastManager localBroadcastManager =
            LocalBroadcastManager.getInstance(InviApplication.getInstance());

    /**
     * Without a message: the chats changed as a whole, so lists reload.
     */
    public static void sendMessageReceived() {
        localBroadcastManager.sendBroadcast(new Intent(IntentConsts.ACTION_MESSAGE_RECEIVED));
    }

    /**
     * Uses the same action as sendMessageReceived; receivers tell the two apart by whether
     * EXTRA_MESSAGE is present.
     */
    public static void sendMessageNew(MessageDescriptor messageDescriptor) {
        Intent intent = new Intent(IntentConsts.ACTION_MESSAGE_RECEIVED);
        intent.putExtra(IntentConsts.EXTRA_MESSAGE, messageDescriptor);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ACTION_MESSAGE_UPDATE with the changed message as EXTRA_MESSAGE, and
     * registerReceiver's filter includes that action.
     */
    public static void sendMessageUpdate(MessageDescriptor messageDescriptor) {
        Intent intent = new Intent(IntentConsts.ACTION_MESSAGE_UPDATE);
        intent.putExtra(IntentConsts.EXTRA_MESSAGE, messageDescriptor);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static void sendPreview(PreviewDescriptor previewDescriptor) {
        Intent intent = new Intent(IntentConsts.ACTION_PREVIEW);
        // The cast stores the extra as Serializable, so a PreviewDescriptor that is not
        // Serializable fails here with a ClassCastException.
        intent.putExtra(IntentConsts.EXTRA_PREVIEW, (Serializable) previewDescriptor);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static void sendChatPhotoChanged(String uuid, String uri) {
        // The photo URI key is a literal, not an IntentConsts constant, so receivers must read the
        // extra under that same string.
        Intent intent = new Intent(IntentConsts.ACTION_CHAT_PHOTO_CHANGED)
                .setPackage(InviApplication.getInstance().getPackageName())
                .putExtra(IntentConsts.EXTRA_CHAT_UUID, uuid)
                .putExtra(".EXTRA_CHAT_PHOTO_URI", uri);
        InviApplication.getInstance().sendBroadcast(intent);
    }

    public static void sendChatRefresh() {
        localBroadcastManager.sendBroadcast(new Intent(IntentConsts.ACTION_CHAT_REFRESH));
    }

    public static void sendChatAlert() { //this will be handled accross the whole app
        InviApplication.getInstance().sendBroadcast(new Intent(IntentConsts.ACTION_CHAT_ALERT));
    }

    public static void sendChatUpdate() {
        localBroadcastManager.sendBroadcast(new Intent(IntentConsts.ACTION_CHAT_UPDATE));
    }

    public static void sendChatAction() {
        localBroadcastManager.sendBroadcast(new Intent(IntentConsts.ACTION_CHAT_ACTION));
    }

    public static void sendChatReset() {
        localBroadcastManager.sendBroadcast(new Intent(IntentConsts.ACTION_CHAT_RESET));
    }

    /**
     * The status travels as its enum name, so receivers get a String rather than the enum; a null
     * status throws here.
     */
    public static void sendDeliveryStatus(String externalId, MessageDeliveryStatus deliveryStatus) {
        Intent deliveryIntent = new Intent(IntentConsts.ACTION_DELIVERY_STATUS);
        deliveryIntent.putExtra(IntentConsts.EXTRA_MESSAGE_UUID, externalId);
        deliveryIntent.putExtra(IntentConsts.EXTRA_DELIVERY_STATUS, deliveryStatus.name());
        localBroadcastManager.sendBroadcast(deliveryIntent);
    }

    public static void sendChatAliveQueryPlaceholder() {
        InviApplication.getInstance().sendBroadcast(new Intent(IntentConsts.ACTION_CHAT_ALIVE_PLACEHOLDER));
    }

    /**
     * Goes through the global broadcast, limited to this package; the null permission means
     * receivers need none.
     */
    public static void sendMessageSecure(MessageDescriptor messageDescriptor) {
        InviApplication.getInstance().sendBroadcast(
                new Intent(IntentConsts.ACTION_MESSAGE_SECURE)
                        .setPackage(InviApplication.getInstance().getPackageName())
                        .putExtra(IntentConsts.EXTRA_MESSAGE, messageDescriptor),
                null);
    }

    /**
     * An ordered broadcast reaches receivers one at a time in priority order, and each can stop it
     * from going further; the null argument means no permission is required. The reason is sent as
     * its enum name.
     */
    public static void sendMessageFailed(MessageDescriptor messageDescriptor, SendingFailureReason reason) {
        InviApplication.getInstance().sendOrderedBroadcast(
                new Intent(IntentConsts.ACTION_MESSAGE_FAILED)
                        .setPackage(InviApplication.getInstance().getPackageName())
                        .putExtra(IntentConsts.EXTRA_MESSAGE, messageDescriptor)
                        .putExtra(IntentConsts.EXTRA_FAILURE_REASON, reason.name()),
                null);
    }

    /**
     * The action is a literal and the thread is wrapped with Parcels.wrap, so receivers need
     * Parcels.unwrap to read it back.
     */
    public static void sendChatExists(ThreadDescriptor existingThread) {
        InviApplication.getInstance().sendBroadcast(
                new Intent(".ACTION_CHAT_EXIST")
                        .setPackage(InviApplication.getInstance().getPackageName())
                        .putExtra(IntentConsts.MultiShare.EXTRA_THREAD, Parcels.wrap(existingThread)),
                null);
    }

    /**
     * Unlike sendChatExists, no package is set here, so the intent is not limited to this app.
     */
    public static void sendChatAliveQuery() {
        InviApplication.getInstance().sendBroadcast(
                new Intent(".ACTION_CHAT_ALIVE_QUERY"),
                null);
    }

    public static void sendMessageRead(MessageDescriptor message) {
        localBroadcastManager.sendBroadcast(
                new Intent(IntentConsts.ACTION_MESSAGE_READ)
                        .putExtra(IntentConsts.EXTRA_MESSAGE, message)
        );
    }

    /**
     * Registers on the local manager for twelve actions, so events sent by the global broadcast
     * methods here never reach this receiver; ACTION_MESSAGE_CHANGED, ACTION_CHAT_CHANGED and
     * ACTION_THREAD_CHANGED have no sender in this class.
     */
    public static void registerReceiver(BroadcastReceiver receiver, int priority) {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(IntentConsts.ACTION_MESSAGE_READ);
        intentFilter.addAction(IntentConsts.ACTION_MESSAGE_CHANGED);
        intentFilter.addAction(IntentConsts.ACTION_CHAT_REFRESH);

        intentFilter.addAction(IntentConsts.ACTION_CHAT_UPDATE);
        intentFilter.addAction(IntentConsts.ACTION_CHAT_ACTION);
        intentFilter.addAction(IntentConsts.ACTION_CHAT_RESET);
        intentFilter.addAction(IntentConsts.ACTION_CHAT_CHANGED);

        intentFilter.addAction(IntentConsts.ACTION_PREVIEW);
        intentFilter.addAction(IntentConsts.ACTION_THREAD_CHANGED);

        intentFilter.addAction(IntentConsts.ACTION_MESSAGE_RECEIVED);
        intentFilter.addAction(IntentConsts.ACTION_DELIVERY_STATUS);
        intentFilter.addAction(IntentConsts.ACTION_MESSAGE_UPDATE);

        intentFilter.setPriority(priority);

        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * A null receiver is ignored, and any exception from unregistering is logged instead of
     * thrown.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            if (receiver != null)
                localBroadcastManager.unregisterReceiver(receiver);
        } catch (Exception ex) {
            Logger.error("UIEvents", ex);
        }
    }

}
