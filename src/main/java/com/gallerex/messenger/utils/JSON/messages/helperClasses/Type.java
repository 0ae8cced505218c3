/*
 * Four event kinds covering user registration and group joining or creation.
 */
package com.gallerex.messenger.utils.JSON.messages.helperClasses;

public enum  Type {
	NEW_USER_REGISTERED, JOIN_GROUP_REQUEST, JOIN_GROUP, CREATE_GROUP;
}
