/*
 * Forwards one message to several recipients off the UI thread. A media attachment with no remote
 * location yet is uploaded once, addressed to the first recipient, and its remote path is written
 * back into the message; then a descriptor is built for each recipient and handed to the service.
 * The result is the number of recipients sent to, 0 when the message kind cannot be forwarded, or
 * -1 when audio preparation or an upload fails, and onPostExecute turns it into a toast. The
 * service reference is used during the background run and released after it.
 */
package com.gallerex.messenger.tasks;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.chat.model.messagetypes.MultiMessage;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.BitmapUtils;
import com.gallerex.messenger.utils.JSON.messages.AudioMessage;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.TextMessage;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.media.AudioPlayer;
import com.gallerex.messenger.utils.media.ContentType;

import org.apache.commons.lang3.StringUtils;

import java.io.File;

public class ForwardMultiMessageTask extends AsyncTask<MultiMessage, Void, Integer> {

    private static final String TAG = ForwardMultiMessageTask.class.getName();
    /**
     * Set in the constructor and read in the background send loop, then cleared in onPostExecute
     * once sending is done.
     */
    InviService service;

    public ForwardMultiMessageTask(InviService service) {
        this.service = service;
    }

    @Override
    protected Integer doInBackground(MultiMessage... multiMessages) {
        return forwardMessages(multiMessages);
    }

    @Override
    protected void onPostExecute(Integer addedCount) {
        service = null;
        // -1 shows no toast; the upload paths report their failure through UIEvents before
        // returning it.
        if (addedCount != -1) {
            if (addedCount == 0) {
                // All went wrong
                Toast.makeText(InviApplication.getInstance(), InviApplication.getInstance().getString(R.string.multi_share_error_msg), Toast.LENGTH_LONG).show();
            } else {
                // The format string receives the number of recipients the message was handed to,
                // e.g. 3 recipients with one skipped SMS give 2.
                Toast.makeText(InviApplication.getInstance(), String.format(InviApplication.getInstance().getString(R.string.multi_share_done_msg), addedCount), Toast.LENGTH_LONG).show();
            }
        }
        super.onPostExecute(addedCount);
    }


    private Integer forwardMessages(MultiMessage... messages) {
        int skips = 0;
        // Only the first MultiMessage passed to execute is used.
        MultiMessage multiMessage = messages[0];

        MessageDescriptor message = multiMessage.messageDescriptor;

        AudioPlayer.reset();
        // A false result from prepare ends the task with -1 before anything is uploaded or sent.
        if (!AudioPlayer.prepare(message)) {
            return -1;
        }
        PackageManager packageManager = InviApplication.getInstance().getPackageManager();
        // Checked once per run and used only to decide whether SMS recipients can be sent to.
        boolean hasTelephony  = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        ContentType contentType = message.getMimeType();

        // recipients must hold at least one entry, and its address goes with every upload below.
        Recipient firstRecipient = multiMessage.recipients.iterator().next();

        if (contentType != null && (contentType.equals(ContentType.VIDEO_MP4) || contentType.equals(ContentType.VIDEO_3GPP))) {
            boolean uploadFailed = false;
            VideoMessage videoMessage = message.asVideoMessage();

            // The video is uploaded only when its remote path is blank; otherwise the existing remote
            // file is reused.
            if (StringUtils.isBlank(videoMessage.getRemoteFilePath())) {
                File mediaPath = new File(videoMessage.getFilePath());
                try {
                    String remotePath = InviService.uploadAttachment(mediaPath, contentType, firstRecipient.address);
                    // A blank returned path counts as a failed upload and aborts the forward for all
                    // recipients.
                    if (StringUtils.isBlank(remotePath)) {
                        uploadFailed = true;
                    } else {
                        videoMessage.setRemoteFilePath(remotePath);
                        message.setAbstractMessage(videoMessage);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    uploadFailed = true;
                }
                if (uploadFailed) {
                    Log.e(TAG, String.format("Failed to upload attachment %s", mediaPath.getAbsolutePath()));
                    UIEvents.sendMessageFailed(message, MessageDescriptor.SendingFailureReason.FAILED_UPLOAD_ATTACHMENT);
                    return -1;
                }
            }

        } else if (contentType != null && (contentType.equals(ContentType.IMAGE_JPEG) || contentType.equals(ContentType.IMAGE_JPG) || contentType.equals(ContentType.IMAGE_PNG) || contentType.equals(ContentType.IMAGE_BMP) || contentType.equals(ContentType.IMAGE_GIF))) {


            boolean uploadFailed = false;
            PictureMessage pictureMessage = message.asPictureMessage();

            if (StringUtils.isBlank(pictureMessage.getImageRemoteUri())) {
                Bitmap.CompressFormat compressFormat = BitmapUtils.toCompressFormat(contentType);
                // Images are first written to a temporary file in the format that matches the
                // content type, and that file is deleted once the upload returns a path.
                File mediaPath = BitmapUtils.saveTempImageFile(pictureMessage.getImageUri(), compressFormat);
                try {

                    String remotePath = InviService.uploadAttachment(mediaPath, contentType, firstRecipient.address);
                    if (StringUtils.isBlank(remotePath)) {
                        uploadFailed = true;
                    } else {
                        pictureMessage.setImageRemoteUri(remotePath);
                        message.setAbstractMessage(pictureMessage);
                        mediaPath.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    uploadFailed = true;
                }

                if (uploadFailed) {
                    Log.e(TAG, String.format("Failed to upload attachment %s", mediaPath.getAbsolutePath()));
                    UIEvents.sendMessageFailed(message, MessageDescriptor.SendingFailureReason.FAILED_UPLOAD_ATTACHMENT);
                    return -1;
                }
            }
        } else if (contentType != null && (contentType.equals(ContentType.AUDIO_MPEG) || contentType.equals(ContentType.AUDIO_MP3) || contentType.equals(ContentType.AUDIO_AAC) || contentType.equals(ContentType.AUDIO_3GPP))) {


            boolean uploadFailed = false;
            AudioMessage audioMessage = message.asAudioMessage();

            // Audio follows the same rule as video: it is uploaded only when no remote path is
            // stored, and any failure returns -1 after a FAILED_UPLOAD_ATTACHMENT event.
            if (StringUtils.isBlank(audioMessage.getRemoteFilePath())) {

                File mediaPath = new File(audioMessage.getFilePath());

                try {

                    String remotePath = InviService.uploadAttachment(mediaPath, contentType, firstRecipient.address);
                    if (StringUtils.isBlank(remotePath)) {
                        uploadFailed = true;
                    } else {
                        audioMessage.setRemoteFilePath(remotePath);
                        message.setAbstractMessage(audioMessage);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    uploadFailed = true;
                }

                if (uploadFailed) {
                    Log.e(TAG, String.format("Failed to upload attachment %s", mediaPath.getAbsolutePath()));
                    UIEvents.sendMessageFailed(message, MessageDescriptor.SendingFailureReason.FAILED_UPLOAD_ATTACHMENT);
                    return -1;
                }
            }
        } else if (message.getAbstractMessage() == null || (contentType == null && !(message.getAbstractMessage() instanceof TextMessage))) {
            return 0;
        }

        boolean failedMissingSmsNoticeShown = false;
        MessageDescriptor destination;

        for (Recipient recipient : multiMessage.recipients) {
            // A descriptor is built from the source message for each recipient, then given that
            // recipient's channel and address as a new outgoing message.
            destination = MessageFactory.createForwardedOutgoingMessage(message);
            destination.setType(MessageDescriptor.MessageType.NewMessage);
            destination.setChannelType(recipient.channelType);
            destination.setAddress(recipient.address);

            // SMS recipients on a device without telephony are counted in skips instead of being
            // sent to, and the first of them also raises a failure event for its descriptor.
            if (recipient.channelType == MessageDescriptor.ChannelType.SMS && !hasTelephony) {
                // skip send not possible
                skips++;
                if (!failedMissingSmsNoticeShown) {
                    failedMissingSmsNoticeShown = true;
                    // Sending this failure only once a loop
                    UIEvents.sendMessageFailed(destination, MessageDescriptor.SendingFailureReason.NO_TELEPHONY_SERVICE);
                }
                continue;
            }
            // Previews are created before the descriptor is handed to the service.
            destination.createPreviews();
            service.sendMessage(destination);
        }

        // Counts every recipient that was not skipped, e.g. 4 recipients with 4 SMS skips give 0,
        // which onPostExecute shows as the error toast.
        return multiMessage.recipients.size() - skips;
    }
}
