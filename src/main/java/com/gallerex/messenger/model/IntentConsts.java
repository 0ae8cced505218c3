/*
 * Defines the action names and extra keys used with intents across the app. Each one is the
 * package name plus a fixed suffix, which makes every string specific to this app's package.
 * Several names are aliases that give equal strings: the upper-case ACTION_ and EXTRA_ constants,
 * the MultiShare key and some Chat keys. A value sent under one name is therefore received under
 * the other. EventsSyncManager uses eventsApiSyncAction and eventsApiCleanAction to start
 * EventsApiService.
 */
package com.gallerex.messenger.model;

import com.gallerex.messenger.InviApplication;

/**
 * Const for intents and actions
 */
public class IntentConsts {
    /**
     * Read once when the class loads, so InviApplication must already have an instance. For
     * example, with package name p, refreshAction is p + ".REFRESH".
     */
    static final String packageName=InviApplication.getInstance().getPackageName();

    public static final String
    threadResetUnreadCountAction=packageName+
    ".ACTION_THREAD_RESET_UNREAD_COUNT";

    public static final String
    photosSyncedAction=packageName+
    ".ACTION_PHOTOS_SYNCED";

    public static final String
    userCoverPhotoChangedAction=packageName+
    ".ACTION_USER_COVER_PHOTO_CHANGED";

    public static final String
    userChatPhotoChangedAction=packageName+
    ".ACTION_USER_CHAT_PHOTO_CHANGED";

    public static final String
    groupPhotoChangedAction=packageName+
    ".ACTION_GROUP_PHOTO_CHANGED";

    /**
     * Suffixes follow no single pattern: some begin with ".ACTION_" and others do not, and
     * receivers must match the exact string.
     */
    public static final String
    messageReceivedAction=packageName+
    ".MESSAGE_RECEIVED";

    /**
     * Also exposed as ACTION_MESSAGE_CHANGED.
     */
    public static final String
    messageContentChangeAction=packageName+
    ".MESSAGE_CONTENT_CHANGE";

    /**
     * Also exposed as ACTION_DELIVERY_STATUS.
     */
    public static final String
    messageDeliveryStatusChangedAction=packageName+
    ".ACTION_MESSAGE_DELIVERY_STATUS_CHANGED";
    /**
     * Also exposed as ACTION_MESSAGE_FAILED.
     */
    public static final String
    messageSendingFailureDialogAction=packageName+
    ".ACTION_MESSAGE_SENDING_FAILURE_DIALOG";

    public static final String
            invitationSendingStatusChangeAction=packageName+
            ".ACTION_INVITATION_SENDING_STATUS_CHANGE";

    public static final String
    messageSavedAction=packageName+
    ".MESSAGE_SAVED";

    public static final String
    previewGeneratedAction=packageName+
    ".PREVIEW_GENERATED";

    public static final String
    progressUpdateAction=packageName+
    ".PROGRESS_UPDATE";

    /**
     * Also exposed as ACTION_CHAT_REFRESH.
     */
    public static final String
    refreshAction=packageName+
    ".REFRESH";

    public static final String
    countRaterAction=packageName+
    ".COUNT_RATER";

    public static final String
    deleteAction=packageName+
    ".DELETE";

    /**
     * Also exposed as ACTION_MESSAGE_UPDATE, although its suffix is ".MESSAGE_CHANGE".
     */
    public static final String
    messageChangeAction=packageName+
    ".MESSAGE_CHANGE";

    public static final String
    videoMessageTooBigAction=packageName+
    ".ACTION_VIDEO_MESSAGE_TOO_BIG";

    public static final String
    createIncomingNotificationAction=packageName+
    ".ACTION_CREATE_INCOMING_NOTIFICATION";

    public static final String
    extraThreadId=packageName+
    ".EXTRA_THREAD_ID";

    /**
     * Equal in value to Chat.extraGroupId, so either name reads the same extra.
     */
    public static final String
    extraGroupId=packageName+
    ".EXTRA_GROUP_ID";

    public static final String
    extraGroupOriginalPhotoUri=packageName+
    ".EXTRA_GROUP_ORIGINAL_PHOTO_URI";

    /**
     * Equal in value to Chat.extraUser.
     */
    public static final String
    extraUser=packageName+
    ".EXTRA_USER";

    public static final String
    extraRecipient=packageName+
    ".EXTRA_RECIPIENT";

    public static final String
    extraRecipients=packageName+
    ".EXTRA_RECIPIENTS";

    public static final String
    extraShareImage=packageName+
    ".EXTRA_SHARE_IMAGE";

    public static final String
    extraShareWebUri=packageName+
    ".EXTRA_SHARE_WEB_URI";

    public static final String
    extraShareYoutubeVideoId=packageName+
    ".EXTRA_SHARE_YOUTUBE_VIDEO_ID";

    public static final String
    extraShareText=packageName+
    ".EXTRA_SHARE_TEXT";
	
    public static final String extraShareAudio = packageName+
    ".EXTRA_SHARE_AUDIO";
    
    public static final String
    extraShareVideo=packageName+
    ".EXTRA_SHARE_VIDEO";

    public static final String
    extraNotSupportedType=packageName+
    ".EXTRA_NOT_SUPPORTED_TYPE";
    
    /**
     * Also exposed as EXTRA_CHAT_UUID, so a user id and a chat UUID put in one intent would share
     * a single key.
     */
    public static final String
    extraUserId=packageName+
    ".EXTRA_USER_ID";
    
    public static final String
    extraChatPhotoImage=packageName+
    ".EXTRA_CHAT_PHOTO_IMAGE";

    public static final String
    extraFromRegistration=packageName+
    ".EXTRA_FROM_REGISTRATION";

    public static final String
    extraConfirmUpload=packageName+
    ".EXTRA_CONFIRM_UPLOAD";

    public static final String
    extraDeleteImageAfterUpload=packageName+
    ".EXTRA_DELETE_IMAGE_AFTER_UPLOAD";
    
    public static final String
    extraJson=packageName+
    ".EXTRA_JSON";

    /**
     * These suffixes are lower case or camel case, and key matching is case-sensitive. message,
     * messageUuid, preview and deliveryStatus back the EXTRA_ aliases below.
     */
    public static final String
    message=packageName+
    ".message";
    
    public static final String
    messageUuid=packageName+
    ".message_uuid";

    public static final String
    preview=packageName+
    ".preview";

    public static final String
    deliveryStatus=packageName+
    ".deliveryStatus";

    public static final String
    progress=packageName+
    ".progress";

    /**
     * Also exposed as EXTRA_FAILURE_REASON.
     */
    public static final String
    sendingError=packageName+
    ".sendingError";

    public static final String
    sendingInviteStatus=packageName+
            ".sendingInviteStatus";

    public static final String accountPhotosSyncedAction = packageName + ".ACCOUNT_PHOTOS_SYNCED";
    
    public static final String notificationDismissedAction = packageName + ".NOTIFICATION_DISMISSED";

    public static final String mediaViewerOpenedAction = packageName + ".ACTION_MEDIA_VIEWER_OPENED";
    public static final String mediaViewerClosingAction = packageName + ".ACTION_MEDIA_VIEWER_CLOSING";

    public static final String createPopupNotificationAction = packageName + ".ACTION_CREATE_POPUP_NOTIFICATION";
    public static final String ignoreAction = packageName + ".ACTION_IGNORE";

    public static final String syncContactsAction = packageName + ".ACTION_SYNC_CONTACTS";
    public static final String resyncContactsAction = packageName + ".ACTION_RESYNC_CONTACTS";

    public static final String uploadAddressBookAction = packageName + ".ACTION_UPLOAD_ADDRESS_BOOK";
    public static final String insertManualContactsAction = packageName + ".ACTION_INSERT_MANUAL_CONTACTS";

    public static final String refreshContactsAction = packageName + ".ACTION_REFRESH_CONTACTS";

    public static final String refreshChatsAction = packageName + ".ACTION_REFRESH_CHATS";

    public static final String extraNewGroupMembers       = packageName + ".EXTRA_NEW_GROUP_MEMBERS";
    public static final String extraGroupMembers = packageName + ".EXTRA_GROUP_MEMBERS";
    public static final String extraNewImageFile          = packageName + ".EXTRA_NEW_IMAGE_FILE";

    /**
     * Set as the intent action when EventsSyncManager starts EventsApiService to sync; the clean
     * action below is used the same way.
     */
    public static final String eventsApiSyncAction = packageName + ".ACTION_EVENTS_API_SYNC";
    public static final String eventsApiCleanAction = packageName + ".ACTION_EVENTS_API_CLEAN";

    /**
     * Chat events sent through UIEvents. Those that name an action or extra above are the same
     * string, so senders and receivers meet whichever name they use.
     */
    public static final String ACTION_MESSAGE_RECEIVED = messageReceivedAction;
    /**
     * Note the crossed naming: UPDATE maps to ".MESSAGE_CHANGE" and CHANGED maps to
     * ".MESSAGE_CONTENT_CHANGE", which are two different strings.
     */
    public static final String ACTION_MESSAGE_UPDATE = messageChangeAction;
    public static final String ACTION_MESSAGE_CHANGED = messageContentChangeAction;
    public static final String ACTION_MESSAGE_FAILED = messageSendingFailureDialogAction;
    public static final String ACTION_PREVIEW = previewGeneratedAction;
    public static final String ACTION_DELIVERY_STATUS = messageDeliveryStatusChangedAction;
    public static final String ACTION_CHAT_REFRESH = refreshAction;
    public static final String ACTION_CHAT_PHOTO_CHANGED = userChatPhotoChangedAction;
    /**
     * From here to ACTION_THREAD_CHANGED the strings are new and have no older alias.
     */
    public static final String ACTION_MESSAGE_READ = packageName + ".ACTION_MESSAGE_READ";
    public static final String ACTION_MESSAGE_SECURE = packageName + ".ACTION_MESSAGE_SECURE";
    public static final String ACTION_CHAT_UPDATE = packageName + ".ACTION_CHAT_UPDATE";
    public static final String ACTION_CHAT_ACTION = packageName + ".ACTION_CHAT_ACTION";
    public static final String ACTION_CHAT_RESET = packageName + ".ACTION_CHAT_RESET";
    public static final String ACTION_CHAT_CHANGED = packageName + ".ACTION_CHAT_CHANGED";
    public static final String ACTION_CHAT_ALERT = packageName + ".ACTION_CHAT_ALERT";
    public static final String ACTION_CHAT_ALIVE_PLACEHOLDER = packageName + ".ACTION_CHAT_ALIVE_PLACEHOLDER";
    public static final String ACTION_THREAD_CHANGED = packageName + ".ACTION_THREAD_CHANGED";
    public static final String EXTRA_MESSAGE = message;
    public static final String EXTRA_PREVIEW = preview;
    public static final String EXTRA_MESSAGE_UUID = messageUuid;
    public static final String EXTRA_DELIVERY_STATUS = deliveryStatus;
    public static final String EXTRA_FAILURE_REASON = sendingError;
    /**
     * The same key as extraUserId.
     */
    public static final String EXTRA_CHAT_UUID = extraUserId;

    /**
     * Chat-specific consts
     */
    public static final class Chat {
        /**
         * The suffixes for member join and leave appear nowhere else in this class.
         */
        public static final String memberJoinAction=packageName+
                ".ACTION_MEMBER_JOIN";
        /**
         * Built again rather than referenced, but the concatenation gives the same strings as the
         * top-level extraUser and extraGroupId.
         */
        public static final String extraUser=packageName+".EXTRA_USER";
        public static final String extraGroupId=packageName+".EXTRA_GROUP_ID";
        public static final String memberLeaveAction=packageName+
                ".ACTION_MEMBER_LEAVE";
    }

    /**
     * Database-related consts
     */
    public static final class DB {
        /**
         * Suffixes shared with no other action.
         */
        public static final String deleteThreadAction=packageName+
        ".ACTION_DELETE_THREAD";
        public static final String updateGroupThreadAction=packageName+
                ".ACTION_UPDATE_GROUP_THREAD";
        /**
         * The key ".EXTRA_VALUES" is not defined anywhere else in this class.
         */
        public static final String extraValues=
                packageName+".EXTRA_VALUES";
    }

    public static final class MultiShare {
        public static final String existingThreadExtra=packageName+
                ".existingThread";
        /**
         * The same string as existingThreadExtra, whose suffix is ".existingThread".
         */
        public static final String EXTRA_THREAD = existingThreadExtra;
    }

}
