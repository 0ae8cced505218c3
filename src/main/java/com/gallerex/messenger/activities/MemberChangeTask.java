package com.gallerex.messenger.activities;

import android.net.Uri;

import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.comm.RequestFactory;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.comm.ServerRequestTask;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.tasks.AddGroupMembersTask;
import com.gallerex.messenger.tasks.RemoveGroupMemberTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds a member to the group of a GroupSettingsActivity, or removes one, on the server
 * (PUT or DELETE https://groups-api.example/v3/groups/{groupId}/members/{userId}, the user id
 * being the phone number of an SMS member), then in the local group_members table. The
 * screen changes its list at once, so a refused change is undone there.
 */
final class MemberChangeTask extends ServerRequestTask {

    final GroupSettingsActivity activity;
    final Recipient recipient;
    final boolean add;
    final int groupId;

    MemberChangeTask(final GroupSettingsActivity activity, final Recipient recipient, final boolean add) {
        this.activity = activity;
        this.recipient = recipient;
        this.add = add;
        this.groupId = activity.groupId;
    }

    @Override
    public final ServerHttpRequest createRequest(final RequestFactory factory) {
        final String url = String.format("https://groups-api.example/v3/groups/%s/members/%s",
                Integer.toString(groupId), Uri.encode(recipient.userId));
        if (!add) {
            return factory.delete(url).setCredentials(AppModel.token, AppModel.username);
        }
        final JSONObject json = new JSONObject();
        try {
            if (StringUtils.isNotBlank(recipient.userId)) {
                json.put("userId", recipient.userId);
            }
            if (StringUtils.isNotBlank(recipient.phoneNumber)) {
                json.put("phoneNumber", recipient.phoneNumber);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return factory.put(url, json.toString()).setCredentials(AppModel.token, AppModel.username);
    }

    @Override
    public final void onSuccess(final String response, final int code) {
        if (add) {
            final UserDescriptor user = new UserDescriptor();
            user.username = recipient.userId;
            user.phone = recipient.phoneNumber;
            final ArrayList<UserDescriptor> users = new ArrayList<UserDescriptor>();
            users.add(user);
            new AddGroupMembersTask(groupId, users).execute();
        } else {
            new RemoveGroupMemberTask(groupId, recipient.userId).execute();
        }
    }

    @Override
    public final void onError(final String errorText, final int code) {
        if (activity.isFinishing()) {
            return;
        }
        if (add) {
            activity.membersAdapter.recipients.remove(recipient);
        } else {
            activity.membersAdapter.recipients.add(recipient);
        }
        activity.membersAdapter.notifyDataSetChanged();
        activity.updateMembersButton();
    }
}
