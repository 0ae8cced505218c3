/*
 * Lets the user pick recipients from a searchable contact list and hands the choice back to the
 * hosting activity as its result. A loader fills the adapter with users and threads. Tapping a row
 * toggles its selection, updates a member summary and slides a bottom button in or out. Pressing
 * the button either finishes with one recipient, warning first when it has no phone number, or
 * opens a group dialog for several. createGroupChat takes the group's title and picture, may offer
 * SMS invites, and ends in finishWithGroup. The search field filters the adapter and can switch to
 * phone-number input, where a typed number also becomes a selectable contact.
 */
package com.gallerex.messenger.friends.contacts;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.chat.model.RecipientsData;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.service.SmsSender;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.klinker.android.send_message.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CreateChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<RecipientsData>, View.OnClickListener {

    public static final String TAG = CreateChatFragment.class.getName();

    /**
     * The loader is registered on the activity's loader manager, not the fragment's, so another
     * loader with this id in the same activity would be reused by initLoader instead of a new one
     * being created.
     */
    static final int RECIPIENTS_LOADER_ID = 100;

    public ContactsAdapter adapter;
    protected ViewGroup rootView;
    protected StickyListHeadersListView listView;
    protected ViewGroup createChatButton;
    public TextView createButtonText;
    protected TextView membersCountText;
    public SearchView searchView;

    /**
     * Assigned only in createChat when more than one recipient is selected, and stays null until
     * then.
     */
    private CreateGroupDialogFragment groupsDialog;

    private ChatLoaderReceiver refreshReceiver;


    /**
     * True while the search field takes phone-number input. The close button flips it, and
     * onQueryTextChange reads it to pick the idle icon (keyboard in phone mode, dialpad
     * otherwise).
     */
    boolean phoneKeypadMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built before the loader starts, because setRecipientsData writes straight
        // into it and may run before any view exists.
        adapter = new ContactsAdapter(getActivity());
        getActivity().getSupportLoaderManager().initLoader(RECIPIENTS_LOADER_ID, null, this);
        // A tap toggles the row. The list is redrawn only when toggleSelection reports a change,
        // and the button is shown whenever at least one recipient stays selected.
        adapter.listener = position -> {
            boolean change = adapter.toggleSelection(position);
            if(change){
                adapter.notifyDataSetChanged();
            }
            animateCreateButton(adapter.getSelectedCount() > 0);
        };

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated without a parent, so the root element's layout_ attributes are not
        // applied against the container.
        return inflater.inflate(R.layout.create_chat_view, null);
    }

    /**
     * When true, onCreateOptionsMenu clears the action bar title and expands the search view at
     * once instead of leaving it as an icon.
     */
    boolean isSearchEnabled() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item must already be in the menu passed in, because this method inflates none
        // itself.
        MenuItem actionSearch = menu.findItem(R.id.action_search);
        searchView = (SearchView)actionSearch.getActionView();
        if(searchView != null) {
            if(isSearchEnabled()){
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("");
                searchView.setIconified(false);
            }

            // icon
            final ImageView closeButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
             int padding = getResources().getDimensionPixelSize(R.dimen.navigation_button_drawable_padding);
            closeButton.setPadding(padding, padding, padding, padding);
            closeButton.setImageResource(R.drawable.ic_dialpad_white_36dp);
            closeButton.setVisibility(View.VISIBLE);



            searchView.setQueryHint(getString(R.string.search_contacts));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                // Makes sure the close icon is set once per non-empty stretch of typing rather
                // than on every keystroke. It is reset when the query becomes empty.
                private boolean closeIconShown = false;

                @Override
                public final boolean onQueryTextSubmit(String query) {
                    adapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public final boolean onQueryTextChange(String query) {
                    // An empty query clears the filter, drops any typed-number contact and
                    // restores the mode-switch icon.
                    if(StringUtils.isEmpty(query)){
                        adapter.getFilter().filter(query);
                        if(phoneKeypadMode) {
                            closeButton.setImageResource(R.drawable.ic_keyboard_white_36dp);
                        } else {
                            closeButton.setImageResource(R.drawable.ic_dialpad_white_36dp);
                        }
                        adapter.setPhoneContact(null);
                        closeButton.setVisibility(View.VISIBLE);
                        closeIconShown = false;


                    } else {
                        // A query of dialable characters, such as digits with a leading plus, is
                        // offered as an extra phone contact. A query that contains letters removes
                        // that entry before filtering.
                        if(PhoneNumberUtils.isGlobalPhoneNumber(query)) {
                            adapter.setPhoneContact(query);
                        } else {
                            adapter.setPhoneContact(null);
                        }
                        adapter.getFilter().filter(query);
                        if(!closeIconShown) {
                            closeIconShown = true;
                            closeButton.setImageResource(R.drawable.ic_close_white_36dp);
                        }

                    }

                    return true;
                }
            });

            // clears the query, or else switches between text and phone number input
            closeButton.setOnClickListener(v -> {
                // Order matters here: a non-empty query is only cleared, and the input mode
                // switches only on a tap with an empty query. setQuery("", false) does not submit,
                // and the resulting text change restores the mode icon.
                if(searchView.getQuery().length() > 0) {
                    searchView.setQuery("", false);
                } else if(phoneKeypadMode) {
                    phoneKeypadMode = false;
                    searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    closeButton.setImageResource(R.drawable.ic_dialpad_white_36dp);
                    searchView.setQueryHint(getString(R.string.search_contacts));
                } else {
                    phoneKeypadMode = true;
                    searchView.setInputType(InputType.TYPE_CLASS_PHONE);
                    closeButton.setImageResource(R.drawable.ic_keyboard_white_36dp);
                    searchView.setQueryHint(getString(R.string.type_a_phone_number));
                }
            });
        }


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is registered on each resume and removed in onPause, so refresh events
        // reach this fragment only while it is resumed.
        refreshReceiver = new ChatLoaderReceiver(this);
        UIEvents.registerReceiver(refreshReceiver, 999);
    }

    @Override
    public void onPause() {
        super.onPause();
        UIEvents.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = (ViewGroup)view.findViewById(R.id.root_view);
        listView = (StickyListHeadersListView)view.findViewById(R.id.stickylist_view);
        createChatButton = (ViewGroup)view.findViewById(R.id.create_chat_button);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)createChatButton.getLayoutParams();
        // "=-" assigns the negative height, which parks the button just below the bottom edge.
        // animateCreateButton later moves bottomMargin between this value and 0.
        params.bottomMargin =- params.height;
        createChatButton.setLayoutParams(params);
        createButtonText = (TextView)view.findViewById(R.id.tv_group_text_button);
        membersCountText = (TextView)view.findViewById(R.id.tv_chat_members_sum);
        listView.setAdapter(adapter);
        createChatButton.setOnClickListener(this);
    }

    /**
     * Recipients whose channelType is INVI count as app users, and every other recipient counts as
     * SMS. For example, 2 INVI and 1 SMS give the mixed text with 3, 2 and 1, a single SMS
     * recipient gives sms_user_text, and 3 SMS give sms_users_count_text with 3.
     */
    protected final void animateCreateButton(boolean shouldShow) {
        Collection<Recipient> recipients = adapter.getSelectedRecipients();
        int selectedContacts = recipients.size();
        int neededSize = selectedContacts + recipients.size();
        if(neededSize > 0) {
            int nInviUsers = 0;
            int nSmsUsers = 0;
            for(Recipient recipient : recipients) {
                if(recipient.channelType == MessageDescriptor.ChannelType.INVI) {
                    nInviUsers++;
                } else {
                    nSmsUsers++;
                }
            }
            if(nInviUsers > 0 && nSmsUsers == 0) {
                membersCountText.setText(getString(R.string.invi_users_count_text, nInviUsers));
            } else if(nSmsUsers > 0 && nInviUsers == 0) {
                if(nSmsUsers > 1) {
                    membersCountText.setText(getString(R.string.sms_users_count_text, nSmsUsers));
                } else {
                    membersCountText.setText(getString(R.string.sms_user_text, nSmsUsers));
                }
            } else {
                membersCountText.setText(getString(R.string.mixed_users_count_text, recipients.size(), nInviUsers, nSmsUsers));
            }
        } else {
            membersCountText.setText("");
        }

        updateCreateButtonText();

        // A running slide is cancelled so that quick toggles never leave two animators writing the
        // same margin.
        if(buttonAnimator != null){
            buttonAnimator.cancel();
            buttonAnimator = null;
        }

        int buttonSize = getResources().getDimensionPixelSize(R.dimen.create_chat_button_height);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)createChatButton.getLayoutParams();
        // The slide starts from the current margin, so reversing halfway continues from where the
        // button is. The list's bottom padding tracks buttonSize plus the margin: with a 56 px
        // button it is 0 at margin -56 and 56 at margin 0, which keeps the last rows above the
        // button.
        int startHeight = params.bottomMargin;
        int endHeight = shouldShow ? 0 : -buttonSize;

        buttonAnimator = ValueAnimator.ofInt(startHeight, endHeight).setDuration(150);

        buttonAnimator.addUpdateListener(animation -> {
            int value = (Integer)animation.getAnimatedValue();
            listView.setPadding(0, 0, 0, buttonSize + value);
            params.bottomMargin = value;
            createChatButton.requestLayout();
        });
        buttonAnimator.start();
    }

    private ValueAnimator buttonAnimator;


    /**
     * No selection or one selection shows the single-chat label, and two or more show the group
     * label.
     */
    public void updateCreateButtonText() {
        int neededSize = adapter.getSelectedCount();
        if(neededSize <= 1){
            createButtonText.setText(R.string.start_a_chat);
        }
        if(neededSize > 1){
            createButtonText.setText(R.string.start_a_group_chat);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_chat_button:
                createChat();
                break;
        }
    }

    /**
     * Only a count of 1 or more than 1 acts, so with nothing selected the tap does nothing. A
     * single recipient without a phone number gets a warning dialog whose OK still finishes with
     * that recipient.
     */
    public void createChat() {
        int size = adapter.getSelectedCount();
        if(size == 1) {
            if(adapter.getSelectedCount() > 0) {
                // Exactly one recipient is selected here, so the first element is the only one.
                Recipient recipient = adapter.getSelectedRecipients().iterator().next();
                if(StringUtils.isEmpty(recipient.phoneNumber)) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.invalid_sms_number_title).setIcon(R.drawable.ic_action_warning).setMessage(R.string.invalid_sms_number_message).setPositiveButton(R.string.ok, ViewRecipientClickListener.create(this, recipient)).setNegativeButton(R.string.cancel, CancelClickListener.getInstance()).show();
                } else {
                    finishWithRecipient(recipient);
                }
            } else {
                finishWithRecipient(adapter.getSelectedRecipients().iterator().next());
            }
        }
        if(size > 1) {
            groupsDialog = new CreateGroupDialogFragment();
            // The dialog is shown on the platform fragment manager of the activity, not on the
            // support one that this fragment uses.
            groupsDialog.show(getActivity().getFragmentManager(), "GROUPS");
        }
    }

    /**
     * The keyboard is hidden before finishing. The result carries the group flag false and the
     * recipient wrapped with Parceler.
     */
    private void finishWithRecipient(Recipient recipient) {
        if(getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }

        Intent intent = new Intent();
        intent.putExtra(".EXTRA_IS_GROUP_CHAT", false);
        intent.putExtra(IntentConsts.extraRecipient, Parcels.wrap(recipient));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public Loader<RecipientsData> onCreateLoader(int id, Bundle args) {
        return new RecipientsLoader(getActivity(), true);
    }

    @Override
    public void onLoadFinished(Loader loader, RecipientsData data) {
        setRecipientsData(loader, data);
    }
    /**
     * The lists are copied into new ArrayLists so the adapter does not hold the loader's own
     * lists. When a query is active, the filter is rerun with it so that fresh data still respects
     * the search; otherwise the adapter is only notified.
     */
    public void setRecipientsData(Loader<RecipientsData> loader, RecipientsData data) {
        List<UserDescriptor> users = data.users;
        adapter.users = new ArrayList<>(users);
        List<ThreadDescriptor> threads = data.threads;
        adapter.threads = new ArrayList<>(threads);
        if(searchView != null && !searchView.getQuery().toString().isEmpty()){
            if(adapter != null) {
                adapter.getFilter().filter(searchView.getQuery());
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // All four lists are emptied so the list stays blank until the loader delivers again.
        adapter.users.clear();
        adapter.filteredUsers.clear();
        adapter.threads.clear();
        adapter.filteredThreads.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * SMS recipients are removed from the selected collection in place, and those with a phone
     * number go into smsUsers. For example, 3 INVI and 2 SMS, one of them without a number, leave
     * 3 recipients and 1 SMS user, and the invite dialog appears. When no SMS recipient has a
     * number, the method finishes at once with what remains.
     */
    public final void createGroupChat(final String title, final Uri picUri) {

        Collection<Recipient> recipients = adapter.getSelectedRecipients();

        List<Recipient> smsUsers = new ArrayList<Recipient>();

        for(Iterator<Recipient> it = recipients.iterator(); it.hasNext(); ) {
            Recipient r = it.next();
            if(r.channelType == MessageDescriptor.ChannelType.SMS) {
                it.remove();

                if(StringUtils.isNotEmpty(r.phoneNumber)) {
                    smsUsers.add(r);
                }
            }
        }

        if(smsUsers.size() > 0) {
            // Both buttons end in finishWithGroup with the same non-SMS recipients. OK sends the
            // invites first.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.invite_group_members_with_sms_title)).setIcon(android.R.drawable.ic_dialog_info).setMessage(getString(R.string.invite_group_members_with_sms_message)).setPositiveButton(R.string.ok, SendMessagesClickListener.create(this, smsUsers, title, recipients, picUri)).setNegativeButton(R.string.cancel, ShareClickListener.create(this, title, recipients, picUri));
            builder.show();
        } else {
            finishWithGroup(title, recipients, picUri);
        }
    }

    /**
     * OK on the SMS invite dialog: invites the SMS users, then finishes with the group.
     */
    final void sendMessages(List<Recipient> smsUsers, String title, Collection<Recipient> recipients, Uri picUri) {
        SmsSender sender = new SmsSender(getActivity());
        String inviteText = getString(R.string.sms_group_invite_text);
        for(Recipient recipient : smsUsers) {
            // One SMS is sent to each user, with the number formatted by ContactPhotoHelper. The
            // toast then reports how many were sent.
            sender.send(new Message(inviteText, ContactPhotoHelper.formatNumber(recipient.phoneNumber)), null);
        }
        Toast.makeText(getActivity(), getString(R.string.sms_invitation_sent, smsUsers.size()), Toast.LENGTH_LONG).show();
        finishWithGroup(title, recipients, picUri);
    }

    /**
     * Cancel on the SMS invite dialog: finishes with the group without inviting.
     */
    final void callShareDialog(String title, Collection<Recipient> recipients, Uri picUri, DialogInterface dialog) {
        dialog.cancel();
        finishWithGroup(title, recipients, picUri);
    }

    /**
     * OK on the missing-number warning: finishes with that recipient.
     */
    final void viewRecipient(Recipient recipient) {
        finishWithRecipient(recipient);
    }

    /**
     * Cancel on the missing-number warning: only closes the dialog.
     */
    static void dismiss(DialogInterface dialog) {
        dialog.cancel();
    }

    /**
     * The result holds the group flag true, the title, the Parceler-wrapped recipients and the
     * picture Uri, which is passed through as given.
     */
    final void finishWithGroup(String title, Collection<Recipient> recipients, Uri picUri) {
        Intent intent = new Intent();
        intent.putExtra(".EXTRA_IS_GROUP_CHAT", true);
        intent.putExtra(".EXTRA_GROUP_TITLE", title);
        intent.putExtra(IntentConsts.extraRecipients, Parcels.wrap(recipients));
        intent.putExtra(IntentConsts.extraGroupOriginalPhotoUri, picUri);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Results are forwarded to the group dialog, which takes only a picked cover photo.
         // groupsDialog is only set once createChat has opened it for more than one recipient.
         if(groupsDialog != null) {
             groupsDialog.onActivityResult(requestCode, resultCode, data);
         }
    }
}
