/*
 * List adapter that shows recipients as rows with a photo, a name, a remove button and an
 * invitation-pending label. Callers fill the public recipients list, either directly or through
 * addRecipients. getView binds each row through a RecipientViewHolder kept in the row's tag.
 * Photos load through Picasso from the recipient's descriptor, falling back to its
 * fallbackDescriptor.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.transformations.ChatPhotoTransformation;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;

import java.util.ArrayList;
import java.util.Collection;

public final class RecipientAdapter extends BaseAdapter {

    /**
     * Public and mutable. Callers that change it must call notifyDataSetChanged so the list view
     * sees the new count and rows.
     */
    public final ArrayList<Recipient> recipients;
    private final LayoutInflater inflater;

    public RecipientAdapter(Context context) {
        this.recipients = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends in order and returns whether the list changed. The adapter is not notified here.
     */
    public final boolean addRecipients(Collection<? extends Recipient> newRecipients) {
        return recipients.addAll(newRecipients);
    }

    @Override
    public final int getCount() {
        return recipients.size();
    }

    public final Recipient getRecipient(int position) {
        return recipients.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getRecipient(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        RecipientViewHolder viewHolder;

        // A new row is inflated and its views looked up once. Recycled rows reuse the holder from
        // the tag, so every field below must be rebound on each call.
        if (convertView == null) {
            viewHolder = new RecipientViewHolder();
            convertView = inflater.inflate(R.layout.change_group_contact_item, parent, false);
            viewHolder.chatPhoto = (ImageView) convertView.findViewById(R.id.contact_chat_photo);
            viewHolder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
            viewHolder.removeButton = (ImageView) convertView.findViewById(R.id.remove_button);
            viewHolder.invitationPending =  (TextView) convertView.findViewById(R.id.invitation_pending_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RecipientViewHolder) convertView.getTag();
        }

        Recipient recipient = getRecipient(position);
        // Stays null when neither descriptor exists. Picasso then makes no request and shows the
        // placeholder.
        String photoUri = null;
        if(recipient.descriptor != null) {
            photoUri = recipient.descriptor.getChatPhotoUri();
        }
        else {
            if(recipient.fallbackDescriptor != null) {
                photoUri = recipient.fallbackDescriptor.getChatPhotoUri();
            }
        }

        // The photo is resized to chat_photo_height on both sides, center-cropped and drawn
        // through ChatPhotoTransformation.
        Picasso.with(InviApplication.getInstance())
                .load(photoUri)
                .transform(new ChatPhotoTransformation())
                .resizeDimen(R.dimen.chat_photo_height, R.dimen.chat_photo_height)
                .centerCrop()
                .placeholder(R.drawable.ic_default_dark_chat_photo)
                .into(viewHolder.chatPhoto, null);

        // Below, each recipient's userId must be non-null, because equalsIgnoreCase is called on
        // it; it is compared with the signed-in user's id ignoring case.
        viewHolder.contactName.setText(recipient.name);
        // the current user cannot be removed
        viewHolder.removeButton.setVisibility(getRecipient(position).userId.equalsIgnoreCase(Settings.userId.get()) ? View.GONE : View.VISIBLE);
        // Any channel other than INVI shows the invitation-pending label.
        viewHolder.invitationPending.setVisibility(getRecipient(position).channelType == ChannelType.INVI ? View.GONE : View.VISIBLE);

        return convertView;
    }

}
