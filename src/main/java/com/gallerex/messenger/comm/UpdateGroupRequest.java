/*
 * Renames a group. createRequest sends the new name as a JSON body in a PUT to the group's URL
 * with the stored token and username. After success, handleResult asks DBIntentService to copy the
 * name into the local chat and inbox titles.
 */
package com.gallerex.messenger.comm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.db.DBIntentService;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.IntentConsts;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateGroupRequest extends ServerRequestTask {
    
    private final int groupId;
    private final String groupName;
    
    public UpdateGroupRequest(int groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }
    
    @Override
    protected final ServerHttpRequest createRequest(RequestFactory factory) {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null groupName sends {}.
            json.put("name", groupName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // groupId becomes the last path segment, so 57 gives a path ending in /groups/57.
        String url = String.format("https://groups-api.messenger.example/v3/groups/%s", groupId);
        PutRequest put = factory.put(url, json.toString());
        return put.setCredentials(AppModel.token, AppModel.username);
    }
    
    @Override
    protected final void handleResult(Boolean result) {
        super.handleResult(result);
        // result is unboxed, so it must not be null; on false nothing local changes.
        if(result) {
            Context context = InviApplication.getInstance();
            ContentValues values = new ContentValues();
            values.put("chat_title", groupName);
            values.put("inbox_title", groupName);
            context.startService(new Intent(context, DBIntentService.class)
            .setAction(IntentConsts.DB.updateGroupThreadAction)
            .putExtra(IntentConsts.extraGroupId, groupId)
            .putExtra(IntentConsts.DB.extraValues, values));
        }
    }
}
