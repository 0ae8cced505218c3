/*
 * Read receipt carrying message UUIDs; it neither triggers a notification nor asks for
 * acknowledgement.
 */
package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.utils.JSON.JSONconverter;

import java.util.ArrayList;
import java.util.List;

public class ReadMessage extends BaseMessage {

	//TODO: consider using set instead of list
	List<String> messageUuids;

	@Override
	public boolean requiresAcknowledgement() {
		return false;
	}

	@Override
	public boolean triggersNotification() {
		return false;
	}

   public void addMessageUuid(String uuid) {
	   // The list is created lazily, so a message with no UUIDs keeps a null list, which Gson
	   // leaves out of the JSON by default.
	   if (messageUuids == null) {
		   messageUuids = new ArrayList<>();
	   }
	   messageUuids.add(uuid);
   }

	public int getMessageUuidCount() {
		return  messageUuids == null ? 0 : messageUuids.size();
	}

	public String getMessageUuid(int idx) {
		// An index at or past the count returns null instead of throwing.
		return (messageUuids != null && messageUuids.size() > idx) ? messageUuids.get(idx) : null;
	}


	/**
	 *
	 * @return  new instance of self type
	 */
	public static JSONconverter newBuilder() {
		return new ReadMessage();
	}

}
