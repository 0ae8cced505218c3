/*
 * Lets the user pick device contacts and invite them by SMS. A contacts loader fills the adapter,
 * and each tap toggles a contact in the adapter's selected set and slides an invite button in
 * while any contact is selected. Pressing the button sends one SMS per selected contact, greys the
 * button out, and then shows a sent label and finishes the activity after timed delays. A
 * broadcast receiver, which lives as long as the view, listens for invitation status changes,
 * hides the button again and reports a failed or sent status in a dialog.
 */
package com.gallerex.messenger.friends.contacts;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.service.SmsSender;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.gallerex.messenger.utils.contacts.model.ContactEntry;
import com.klinker.android.send_message.Message;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class InviteContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ContactEntry>>, View.OnClickListener, ItemCallback {

    InviteContactsAdapter adapter;
    StickyListHeadersListView listView;
    FrameLayout doneButton;
    TextView doneButtonText;

    @Override
    public void onLoadFinished(Loader<List<ContactEntry>> loader, List<ContactEntry> contacts) {
        // Contacts are appended only while the adapter reports no rows, so a later delivery onto a
        // filled list is ignored. Because addAll returns false for an empty result, an empty load
        // skips the redraw.
        if(adapter.getCount() == 0 && adapter.contacts.addAll(contacts)) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new InviteContactsAdapter(getActivity());
        adapter.selectionListener = this;
        setHasOptionsMenu(true);

        // Loader id 101 lives on the fragment's own loader manager.
        getLoaderManager().initLoader(101, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_contact, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (StickyListHeadersListView)view.findViewById(R.id.list_view);
        doneButton = (FrameLayout)view.findViewById(R.id.done_button);
        doneButtonText = (TextView)view.findViewById(R.id.done_button_text);
        doneButtonText.setText(R.string.invite_by_sms);
        doneButton.setBackgroundResource(R.drawable.start_group_selector);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)doneButton.getLayoutParams();
        // The negative height parks the button below the bottom edge until animateDoneButton
        // slides it to margin 0.
        params.bottomMargin =- params.height;
        doneButton.setLayoutParams(params);

        doneButton.setOnClickListener(this);

        // The receiver is created and registered with the view and unregistered in onDestroyView,
        // so it is recreated each time the view is rebuilt.
        inviteReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context context, Intent intent) {
                animateDoneButton(false);
                doneButtonText.setText(R.string.invite_by_sms);
                doneButton.setBackgroundResource(R.drawable.start_group_selector);
                // The status extra must hold the name of an InviteStatus constant, because valueOf
                // throws for null or for any other string. Statuses other than these two only
                // reset the button.
                InviteStatus status = InviteStatus.valueOf(intent.getStringExtra(IntentConsts.sendingInviteStatus));
                if(status == InviteStatus.INVITE_FAILED) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.invitation_failed_title).setIcon(R.drawable.failed_button).setMessage(R.string.invitation_failed_message).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                } else if(status == InviteStatus.INVITE_SENT) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.invitation_sent_title).setIcon(R.drawable.like).setMessage(R.string.invitation_sent_message).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(IntentConsts.invitationSendingStatusChangeAction);
        getActivity().registerReceiver(inviteReceiver, intentFilter);


        listView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem actionSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)actionSearch.getActionView();
        if(searchView != null) {
            searchView.setQueryHint("Search Contacts");
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public final boolean onQueryTextSubmit(String query) {
                    adapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public final boolean onQueryTextChange(String query) {
                    // The filter runs on every keystroke, including an empty query, as well as on
                    // submit.
                    adapter.getFilter().filter(query);
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private ValueAnimator buttonAnimator;

    /**
     * This follows the same slide as the chat screen's button: any running animator is cancelled,
     * the slide starts from the current margin, and the list padding follows buttonSize plus the
     * margin so the rows stay above the button.
     */
    private void animateDoneButton(boolean shouldShow) {
        if(buttonAnimator != null) {
            buttonAnimator.cancel();
            buttonAnimator = null;
        }

        final int buttonSize = getResources().getDimensionPixelSize(R.dimen.create_chat_button_height);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)doneButton.getLayoutParams();
        int startHeight = params.bottomMargin;
        int endHeight = shouldShow ? 0 : -buttonSize;

        // The duration is taken from a resource integer rather than a fixed value.
        buttonAnimator = ValueAnimator.ofInt(startHeight, endHeight).setDuration(getResources().getInteger(R.integer.ripple_animation_time));

        buttonAnimator.addUpdateListener(animation -> {
            int value = (Integer)animation.getAnimatedValue();
            listView.setPadding(0, 0, 0, buttonSize + value);
            params.bottomMargin = value;
            doneButton.requestLayout();
        });

        buttonAnimator.start();
    }

    @Override
    public Loader<List<ContactEntry>> onCreateLoader(int id, Bundle args) {
        return new ContactsLoader(getActivity());
    }


    @Override
    public void onLoaderReset(Loader<List<ContactEntry>> loader) {
        adapter.contacts.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.done_button:
                SmsSender sender = new SmsSender(getActivity());
                final String inviteText = getString(R.string.invite_text);
                // The button is disabled so that a second tap cannot send the invites twice.
                doneButton.setEnabled(false);
                doneButtonText.setText(R.string.sending_invite_by_sms);
                doneButton.setBackgroundResource(R.color.gray_lite);
                // The count is taken before sending so the delayed label can choose between the
                // singular and plural text.
                final int size = adapter.getSelectedContacts().size();
                for(ContactEntry contact : adapter.getSelectedContacts()) {
                    sender.send(new Message(inviteText, ContactPhotoHelper.formatNumber(contact.phoneNumber)), null);
                }
                adapter.contacts = adapter.filteredContacts;
                adapter.notifyDataSetChanged();
                // One second after sending, the label switches to the sent text. The activity
                // finishes 1.5 s later, about 2.5 s in total, unless the user left it before.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        doneButton.setBackgroundResource(R.color.done_button_color);
                        if(size > 1) {
                            doneButtonText.setText(R.string.sms_invitations_sent);
                        } else {
                            doneButtonText.setText(R.string.sms_invitation_sent);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if(getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        }, 1500L);

                    }
                }, 1000);

                break;
        }
    }

    private BroadcastReceiver inviteReceiver;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the registration in onViewCreated, so each view registers and
        // removes its own receiver exactly once.
        getActivity().unregisterReceiver(inviteReceiver);
    }

    @Override
    public final void onItemSelected(int position) {
        // A contact already in the set is removed, which always counts as a change. Otherwise the
        // redraw depends on add reporting that the contact was added.
        ContactEntry contact = adapter.getContact(position);
        boolean changed;
        if(adapter.selectedContacts.contains(contact)) {
            adapter.selectedContacts.remove(contact);
            changed = true;
        } else {
            changed = adapter.selectedContacts.add(adapter.getContact(position));
        }
        if(changed) {
            adapter.notifyDataSetChanged();
        }
        // The button slides in while at least one contact is selected and hides once the set is
        // empty.
        animateDoneButton(adapter.getSelectedContacts().size() > 0);
    }
}
