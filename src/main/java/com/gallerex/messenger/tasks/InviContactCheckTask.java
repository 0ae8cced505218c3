package com.gallerex.messenger.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.snappydb.SnappydbException;
import com.snappydb.DB;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For one phone number, asks the server whether it belongs to a registered user. On a hit, the
 * user is stored and an existing SMS thread is moved to the INVI channel. Otherwise the number is
 * recorded as tried so later runs skip it.
 */
public class InviContactCheckTask extends AsyncTask<String, Void, Void> {


    private static final String TAG = InviContactCheckTask.class.getSimpleName();
    @Override
    protected Void doInBackground(String... params) {

        return checkPhoneNumber(params);
    }

    private static Void checkPhoneNumber(String... params) {
        String phone = params[0];

        // When the local store is null, the tried marker is neither read nor written, so the
        // number is checked on every run.
        DB cacheStorage = InviApplication.getInstance().getCacheStorage(true);

        if (cacheStorage != null) {
            try {
                // This key must match the one written in the else branch below, or the skip never
                // applies. A failed read is only logged and the check goes on.
                if (cacheStorage.exists("p" + phone + ":owner:tried")) {
                    // Skip this contact as we already checked it to be no registered user!
                    Log.i(TAG, "Skipping parlo check of phone number " + phone);
                    return null;
                }
            } catch (SnappydbException e) {
                Log.e(TAG, "Unable to read from database if we already checked phone number " + phone);
            }
        }
        UserDescriptor existing = InviDatabaseHelper.getInstance().getUserByNormalizedPhone(ContactPhotoHelper.normalizePhoneNumber(phone));

        // Only an INVI user that already has a display name skips the lookup. Users on other
        // channels, or without a name, are checked again.
        if (existing != null && existing.getChannelType() == MessageDescriptor.ChannelType.INVI && existing.displayName != null) {
            // We already have this user in the database!
            return null;
        }

        InviApplication app = InviApplication.getInstance();

        // Without authentication no request is made, and the number is not marked as tried, so it
        // is checked again later.
        if (!app.isAuthenticated()) {
            return null;
        }

        String inviUserId = null;

        try {
            // All '+' characters are removed only for the isNumeric test. The request body carries the
            // normalized number instead.
            String phoneClean = phone != null ? phone.replace("+", "") : null;
            if (phoneClean != null && StringUtils.isNumeric(phoneClean)) {
                JSONObject json = new JSONObject();
                json.put("phoneNumber", ContactPhotoHelper.normalizePhoneNumber(phone));

                // Looks like we have to check again!
                ServerHttpRequest idCheck = app.requestFactory.post("https://contacts-api.parlo.example/v3/contacts", json.toString()).useDefaultCredentials();
                if (idCheck.execute()) {
                    int statusCode = idCheck.statusCode;
                    // Any 2xx or 3xx status is accepted. optString yields an empty string, not
                    // null, when userId is absent.
                    if (statusCode >= 200 && statusCode < 400) {
                        try {
                            inviUserId = new JSONObject(idCheck.getResponseText()).optString("userId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            inviUserId = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while building or running the request leaves inviUserId null, which
            // sends the number to the tried branch.
            e.printStackTrace();
            inviUserId = null;
        }

        // The else branch below also runs when the user-id request failed, marking the number as
        // tried.
        if (!StringUtils.isBlank(inviUserId)) {
            // This phone number is connected to a registered user!

            try {

                // Requesting the user information
                String userInfoUrl = String.format("https://contacts-api.parlo.example/v3/users/%s", inviUserId);
                ServerHttpRequest userRequest = InviApplication.getInstance().requestFactory.get(userInfoUrl).useDefaultCredentials();

                if (userRequest.execute()) {
                    String message = userRequest.getResponseText();


                    if (StringUtils.isNotBlank(message)) {
                        // Ohh yes and we got user information
                        JSONObject userJson = new JSONObject(message);

                        UserDescriptor user = new UserDescriptor();
                        // First and last name are joined by a space, e.g. "Ana" and "" give "Ana
                        // ". When both parts are blank, displayName stays null and the phone serves as the
                        // thread title.
                        String name = userJson.optString("firstName") + " " + userJson.optString("lastName");

                        user.displayName = name;
                        if (StringUtils.isBlank(userJson.optString("firstName")) && StringUtils.isBlank(userJson.optString("lastName"))) {

                            user.displayName = null;
                            name = phone;
                        }
                        // Should never happen
                        if (StringUtils.isBlank(name)) {
                            name = "UNKNOWN";
                            Crashlytics.log(Log.WARN, TAG, "Could not find a display name from " + userJson);
                            user.displayName = name;
                        }
                        user.username = inviUserId;
                        user.phone = phone;
                        user.setChannelType(MessageDescriptor.ChannelType.INVI);
                        if (AvatarUtils.hasUserCoverPhoto(inviUserId)) {
                            user.setCoverPhotoUri(AvatarUtils.getUserCoverPhotoUri(inviUserId));
                        } else {
                            user.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
                        }
                        if (AvatarUtils.hasUserChatPhoto(inviUserId)) {

                            user.setChatPhotoUri(AvatarUtils.getUserChatPhotoUri(inviUserId));
                        } else {
                            user.setChatPhotoUri(null);
                        }

                        // Store user in local database
                        InviDatabaseHelper.getInstance().saveUser(user);

                        // Notify UI about the new user
                        UIEvents.sendChatAction();

                        // Lets try to update the SMS message thread and switch it to the INVI channel
                        long threadId = InviDatabaseHelper.getInstance().getThreadId(ContactPhotoHelper.normalizePhoneNumber(phone), MessageDescriptor.ChannelType.SMS);

                        // Only an existing SMS thread for the normalized phone is switched; a
                        // negative id means there is none. The thread then takes the user id as
                        // address, the resolved name as title and the user's cover photo.
                        if (threadId >= 0) {

                            ThreadDescriptor descriptor = InviDatabaseHelper.getInstance().getThreadById(threadId);

                            if (descriptor != null) {
                                descriptor.setChannelType(MessageDescriptor.ChannelType.INVI);
                                descriptor.setAddress(inviUserId);
                                descriptor.setChatTitle(name);
                                descriptor.setCoverPhotoUri(user.getCoverPhotoUri());

                                // Store in local database
                                InviDatabaseHelper.getInstance().saveOrUpdateThread(descriptor);

                                // Notify UI about the new thread
                                UIEvents.sendMessageReceived();
                            }
                        }
                    }
                }
            } catch (Exception e) {

                // A failure while fetching or storing the user is only printed. The number is not
                // marked as tried, so it is looked up again next time.
                e.printStackTrace();
            }
        } else {

            if (cacheStorage != null) {
                // No user id was found for this phone number.
                // Mark this number as tried so it is not checked again.

                try {
                    // The key's presence is what the check at the start tests.
                    cacheStorage.put("p" + phone + ":owner:tried", Boolean.TRUE);
                } catch (SnappydbException e) {
                    Log.e(TAG, "Unable to write to database that we already checked phone number " + phone);
                }
            }
        }

        // Nothing  to return
        return null;
    }
}
