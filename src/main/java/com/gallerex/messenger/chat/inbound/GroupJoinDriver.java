/*
 * Records a user who joined a group, using pending entries that hold Base64 text of a UTF-8 JSON
 * object with a groupId and a required "by" user. Unless the joiner is the current user, it
 * inserts a membership row, saves the user when no record exists, broadcasts the join with the
 * stored or new descriptor, and tells the UI a message arrived. A join by the current user returns
 * true with no changes, and any failure returns false.
 */
package com.gallerex.messenger.chat.inbound;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.util.Base64;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;

import org.json.JSONObject;

public final class GroupJoinDriver extends MessageDriver
{
	/* package */final ChatDispatcher	owner;
	
	/* package */GroupJoinDriver(final ChatDispatcher owner, final Context context, final String queueName)
	{
		super(owner, context, queueName);
		
		this.owner = owner;
	}
	
	@Override
	protected final boolean processEntry(final String entry)
	{
		try
		{
			final JSONObject data = new JSONObject(new String(Base64.decode(entry.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8"));
			
			final String groupId = data.getString("groupId");
			
			// getJSONObject throws when "by" is missing, so such an entry goes to the outer catch
			// and returns false.
			final JSONObject byData = data.getJSONObject("by");
			
			final String phone = byData.optString("phoneNumber");
			final String uuid = byData.optString("userId");

			// The current user's own join needs no local record, so true is returned without
			// changes.
			if (!Settings.userId.get().equals(uuid))
			{
				final ContentValues cv = new ContentValues();
				
				cv.put("group_id", groupId);
				cv.put("phone_number", phone);
				cv.put("invi_uid", uuid);
				
				final SQLiteDatabase db = InviDatabaseHelper.getInstance().getWritableDatabase();
				
				try
				{
					// CONFLICT_IGNORE keeps an existing membership row, so a repeated entry for
					// the same member does not fail.
					db.insertWithOnConflict("group_members", null, cv,
						SQLiteDatabase.CONFLICT_IGNORE);
					
					final UserDescriptor descriptor = new UserDescriptor();
					
					descriptor.username = uuid;
					descriptor.phone = phone;
					descriptor.setChannelType(ChannelType.INVI);
					
					final InviDatabaseHelper dao = InviDatabaseHelper.getInstance();
					final UserDescriptor existingDescriptor = dao.getUserByUuid(uuid);
					
					// A user already on record is left unchanged; only an unknown user is stored,
					// with stored photos or a default cover and no chat photo.
					if (existingDescriptor == null)
					{
						if (AvatarUtils.hasUserCoverPhoto(uuid))
						{
							descriptor.setCoverPhotoUri(AvatarUtils.getUserCoverPhotoUri(uuid));
						}
						else
						{
							descriptor.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
						}
						if (AvatarUtils.hasUserChatPhoto(uuid))
						{
							descriptor.setChatPhotoUri(AvatarUtils.getUserChatPhotoUri(uuid));
						}
						else
						{
							descriptor.setChatPhotoUri(null);
						}
						
						InviDatabaseHelper.getInstance().saveUser(descriptor);
					}
					
					InviApplication
						.getInstance()
						.sendBroadcast(
							new Intent(IntentConsts.Chat.memberJoinAction)
								.putExtra(IntentConsts.Chat.extraGroupId, Integer.valueOf(groupId))
								.putExtra(IntentConsts.Chat.extraUser,
									existingDescriptor == null ? (Parcelable) descriptor : (Parcelable) existingDescriptor));
					
					UIEvents.sendMessageReceived();
				}
				catch (final Exception x)
				{
					// An insert, save or broadcast failure returns false, and the UI is not told
					// about the join.
					x.printStackTrace();
					
					return false;
				}
				
				return true;
			}
			
			return true;
		}
		catch (final Exception x)
		{
			Logger.error("InviMessageDriver", x);
		}
		
		return false;
	}
}
