package com.gallerex.messenger.comm;

import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 *  Creates a group with the given name and members
 */
public class CreateGroupRequest extends ServerRequestTask {
    
    private String groupName;
    private Collection<Long> memberIds;
    
    private CreateGroupRequest() { }
    
    /**
     * @param groupName The name to give to the group.
     */
    public CreateGroupRequest(String groupName, List<UserDescriptor> users) {
        // Only non-blank usernames become member ids, and the rest are dropped
        // without notice. Long.valueOf throws NumberFormatException on a non-numeric string. A
        // null list throws NullPointerException here.
        this();
        this.groupName = groupName;
        this.memberIds = new ArrayList<Long>();
        for(UserDescriptor user : users) {
        	if(StringUtils.isNotBlank(user.username)) {
        		memberIds.add(Long.valueOf(user.username));
        	}
        }
    }
    
    @Override
    protected final ServerHttpRequest createRequest(RequestFactory factory) {
        JSONObject json = new JSONObject();
        JSONArray members = new JSONArray();
        try {
            json.put("name", groupName);
            for(Long id : memberIds) {
                members.put(id);
            }
            // The members key is left out when no id survived, so the body carries only the name.
            // A JSONException is only logged, and the request is still built from whatever was
            // put.
            if(memberIds.size() > 0) {
                json.put("members", members);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return factory.post("https://groups-api.messenger.example/v3/groups", json.toString())
                .setCredentials(AppModel.token, AppModel.username);
    }
    
}
