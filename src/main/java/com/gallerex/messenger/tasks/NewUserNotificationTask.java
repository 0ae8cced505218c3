/*
 * Shows a notification, off the UI thread, that a contact has become a registered user. The name
 * stored for the contact's normalized phone decides whether anything is shown at all. The
 * descriptor built from params, with stored or default photos, only feeds the pending intent
 * attached to the notification.
 */
package com.gallerex.messenger.tasks;

import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.NotificationUtils;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;

import org.apache.commons.lang3.StringUtils;

public class NewUserNotificationTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = NewUserNotificationTask.class.getSimpleName();

    @Override
    protected Void doInBackground(String... params) {

        Context context = InviApplication.getInstance();

        // params must hold the username first and the phone second.
        String username = params[0];
        String phone = params[1];

        String name = InviDatabaseHelper.getInstance().getDisplayNameByNormalizedPhone(ContactPhotoHelper.normalizePhoneNumber(phone));
        // isEmpty stops only on null or an empty string, so a name made of spaces still passes,
        // and the phone is then shown instead, e.g. a name of " " with phone p gives p in both
        // title and text.
        if (StringUtils.isEmpty(name)) {
            Logger.log(TAG, "Unable to find a name for registered contact " + phone + " (normalized: " + ContactPhotoHelper.normalizePhoneNumber(phone));
            return null;
        }

        UserDescriptor descriptor = new UserDescriptor();
        descriptor.username = username;
        descriptor.displayName = name;
        descriptor.setChannelType(MessageDescriptor.ChannelType.INVI);
        descriptor.phone = phone;

        // A missing stored cover photo falls back to the default cover, while a missing chat photo
        // is left null.
        if (AvatarUtils.hasUserCoverPhoto(username)) {
            descriptor.setCoverPhotoUri(AvatarUtils.getUserCoverPhotoUri(username));
        } else {
            descriptor.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
        }
        if (AvatarUtils.hasUserChatPhoto(username)) {

            descriptor.setChatPhotoUri(AvatarUtils.getUserChatPhotoUri(username));
        } else {
            descriptor.setChatPhotoUri(null);
        }
        PendingIntent intent = NotificationUtils.createUserPendingIntent(context, descriptor);

        // Title and text both pick the phone over the name when the name is blank. The two
        // conditions are written in opposite order but choose the same value.
        String title = context.getString(R.string.new_user_notification_title, StringUtils.isBlank(name) ? phone : name);

        // The text goes first and the title second in the showNotification call.
        NotificationUtils.showNotification(context.getString(R.string.new_user_notification_text, !StringUtils.isBlank(name) ? name : phone), title, intent);

        return null;
    }
}
