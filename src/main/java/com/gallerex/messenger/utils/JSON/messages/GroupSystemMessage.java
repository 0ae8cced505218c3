/*
 * Describes a group event: a member joining, leaving or being removed, the group being removed, or
 * its cover or title changing. The displayed text is not stored; getText builds it on each call
 * from the event type, the acting user and the affected member, and picks first-person wording
 * when the signed-in account is the one concerned. The snippet reuses that text, and notifications
 * get no type prefix.
 */
package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.JSON.JSONconverter;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.DefaultMessage;

public class GroupSystemMessage extends DefaultMessage {

	private String groupId;
	/**
	 * Chooses which text template getMessageTextbyType uses; a null value makes getText throw,
	 * since compareTo is called on it.
	 */
	private MessageType type;
	private UserDescriptor byUser;
	private UserDescriptor memberUser;

	private String name;

	/**
	 * Returns a new empty instance typed as JSONconverter, so callers cast it back to set fields.
	 */
	public static JSONconverter newBuilder() {
		return new GroupSystemMessage();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public UserDescriptor getByUser() {
		return byUser;
	}

	public void setByUser(UserDescriptor byUser) {
		this.byUser = byUser;
	}

	public UserDescriptor getMemberUser() {
		return memberUser;
	}

	public void setMemberUser(UserDescriptor memberUser) {
		this.memberUser = memberUser;
	}

	@Override
	public String getText() {
		return this.getMessageTextbyType(type, memberUser, byUser);
	}

	@Override
	public String getSnippetText() {
		return this.getText();
	}

	// ----------- Helpers
	private String getMessageTextbyType(MessageDescriptor.MessageType type, UserDescriptor member, UserDescriptor actor) {
		String result = null;
		final InviApplication context = InviApplication.getInstance();

		// Compares the member when present, else the actor, with the signed-in username, ignoring
		// case; actor must be non-null on every path, since its display name is read next.
		final boolean isSelf = (member != null) ? member.username.equalsIgnoreCase(Settings.account.getUsername())
				: actor.username.equalsIgnoreCase(Settings.account.getUsername());
		// if this event concerns the self user, then use pronouns instead of the usernames.
		final String actorName = actor.displayName;
		final String memberName = member != null ? member.displayName : null;

		// Enum compareTo returns 0 only for the same constant, so each branch is an equality test;
		// a type matching no branch leaves result null.
		if (type.compareTo(MessageDescriptor.MessageType.GroupMemberJoining) == 0) {
			result = isSelf ? context.getResources().getString(R.string.group_self_joined_text)
					: context.getResources().getString(R.string.group_user_joined_text, actorName);
		} else if (type.compareTo(MessageDescriptor.MessageType.GroupMemberLeaving) == 0) {
			// Leaving always uses the actor's name, even when the event concerns the current user.
			result = context.getResources().getString(R.string.group_user_left_text, actorName);
		} else if (type.compareTo(MessageDescriptor.MessageType.GroupMemberRemoval) == 0) {
			// When isSelf is false, the actor can still be the current user; then "you" replaces
			// the actor's display name.
			if (isSelf) {
				// Example: member alice is the current user and bob removed her, so the
				// self-removed template is filled with bob's display name.
				result = context.getResources().getString(R.string.group_self_removed_text, actorName);
			} else {
				String newUsername = actor.username.equalsIgnoreCase(Settings.account.getUsername())
						? context.getResources().getString(R.string.you)
						: actorName;
				result = context.getResources()
						.getString(R.string.group_user_removed_text, memberName, newUsername);
			}
		} else if (type.compareTo(MessageDescriptor.MessageType.GroupRemoval) == 0) {
			result = context.getResources().getString(R.string.group_removed_text, actorName);
		} else if (type.compareTo(MessageDescriptor.MessageType.GroupCoverEdition) == 0) {
			result = isSelf ? context.getResources().getString(R.string.you_changed_group_cover)
					: context.getResources().getString(R.string.group_changed_cover, actorName);
		} else if (type.compareTo(MessageDescriptor.MessageType.GroupEdition) == 0) {
			result = isSelf ? context.getResources().getString(R.string.you_group_changed_title)
					: context.getResources().getString(R.string.group_changed_title, actorName);
		}
		return result;

	}

	/**
	 * Unlike DefaultMessage, notifications for group events get no type prefix.
	 */
	@Override
	public boolean shouldAddPrefixForNotification() {
		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
