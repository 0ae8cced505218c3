package com.gallerex.messenger.utils.groups;

import android.os.AsyncTask;

import com.gallerex.messenger.comm.NoCredentialsException;
import com.gallerex.messenger.comm.RequestFactory;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.tasks.AddGroupMembersTask;
import com.gallerex.messenger.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a group's description from the groups API.
 */
public final class GroupUtils {
    private static final String TAG = "GroupUtils";

    private GroupUtils() {
    }

    /**
     * GETs https://groups-api.example/v3/groups/{groupId}, signed with the account's
     * credentials. The answer carries "ownerId", "name" (may be null) and "invited". Returns null
     * when the request fails. Network call: not on the main thread.
     */
    public static JSONObject fetchGroupInfo(String groupId, RequestFactory client) {
        try {
            ServerHttpRequest request = client.get(String.format("https://groups-api.example/v3/groups/%s", groupId))
                    .useDefaultCredentials();
            if (request.execute() && request.statusCode >= 200 && request.statusCode < 300) {
                return new JSONObject(request.getResponseText());
            }
            Logger.warn(TAG, "Group " + groupId + " could not be fetched: " + request.statusCode);
        } catch (NoCredentialsException e) {
            Logger.error(TAG, "No credentials.");
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        return null;
    }

    /**
     * The users of a group's "invited" object, which maps each user id to that user's
     * "phoneNumber", "firstName" and "lastName". Null when there is no such object.
     */
    public static ArrayList<UserDescriptor> parseInvitedMembers(String groupId, JSONObject invited) {
        if (invited == null) {
            return null;
        }
        ArrayList<UserDescriptor> members = new ArrayList<UserDescriptor>();
        Iterator<String> ids = invited.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject member = invited.optJSONObject(id);
            UserDescriptor user = new UserDescriptor();
            user.username = id;
            if (member != null) {
                user.phone = member.optString("phoneNumber", null);
                user.firstName = member.optString("firstName", null);
                user.lastName = member.optString("lastName", null);
                String displayName = ((user.firstName != null ? user.firstName : "") + " "
                        + (user.lastName != null ? user.lastName : "")).trim();
                user.displayName = displayName.isEmpty() ? user.phone : displayName;
            }
            members.add(user);
        }
        return members;
    }

    /**
     * Stores a group's members in group_members (AddGroupMembersTask), all but the signed-in user,
     * who is not a member row of the groups on this device.
     */
    public static void storeMembers(String groupId, List<UserDescriptor> members) {
        ArrayList<UserDescriptor> others = new ArrayList<UserDescriptor>();
        for (UserDescriptor member : members) {
            if (!Settings.userId.get().equals(member.username)) {
                others.add(member);
            }
        }
        new AddGroupMembersTask(Integer.valueOf(groupId), others).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
