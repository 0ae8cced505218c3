/*
 * Inbox row view that shows one conversation's photo, title, relative date, last-message snippet,
 * unread badge and quick-action buttons, and turns taps on those buttons into in-app broadcasts.
 * The adapter or setViewData binds a ThreadDescriptor into the thread field and registers this
 * view as the click listener on all three buttons. Every handler reads that field, so it acts on
 * whichever thread was bound last. Each action sends an ".ACTION_CHAT_SETTINGS" broadcast carrying
 * the thread wrapped by Parceler and an option number, confined to this app's package. The
 * overflow button opens a popup menu whose items are trimmed to fit the thread.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.transformations.CoverPhotoTransformation;
import com.gallerex.messenger.utils.Analytics;
import com.gallerex.messenger.utils.TimeUtils;

import org.parceler.Parcels;

import org.apache.commons.lang3.StringUtils;

public class ThreadItemView extends LinearLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    final TextView titleView;
    final ImageView userPhoto;
    final TextView dateView;
    final TextView snippetView;
    final TextView unreadCountView;
    /**
     * Inner row whose tag points back to this view, and whose X offset every bind resets to 0.
     */
    public final View threadRow;
    final Button callButton;
    final ImageButton secondaryActionButton;
    final ImageButton expandActionsButton;

    /**
     * The conversation bound last. It is null until the first bind, and every click handler
     * dereferences it.
     */
    ThreadDescriptor thread;

    public ThreadItemView(Context context) {
        super(context);
        // Inflated with this view as root, so the layout's views become its children and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.inbox_list_item, this);
        titleView = (TextView) findViewById(R.id.name);
        userPhoto = (ImageView) findViewById(R.id.user_cover_photo);
        dateView = (TextView) findViewById(R.id.date);
        snippetView = (TextView) findViewById(R.id.snippet);
        unreadCountView = (TextView) findViewById(R.id.unread_count);
        threadRow = findViewById(R.id.thread);
        callButton = (Button) findViewById(R.id.btn_quick_action_call);
        secondaryActionButton = (ImageButton) findViewById(R.id.btn_second_quick_action);
        expandActionsButton = (ImageButton) findViewById(R.id.btn_expand_inbox_quick_actions);
        // Tagging the row with this view lets code that holds only the row get back to the bound
        // thread through getThread.
        threadRow.setTag(this);
    }

    public ImageView getUserPhoto() {
        return userPhoto;
    }

    public ThreadDescriptor getThread() {
        return thread;
    }

    /**
     * Dispatches on the clicked view's id so one listener serves all three buttons, and a click
     * with any other id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (R.id.btn_quick_action_call == v.getId()) {
            Analytics.logEvent("24_InboxChatActionsCallTapped");
            // setPackage limits delivery to receivers inside this app, and Parcels.wrap makes the
            // thread fit in the intent extra. The call button sends option 1.
            InviApplication.getContext()
                                                  .sendBroadcast(
                                                          new Intent(".ACTION_CHAT_SETTINGS")
                                                                  .putExtra(".EXTRA_CHAT_SETTINGS_THREAD", Parcels.wrap(thread))
                                                                  .putExtra(".EXTRA_CHAT_SETTING_OPTION", 1)
                                                                  .setPackage(InviApplication.getContext().getPackageName()));
        } else if (R.id.btn_second_quick_action == v.getId()) {
            // A group thread sends option 4 and logs a settings event, while a one-to-one thread
            // sends option 6 with no event, matching the settings or photo icon that setViewData
            // chose.
            if (thread.isGroup()) {
                Analytics.logEvent("27_InboxChatActionsSettingsTapped");
                InviApplication.getContext()
                                                      .sendBroadcast(
                                                              new Intent(".ACTION_CHAT_SETTINGS")
                                                                      .putExtra(".EXTRA_CHAT_SETTINGS_THREAD", Parcels.wrap(thread))
                                                                      .putExtra(".EXTRA_CHAT_SETTING_OPTION", 4)
                                                                      .setPackage(InviApplication.getContext().getPackageName()));
            } else {
                InviApplication.getContext()
                                                      .sendBroadcast(
                                                              new Intent(".ACTION_CHAT_SETTINGS")
                                                                      .putExtra(".EXTRA_CHAT_SETTINGS_THREAD", Parcels.wrap(thread))
                                                                      .putExtra(".EXTRA_CHAT_SETTING_OPTION", 6)
                                                                      .setPackage(InviApplication.getContext().getPackageName()));
            }
        } else if (R.id.btn_expand_inbox_quick_actions == v.getId()) {
            // A new menu is built on every tap, so its items always reflect the thread's current
            // flags. It is anchored to the expand button.
            final PopupMenu popupMenu = new PopupMenu(getContext(), expandActionsButton);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.inflate(R.menu.inbox_quick_actions);

            // For a muted thread the same mute item is relabelled, and onMenuItemClick handles
            // both states under one id.
            if (thread.isMuted()) {
                popupMenu.getMenu()
                         .findItem(R.id.item_action_mute)
                         .setTitle(R.string.unmute);
            }

            // The force-SMS item stays only for one-to-one threads on the INVI channel. A group
            // INVI thread or a thread on any other channel loses it.
            if (thread.getChannelType() != MessageDescriptor.ChannelType.INVI ||
                thread.isGroup()) {
                popupMenu.getMenu()
                         .removeItem(R.id.item_action_force_sms);
            } else {
                // A thread that is already forced sees the undo label on the same item.
                if (thread.isSmsMmsForced()) {
                    popupMenu.getMenu()
                             .findItem(R.id.item_action_force_sms)
                             .setTitle(R.string.un_force_sms_chat);
                }
            }

            // Only allow adding to contacts when the peer is not from the device and it's not a group
            if (thread.isFromDevice() || thread.isGroup()) {
                popupMenu.getMenu()
                         .removeItem(R.id.item_action_add_to_contacts);
            }

            popupMenu.show();
        }
    }

    /**
     * Binds a thread to this row in the same steps that ThreadListAdapter.getView performs inline.
     * item must be non-null because its getters are called right away.
     */
    public final void setViewData(ThreadDescriptor item) {
        thread = item;
        // Clears any horizontal offset a reused row kept, so it lines up at its normal position.
        threadRow.setX(0);

        // Load the contact's photo.
        final String uri = item.getCoverPhotoUri();
        if (uri != null) {
            Picasso.with(this.getContext())
                    .load(uri)
                    .fit()
                    .centerCrop()
                    .transform(new CoverPhotoTransformation())
                    .placeholder(R.drawable.invi_cover_photo_placeholder)
                    .into(userPhoto, null);
        } else {
            // No photo: a null path cancels the load a recycled row may still have running and
            // shows the placeholder instead of the previous thread's photo.
            Picasso.with(this.getContext()).load((String) null).placeholder(R.drawable.invi_cover_photo_placeholder).into(userPhoto, null);
        }

        final String addressName = item.getTitleOrGroupName();
        titleView.setText(addressName);

        // Converts the last-modified time into relative wording for the date label.
        final String relativeTimeStamp = TimeUtils.formatRelativeTime(item.getLastModifiedDate());
        dateView.setText(relativeTimeStamp);

        CharSequence snippetSpannable = item.getLastMessageSnippetSpannable();
        snippetView.setText(snippetSpannable);

        // Examples of the badge: 0 hides it and frees its space, 42 shows "42", and 150 shows
        // "99+".
        int unreadMessageCount = item.getUnreadMessageCount();
        if (unreadMessageCount == 0) {
            unreadCountView.setVisibility(View.GONE);
        } else {
            unreadCountView.setVisibility(View.VISIBLE);
            if (unreadMessageCount <= 99) {
                unreadCountView.setText(String.valueOf(unreadMessageCount));
            } else {
                unreadCountView.setText("99+");
            }
        }

        // Don't show the call button for group threads and for the thread with address "28".
        if (thread.isGroup() ||
            StringUtils.equals(thread.getAddress(), "28")) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
            StringUtils.isNotEmpty(thread.getUnNormalizedPhone());
        }

        // The second button's icon follows the same group check that onClick uses to pick its
        // option.
        if (thread.isGroup()) {
            secondaryActionButton.setImageResource(R.drawable.ic_settings_grey600_36dp);
        } else {
            secondaryActionButton.setImageResource(R.drawable.ic_photo_grey600_36dp);
        }

        // Registering again on each bind does no harm because the listener is always this view.
        callButton.setOnClickListener(this);
        secondaryActionButton.setOnClickListener(this);
        expandActionsButton.setOnClickListener(this);
    }

    /**
     * Returns true for the four handled items, which tells PopupMenu the click was consumed. Any
     * other id returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.item_action_mute:
                // Mute or unmute peer.
                String chatType = thread.isGroup() ? "group" : "ooo";
                // is_muted logs the state the tap asks for, the inverse of the current flag, so a
                // muted thread logs false.
                Analytics.logEvent("26_InboxChatActionsMuteTapped", "is_muted", !thread.isMuted(), "type", chatType);
                // Option 2 is sent for both mute and unmute, so one option serves both directions.
                InviApplication.getContext()
                                                      .sendBroadcast(
                                                              new Intent(".ACTION_CHAT_SETTINGS")
                                                                      .putExtra(".EXTRA_CHAT_SETTINGS_THREAD", Parcels.wrap(thread))
                                                                      .putExtra(".EXTRA_CHAT_SETTING_OPTION", 2)
                                                                      .setPackage(InviApplication.getContext().getPackageName()));
                returnValue = true;
                break;
            case R.id.item_action_delete:
                // Delete logs its event, then sends option 3.
                Analytics.logEvent("25_InboxChatActionsDeleteTapped");
                InviApplication.getContext()
                                                      .sendBroadcast(
                                                              new Intent(".ACTION_CHAT_SETTINGS")
                                                                      .putExtra(".EXTRA_CHAT_SETTINGS_THREAD", Parcels.wrap(thread))
                                                                      .putExtra(".EXTRA_CHAT_SETTING_OPTION", 3)
                                                                      .setPackage(InviApplication.getContext().getPackageName()));
                returnValue = true;
                break;
            case R.id.item_action_force_sms:
                // Force-SMS sends option 5 and can only be reached where onClick kept the item in
                // the menu.
                Analytics.logEvent("117_InboxChatActionsSMSOnlyTapped");
                // Send message through SMS even though peer is an invi user
                InviApplication.getContext()
                                                      .sendBroadcast(
                                                              new Intent(".ACTION_CHAT_SETTINGS")
                                                                      .putExtra(".EXTRA_CHAT_SETTINGS_THREAD", Parcels.wrap(thread))
                                                                      .putExtra(".EXTRA_CHAT_SETTING_OPTION", 5)
                                                                      .setPackage(InviApplication.getContext().getPackageName()));
                returnValue = true;
                break;
            // Add-to-contacts sends option 7 without an analytics event.
            case R.id.item_action_add_to_contacts:
                // Add thread as a new contact
                InviApplication.getContext()
                                                      .sendBroadcast(
                                                              new Intent(".ACTION_CHAT_SETTINGS")
                                                                      .putExtra(".EXTRA_CHAT_SETTINGS_THREAD", Parcels.wrap(thread))
                                                                      .putExtra(".EXTRA_CHAT_SETTING_OPTION", 7)
                                                                      .setPackage(InviApplication.getContext().getPackageName()));
                returnValue = true;
                break;
        }

        return returnValue;
    }
}
