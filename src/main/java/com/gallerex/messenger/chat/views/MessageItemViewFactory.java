/*
 * Builds message rows by deciding first on the message type and then, for new messages, on the
 * attached content type. createView and getViewType repeat the same decision, so each view type
 * number always pairs with one holder class. Text is 0, picture 1, audio 2, video 3 and group
 * system 4, and getViewTypeCount reports 5 to cover them. An item that is not a MessageDescriptor
 * fails at the cast. Message types outside the listed cases throw IllegalArgumentException in both
 * methods.
 */
package com.gallerex.messenger.chat.views;

import android.content.Context;

import com.gallerex.messenger.chat.model.AbsChatItemModel;
import com.gallerex.messenger.chat.model.messagetypes.audio.AudioMessageView;
import com.gallerex.messenger.chat.model.messagetypes.group.GroupSystemMessageView;
import com.gallerex.messenger.chat.model.messagetypes.picture.PictureMessageView;
import com.gallerex.messenger.chat.model.messagetypes.text.view.TextMessageView;
import com.gallerex.messenger.chat.model.messagetypes.video.VideoMessageView;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.utils.media.ContentType;
import com.gallerex.messenger.view.widgets.catalog.CatalogViewHolder;

public final class MessageItemViewFactory implements ChatItemViewFactory<MessageDescriptor> {

    @Override
    public CatalogViewHolder<MessageDescriptor> createView(Context context, AbsChatItemModel item) {

        // Throws ClassCastException when the item is not a MessageDescriptor.
        final MessageDescriptor messageDescriptor = (MessageDescriptor)item;

        CatalogViewHolder<MessageDescriptor> holder = null;

        final MessageDescriptor.MessageType type = messageDescriptor.getType();

        // Switching on an enum throws NullPointerException if getType returns null.
        switch (type) {

            // Direct and group messages both pick their holder from the content type.
            case NewMessage:
            case NewGroupMessage:

                final ContentType mimeType = messageDescriptor.getMimeType();



                // With no content type, the message is shown as plain text.
                if (mimeType == null) {

                    holder = new TextMessageView(context);

                } else {

                    switch (mimeType) {

                        case IMAGE_JPEG:
                        case IMAGE_JPG:
                        case IMAGE_BMP:
                        case IMAGE_PNG:
                        case IMAGE_GIF:

                            holder = new PictureMessageView(context);

                            break;

                        case VIDEO_MP4:
                        case VIDEO_3GPP:

                            holder = new VideoMessageView(context);

                            break;

                        case AUDIO_MPEG:
                        case AUDIO_MP3:
                        case AUDIO_AAC:
                        case AUDIO_3GPP:
                            holder = new AudioMessageView(context);

                            break;

                        // Any other content type falls back to the text view, which matches view
                        // type 0 below.
                        default:

                            holder = new TextMessageView(context);

                            break;
                    }
                }

                break;


            // All group events share one system-message view.
            case GroupMemberJoining:
            case GroupMemberRemoval:
            case GroupMemberLeaving:
            case GroupRemoval:
            case GroupCoverEdition:
            case GroupEdition:

                holder = new GroupSystemMessageView(context);

                break;

            // Other types are rejected here and also in getViewType, so the two methods fail on
            // the same input.
            default:
                throw new IllegalArgumentException();
        }

        return holder;
    }

    @Override
    public int getViewType(AbsChatItemModel item) {

        final MessageDescriptor messageDescriptor = (MessageDescriptor)item;

        // The -1 is never returned, because every branch below either assigns a value or throws.
        int viewType = -1;

        final MessageDescriptor.MessageType type = messageDescriptor.getType();

        switch (type) {

            case NewMessage:
            case NewGroupMessage:

                final ContentType mimeType = messageDescriptor.getMimeType();


                if (mimeType == null) {

                    // 0 pairs with TextMessageView in createView.
                    viewType = 0;

                } else {

                    switch (mimeType) {

                        case IMAGE_JPEG:
                        case IMAGE_JPG:
                        case IMAGE_BMP:
                        case IMAGE_PNG:
                        case IMAGE_GIF:

                            // 1 pairs with PictureMessageView.
                            viewType = 1;

                            break;

                        case VIDEO_MP4:
                        case VIDEO_3GPP:

                            // Video gets 3 and audio gets 2, so the numbers do not follow the case
                            // order. Each number must still match the holder that createView
                            // builds for that case.
                            viewType = 3;

                            break;

                        case AUDIO_MPEG:
                        case AUDIO_MP3:
                        case AUDIO_AAC:
                        case AUDIO_3GPP:

                            viewType = 2;

                            break;

                        default:

                            viewType = 0;

                            break;
                    }
                }

                break;


            case GroupMemberJoining:
            case GroupMemberRemoval:
            case GroupMemberLeaving:
            case GroupRemoval:
            case GroupCoverEdition:
            case GroupEdition:

                // 4 pairs with GroupSystemMessageView.
                viewType = 4;

                break;

            default:
                throw new IllegalArgumentException();
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // This count covers view types 0 through 4; a branch that introduces a new number needs
        // this raised as well.
        return 5;
    }
}
