/*
 * Joins the groups named in pending invite entries. Each entry is Base64 text of a UTF-8 JSON
 * object holding a groupId and an optional member object. When the member object is absent or
 * empty, the group is fetched and joined on the server, and then a group thread and its invited
 * members are stored locally. The method returns true unless an exception is thrown.
 */
package com.gallerex.messenger.chat.inbound;

import android.content.Context;
import android.util.Base64;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;
import com.gallerex.messenger.utils.groups.GroupUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Processes pending group invites and joins the invited groups.
 */
public final class GroupInviteDriver extends MessageDriver
{
	/* package */final ChatDispatcher	owner;
	
	public GroupInviteDriver(final ChatDispatcher owner, final Context context, final String queueName)
	{
		super(owner, context, queueName);
		
		this.owner = owner;
	}
	
	/**
	 * Decodes the invite entry and joins the group without asking the user.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final boolean processEntry(final String entry)
	{
		Logger.debug("InviMessageDriver", "Attempting to join group, " + entry);
		
		try
		{
			final JSONObject data = new JSONObject(new String(Base64.decode(entry.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8"));
			final String groupId = data.getString("groupId");
			
			final JSONObject member = data.optJSONObject("member");
			
			// A non-empty member object means the entry is not auto-accepted; the method then
			// skips all work and still returns true.
			final boolean autoAccept = (member == null || member.length() == 0);
			
			if (autoAccept)
			{
				// Both the group fetch and the join request must succeed. If either fails, nothing
				// is stored, yet true is still returned below.
				final JSONObject groupInfo = GroupUtils.fetchGroupInfo(groupId, InviApplication.getInstance().requestFactory);
				
				if (groupInfo != null && owner.apiClient
					.post(String.format("https://groups-api.example/v3/groups/%s/members/me", groupId))
					.setCredentials(AppModel.token, AppModel.username).execute())
				{
					final String groupOwner = groupInfo.getString("ownerId");
					final String chatTitle = groupInfo.isNull("name") ? null : groupInfo.getString("name");
					
					// A null member list skips storing the thread, so the join has taken place on
					// the server with no local thread.
					final ArrayList<UserDescriptor> members = GroupUtils.parseInvitedMembers(groupId, groupInfo.optJSONObject("invited"));
					
					if (members != null)
					{
						// The thread key is "group_" plus the id, so group 42 becomes "group_42".
						final ThreadDescriptor thread = new ThreadDescriptor("group_"
								+ groupId);
						
						// groupId and ownerId must be numeric; otherwise Integer.valueOf throws,
						// the catch below logs the error and the method returns false.
						thread.setGroupId(Integer.valueOf(groupId));
						thread.setGroupOwner(Integer.valueOf(groupOwner));
						thread.setChatTitle(chatTitle);
						
						thread.setGroupMembers(members);
						thread.setChannelType(ChannelType.INVI);
						thread.setLastModifiedDate(System.currentTimeMillis());
						
						if (AvatarUtils.hasGroupCoverPhoto(groupId))
						{
							thread.setCoverPhotoUri(AvatarUtils.getGroupCoverPhotoUri(groupId));
						}
						else
						{
							thread.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
						}
						
						final InviDatabaseHelper dao = InviDatabaseHelper.getInstance();
						
						// The id returned by the save is copied onto the descriptor so it matches
						// the stored row.
						final long threadId = dao.saveOrUpdateThread(thread);
						
						thread.setId(threadId);
						GroupUtils.storeMembers(groupId, members);
						
						UIEvents.sendMessageReceived();
						
						Logger.info("InviMessageDriver", "Successfully joined group id " + groupId);
					}
				}
			}
			
			// Reached whenever no exception was thrown, including the cases where nothing was
			// joined.
			return true;
		}
		catch (final Exception x)
		{
			Logger.error("InviMessageDriver", x);
		}
		
		return false;
	}
}
