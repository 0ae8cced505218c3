/*
 * Builds every component of the chat message flow and exposes a few entry points around them. The
 * constructor passes itself to each sender, handler and driver, so they reach shared pieces
 * through this object; GroupInviteDriver, for one, uses its API client. flush wakes the chat
 * queue's worker, and dispatchInbound hands a message to the private inbound driver.
 * handleMemberLeave turns a member-left payload into a broadcast and a removal task.
 * postNotification chooses between popup, in-app and tray display for a new message.
 */
package com.gallerex.messenger.chat.inbound;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.transport.BaseDispatcher;
import com.gallerex.messenger.chat.transport.ChatQueue;
import com.gallerex.messenger.chat.receive.ReceivedMessageProcessor;
import com.gallerex.messenger.control.notifications.NotificationPopupService;
import com.gallerex.messenger.control.notifications.PopupNotifier;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.tasks.RemoveGroupMemberTask;
import com.gallerex.messenger.utils.DisplayUtils;
import com.gallerex.messenger.utils.NotificationUtils;
import com.gallerex.messenger.utils.EventBus;

import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Owns the senders, handlers and pending-entry drivers of the chat message flow.
 */
public final class ChatDispatcher extends BaseDispatcher
{
	public final 	ChatQueue 							queue;
	public final 	InboundMessageHandler 	inboundHandler;
	public final 	ReceivedMessageProcessor 	receivedProcessor;
	public final 	OutboundSender 						sender;
	public final 	MediaUploader 						mediaUploader;
	/**
	 * Private, so other classes reach it only through dispatchInbound, which InboundMessageHandler
	 * calls for saved media messages.
	 */
	private final InboundDriver 				inboundDriver;
	/**
	 * One instance is shared with inboundHandler, which queues acknowledgements for one-to-one
	 * messages through it.
	 */
	private final AckSender ackSender;

	/**
	 * Each driver gets its own queue name, so pending invites, joins and photo uploads are kept
	 * apart.
	 */
	public final GroupInviteDriver groupInviteDriver;
	public final GroupJoinDriver groupJoinDriver;
	public final PhotoUploadDriver photoUploadDriver;

	public ChatDispatcher(final Context context)
	{
		super(context);

		// Must exist before inboundHandler is built, because the handler receives it as a
		// constructor argument.
		ackSender = new AckSender(this);

		sender = new OutboundSender(this);
		mediaUploader = new MediaUploader(this);
		inboundHandler = new InboundMessageHandler(this, ackSender);
		receivedProcessor = new ReceivedMessageProcessor(this);
		inboundDriver = new InboundDriver(this);
		queue = new ChatQueue(this);

		groupInviteDriver = new GroupInviteDriver(this, context, "pendingGroupInvite");
		groupJoinDriver = new GroupJoinDriver(this, context, "pendingGroupJoin");
		photoUploadDriver = new PhotoUploadDriver(this, context, "pendingPhotoUploads");
	}

	/**
	 * Only wakes the queue's worker; it adds nothing to the queue.
	 */
	public final void flush()
	{
		queue.worker.wake();
	}

	/**
	 * Hands a received message to the inbound driver.
	 */
	public final void dispatchInbound(MessageDescriptor message)
	{
		inboundDriver.enqueue(message);
	}

	/**
	 * Returns true without broadcasting or removing anything when the payload has no "by" object
	 * or no groupId, since optInt falls back to -1.
	 */
	public final boolean handleMemberLeave(final JSONObject data)
	{
		final JSONObject byJson = data.optJSONObject("by");
		final JSONObject memberJson = data.optJSONObject("member");
		final Integer groupId = data.optInt("groupId", -1);
		if (byJson == null || groupId == -1) return true;
		final UserDescriptor user = new UserDescriptor();
		// "member" names the user who left; without it, the "by" user is taken as the one who
		// left, so a self-leave needs only "by".
		if (memberJson != null)
		{
			user.username = memberJson.optString("userId");
			user.phone = memberJson.optString("phoneNumber");
		}
		else
		{
			user.username = byJson.optString("userId");
			user.phone = byJson.optString("phoneNumber");
		}
		final InviDatabaseHelper dao = InviDatabaseHelper.getInstance();
		final Long existingThreadId = dao.getThreadIdByGroupId(groupId);
		// True only when there is no local thread for the group (null or negative id) and the
		// leaving user is the current user. The method then returns false, but the broadcast and
		// removal task below still run.
		final boolean skipCleanUp = (existingThreadId == null || existingThreadId < 0L)
									&& user.username.compareTo(Settings.userId.get()) == 0;
		context.sendBroadcast(new Intent(IntentConsts.Chat.memberLeaveAction).putExtra(IntentConsts.Chat.extraGroupId, groupId)
																		.putExtra(IntentConsts.Chat.extraUser, (Parcelable) user));
		new RemoveGroupMemberTask(groupId, user.username).execute();
		return !skipCleanUp;
	}

	/**
	 * Shows a system tray notification for a new message if it's necessary
	 */
	@SuppressWarnings("ConstantConditions,unchecked")
	public final void postNotification(final MessageDescriptor message)
	{
		EventBus.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				final PopupNotifier notifier = PopupNotifier.getInstance();

				// Shows nothing when there is no notifier instance or when the message's thread is
				// not found.
				if (notifier != null)
				{
					final InviDatabaseHelper dao = InviDatabaseHelper.getInstance();
					final ThreadDescriptor senderThread = dao.getThreadById(message.getThreadId());

					if (senderThread != null)
					{
						boolean needToNotifySound;
						// SMS and MMS messages are notified only while the smsNotifications
						// setting is on. A muted thread is still notified, but silently, and the
						// popup receives the mute flag as true.
						if (!message.isSmsOrMms() || Settings.smsNotifications.get())
						{
							needToNotifySound = !(senderThread.isMuted());

							// The default "1" matches no case, so no popup appears. "2" shows it
							// only with the screen on, "3" only with it off, and "4" always.
							final String trigger = notifier.preferences.getString("popupPrefList", "1");

							if (trigger.equals("2") && DisplayUtils.isScreenOn() || trigger.equals("3")
									&& !DisplayUtils.isScreenOn() || trigger.equals("4"))
								InviApplication.getInstance().startService(
									new Intent(InviApplication.getInstance(), NotificationPopupService.class)
										.setAction(IntentConsts.createPopupNotificationAction)
										.putExtra(".EXTRA_NOTIFICATION_MESSAGE", message)
										.putExtra(".EXTRA_NOTIFICATION_THREAD", Parcels.wrap(senderThread))
										.putExtra(".EXTRA_NOTIFICATION_MUTE_STATUS", !needToNotifySound));

							// An app screen in front shows it as an in-app notification, which
							// goes to the tray when pinched away; otherwise it goes to the tray.
							if (!notifier.showMessageNotification(message, senderThread))
								NotificationUtils.notifyNewMessage(message, senderThread, needToNotifySound);

						}
					}
				}
			}
		});
	}
}
