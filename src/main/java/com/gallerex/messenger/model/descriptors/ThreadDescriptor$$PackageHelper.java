/*
 * Exposes each non-transient package-private field of ThreadDescriptor through a static getter
 * (FG) and setter (FS) that read or assign the field directly. These accessors bypass
 * ThreadDescriptor's own methods, so none of their side effects or lazy logic run. Setting the
 * snippet or draft leaves the cached spannable in place, and setting the phone keeps the old
 * normalized value. Reading the seen or acknowledged time skips the string parsing. The transient
 * fields normalizedPhone and lastMessageSnippetSpannable have no accessors here.
 */
package com.gallerex.messenger.model.descriptors;

import java.util.ArrayList;

public class ThreadDescriptor$$PackageHelper {
    public static long accessThreadDescriptor$FG$lastAcknowledgedMessageTime(ThreadDescriptor descriptor) {
        // Returns the stored long as is; a pending lastAcknowledgedMessageTimeString is not parsed
        // into it, unlike getLastAcknowledgedMessageTime().
        return descriptor.lastAcknowledgedMessageTime;
    }

    public static String accessThreadDescriptor$FG$coverPhotoUri(ThreadDescriptor descriptor) {
        return descriptor.coverPhotoUri;
    }

    public static ArrayList accessThreadDescriptor$FG$groupMembers(ThreadDescriptor descriptor) {
        // May return null, whereas getGroupMembers() substitutes an empty list; the raw ArrayList
        // type carries no element type.
        return descriptor.groupMembers;
    }

    public static long accessThreadDescriptor$FG$lastModifiedDate(ThreadDescriptor descriptor) {
        return descriptor.lastModifiedDate;
    }

    public static Integer accessThreadDescriptor$FG$groupId(ThreadDescriptor descriptor) {
        // A null result means the thread is not a group, since isGroup() tests exactly this field.
        return descriptor.groupId;
    }

    public static Integer accessThreadDescriptor$FG$groupOwner(ThreadDescriptor descriptor) {
        return descriptor.groupOwner;
    }

    public static boolean accessThreadDescriptor$FG$isFromDevice(ThreadDescriptor descriptor) {
        return descriptor.isFromDevice;
    }

    public static String accessThreadDescriptor$FG$lastAcknowledgedMessageUuid(ThreadDescriptor descriptor) {
        return descriptor.lastAcknowledgedMessageUuid;
    }

    public static String accessThreadDescriptor$FG$lastAcknowledgedMessageTimeString(ThreadDescriptor descriptor) {
        // A non-null string here is still waiting to be parsed into the long by
        // getLastAcknowledgedMessageTime(), which then clears it.
        return descriptor.lastAcknowledgedMessageTimeString;
    }

    public static boolean accessThreadDescriptor$FG$isMuted(ThreadDescriptor descriptor) {
        return descriptor.isMuted;
    }

    public static MessageDescriptor.ChannelType accessThreadDescriptor$FG$channelType(ThreadDescriptor descriptor) {
        return descriptor.channelType;
    }

    public static boolean accessThreadDescriptor$FG$archived(ThreadDescriptor descriptor) {
        return descriptor.archived;
    }

    public static String accessThreadDescriptor$FG$defaultCoverPhotoUri(ThreadDescriptor descriptor) {
        return descriptor.defaultCoverPhotoUri;
    }

    public static String accessThreadDescriptor$FG$unNormalizedPhone(ThreadDescriptor descriptor) {
        return descriptor.unNormalizedPhone;
    }

    public static String accessThreadDescriptor$FG$chatPhotoUri(ThreadDescriptor descriptor) {
        return descriptor.chatPhotoUri;
    }

    public static int accessThreadDescriptor$FG$unreadMessageCount(ThreadDescriptor descriptor) {
        return descriptor.unreadMessageCount;
    }

    public static long accessThreadDescriptor$FG$lastSeenTime(ThreadDescriptor descriptor) {
        // Raw value, without the parse of lastSeenString that getLastSeenTime() performs first.
        return descriptor.lastSeenTime;
    }

    public static String accessThreadDescriptor$FG$lastSeenString(ThreadDescriptor descriptor) {
        return descriptor.lastSeenString;
    }

    public static String accessThreadDescriptor$FG$draft(ThreadDescriptor descriptor) {
        return descriptor.draft;
    }

    public static boolean accessThreadDescriptor$FG$isGroupClosed(ThreadDescriptor descriptor) {
        return descriptor.isGroupClosed;
    }

    public static boolean accessThreadDescriptor$FG$forceSMS(ThreadDescriptor descriptor) {
        return descriptor.forceSMS;
    }

    public static String accessThreadDescriptor$FG$chatTitle(ThreadDescriptor descriptor) {
        return descriptor.chatTitle;
    }

    public static String accessThreadDescriptor$FG$lastMessageSnippet(ThreadDescriptor descriptor) {
        return descriptor.lastMessageSnippet;
    }

    public static long accessThreadDescriptor$FG$id(ThreadDescriptor descriptor) {
        // Holds -1 when left at the no-arg constructor's value.
        return descriptor.id;
    }

    public static String accessThreadDescriptor$FG$lastSentMessageUuid(ThreadDescriptor descriptor) {
        return descriptor.lastSentMessageUuid;
    }

    public static String accessThreadDescriptor$FG$address(ThreadDescriptor descriptor) {
        // May be null for descriptors built with the no-arg constructor, which equals() and
        // hashCode() do not guard against.
        return descriptor.address;
    }

    public static void accessThreadDescriptor$FS$lastAcknowledgedMessageTime(ThreadDescriptor descriptor,
            long lastAcknowledgedMessageTime) {
        descriptor.lastAcknowledgedMessageTime = lastAcknowledgedMessageTime;
    }

    public static void accessThreadDescriptor$FS$coverPhotoUri(ThreadDescriptor descriptor, String coverPhotoUri) {
        descriptor.coverPhotoUri = coverPhotoUri;
    }

    public static void accessThreadDescriptor$FS$groupMembers(ThreadDescriptor descriptor, ArrayList groupMembers) {
        // Stores the given list by reference, so later changes made by the caller show through the
        // descriptor.
        descriptor.groupMembers = groupMembers;
    }

    public static void accessThreadDescriptor$FS$lastModifiedDate(ThreadDescriptor descriptor, long lastModifiedDate) {
        descriptor.lastModifiedDate = lastModifiedDate;
    }

    public static void accessThreadDescriptor$FS$groupId(ThreadDescriptor descriptor, Integer groupId) {
        // Setting null turns the thread into a non-group for isGroup(), getRecipients() and
        // update().
        descriptor.groupId = groupId;
    }

    public static void accessThreadDescriptor$FS$groupOwner(ThreadDescriptor descriptor, Integer groupOwner) {
        descriptor.groupOwner = groupOwner;
    }

    public static void accessThreadDescriptor$FS$isFromDevice(ThreadDescriptor descriptor, boolean isFromDevice) {
        descriptor.isFromDevice = isFromDevice;
    }

    public static void accessThreadDescriptor$FS$lastAcknowledgedMessageUuid(ThreadDescriptor descriptor,
            String lastAcknowledgedMessageUuid) {
        descriptor.lastAcknowledgedMessageUuid = lastAcknowledgedMessageUuid;
    }

    public static void accessThreadDescriptor$FS$lastAcknowledgedMessageTimeString(ThreadDescriptor descriptor,
            String lastAcknowledgedMessageTimeString) {
        // The next getLastAcknowledgedMessageTime() call parses this string and overwrites the
        // stored long.
        descriptor.lastAcknowledgedMessageTimeString = lastAcknowledgedMessageTimeString;
    }

    public static void accessThreadDescriptor$FS$isMuted(ThreadDescriptor descriptor, boolean isMuted) {
        descriptor.isMuted = isMuted;
    }

    public static void accessThreadDescriptor$FS$channelType(ThreadDescriptor descriptor,
            MessageDescriptor.ChannelType channelType) {
        descriptor.channelType = channelType;
    }

    public static void accessThreadDescriptor$FS$archived(ThreadDescriptor descriptor, boolean archived) {
        descriptor.archived = archived;
    }

    public static void accessThreadDescriptor$FS$defaultCoverPhotoUri(ThreadDescriptor descriptor,
            String defaultCoverPhotoUri) {
        descriptor.defaultCoverPhotoUri = defaultCoverPhotoUri;
    }

    public static void accessThreadDescriptor$FS$unNormalizedPhone(ThreadDescriptor descriptor,
            String unNormalizedPhone) {
        // Does not reset the cached normalizedPhone, so getNormalizedPhone() may keep returning
        // the value derived from the previous phone.
        descriptor.unNormalizedPhone = unNormalizedPhone;
    }

    public static void accessThreadDescriptor$FS$chatPhotoUri(ThreadDescriptor descriptor, String chatPhotoUri) {
        descriptor.chatPhotoUri = chatPhotoUri;
    }

    public static void accessThreadDescriptor$FS$unreadMessageCount(ThreadDescriptor descriptor, int unreadMessageCount) {
        // No range check is made, so negative counts are stored as given.
        descriptor.unreadMessageCount = unreadMessageCount;
    }

    public static void accessThreadDescriptor$FS$lastSeenTime(ThreadDescriptor descriptor, long lastSeenTime) {
        descriptor.lastSeenTime = lastSeenTime;
    }

    public static void accessThreadDescriptor$FS$lastSeenString(ThreadDescriptor descriptor, String lastSeenString) {
        // The next getLastSeenTime() call parses this string into lastSeenTime and then clears it.
        descriptor.lastSeenString = lastSeenString;
    }

    public static void accessThreadDescriptor$FS$draft(ThreadDescriptor descriptor, String draft) {
        // Unlike setDraft(), this leaves the cached spannable snippet in place, so
        // getLastMessageSnippetSpannable() may keep showing the old text.
        descriptor.draft = draft;
    }

    public static void accessThreadDescriptor$FS$isGroupClosed(ThreadDescriptor descriptor, boolean isGroupClosed) {
        descriptor.isGroupClosed = isGroupClosed;
    }

    public static void accessThreadDescriptor$FS$forceSMS(ThreadDescriptor descriptor, boolean forceSMS) {
        descriptor.forceSMS = forceSMS;
    }

    public static void accessThreadDescriptor$FS$chatTitle(ThreadDescriptor descriptor, String chatTitle) {
        descriptor.chatTitle = chatTitle;
    }

    public static void accessThreadDescriptor$FS$lastMessageSnippet(ThreadDescriptor descriptor,
            String lastMessageSnippet) {
        // Unlike setLastMessageSnippet(), this keeps the cached spannable, so the styled snippet
        // is not rebuilt from the new text.
        descriptor.lastMessageSnippet = lastMessageSnippet;
    }

    public static void accessThreadDescriptor$FS$id(ThreadDescriptor descriptor, long id) {
        // An id of -1 makes equals() fall back to comparing addresses.
        descriptor.id = id;
    }

    public static void accessThreadDescriptor$FS$lastSentMessageUuid(ThreadDescriptor descriptor,
            String lastSentMessageUuid) {
        descriptor.lastSentMessageUuid = lastSentMessageUuid;
    }

    public static void accessThreadDescriptor$FS$address(ThreadDescriptor descriptor, String address) {
        // Changes hashCode(), which is derived from the address alone, so a descriptor already
        // held in a hash-based collection can no longer be found by its new hash.
        descriptor.address = address;
    }
}
