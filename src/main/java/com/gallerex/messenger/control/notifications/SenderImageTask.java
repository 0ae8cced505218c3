/*
 * Resolves a path for the popup sender's picture in the background, from the chat avatar helper
 * for chat users or from the stored thumbnail by normalized phone for SMS and MMS senders. Picasso
 * then loads it into the service's sender image view, fitted, center-cropped and transformed for
 * chat photos. It reads the service's message field only when it runs.
 */
package com.gallerex.messenger.control.notifications;

import android.os.AsyncTask;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.transformations.ChatPhotoTransformation;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;

import org.apache.commons.lang3.StringUtils;

final class SenderImageTask extends AsyncTask
{
    final NotificationPopupService service;

    SenderImageTask(NotificationPopupService service)
    {
        super();
        this.service = service;
    }

    protected final Object doInBackground(Object[] params)
    {
        String imagePath = null;
        // Without an image view no lookup is done and the result is null.
        if (this.service.senderImage != null)
        {
            if (!this.service.message.isSmsOrMms())
            {
                imagePath = AvatarUtils.getUserChatPhotoUri(this.service.message.getSenderUsername());
            }
            else
            {
                imagePath = InviDatabaseHelper.getInstance()
                    .getThumbnailByNormalizedPhone(ContactPhotoHelper.normalizePhoneNumber(this.service.message.getSenderUsername()));
            }
        }

        return imagePath;
    }

    /**
     * Runs on the main thread. A null path falls back to the default drawable, which is also the
     * placeholder; without an image view nothing is shown.
     */
    protected final void onPostExecute(Object imagePathObj)
    {
        String imagePath = (String) imagePathObj;
        // A blank path (null, empty or whitespace) takes the fallback branch; a non-blank path
        // implies the image view was set, since a path is only looked up when it is.
        if (StringUtils.isNotBlank(imagePath))
        {
            Picasso.with(InviApplication.getInstance())
                .load(imagePath)
                .transform(new ChatPhotoTransformation())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.ic_default_dark_chat_photo)
                .into(this.service.senderImage, null);
        }
        else if (this.service.senderImage != null)
        {
            this.service.senderImage.setImageResource(R.drawable.ic_default_dark_chat_photo);
        }
    }
}
