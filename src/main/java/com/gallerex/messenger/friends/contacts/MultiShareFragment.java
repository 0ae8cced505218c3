/*
 * Forwards one existing message to several recipients, using CreateChatFragment's adapter and
 * create button with search turned off. The message travels in the fragment arguments, and
 * recipients come from a RecipientsLoader. Once the recipients are set, a chat-alive query is
 * sent. A receiver registered in onCreate and removed in onDestroy handles the chat-exist
 * broadcast by marking the returned thread as active and selecting the first row. createChat hands
 * the message and the selected recipients to ForwardMultiMessageTask, then closes the activity.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.chat.model.RecipientsData;
import com.gallerex.messenger.chat.model.messagetypes.MultiMessage;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.tasks.ForwardMultiMessageTask;
import com.gallerex.messenger.utils.Analytics;

import java.util.Collection;

import org.parceler.Parcels;

public final class MultiShareFragment extends CreateChatFragment {

    private MessageDescriptor message;
    private BroadcastReceiver chatExistReceiver;

    public static MultiShareFragment newInstance(MessageDescriptor messageDescriptor) {
        MultiShareFragment multiShareFragment = new MultiShareFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_MESSAGE", messageDescriptor);
        multiShareFragment.setArguments(args);
        return multiShareFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back what newInstance stored, so the fragment must be created through newInstance
        // or the arguments are missing.
        message = getArguments().getParcelable("EXTRA_MESSAGE");
        Analytics.logEvent("91_MultishareOpened");

        chatExistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ThreadDescriptor existingThread = Parcels.unwrap(intent.getParcelableExtra(IntentConsts.MultiShare.existingThreadExtra));
                // activeThread is overwritten even with null. Only a non-null thread turns the
                // active row on, and it is removed from threads so it is not listed twice.
                adapter.activeThread = existingThread;
                if (adapter.activeThread != null) {
                    adapter.hasActiveThread = true;
                    adapter.threads.remove(existingThread);
                }
                // Row 0 is toggled, and the list refreshed only when toggleSelection reports a
                // change. The create button then follows whether anything is selected.
                if (adapter.toggleSelection(0)) {
                    adapter.notifyDataSetChanged();
                }
                animateCreateButton(adapter.getSelectedCount() > 0);
            }
        };
        // Pairs with the unregister in onDestroy. Both calls go through getActivity() and must
        // reach the same activity.
        getActivity().registerReceiver(chatExistReceiver, new IntentFilter(".ACTION_CHAT_EXIST"));
    }

    @Override
    public Loader<RecipientsData> onCreateLoader(int id, Bundle args) {
        return new RecipientsLoader(getActivity(), false);
    }

    @Override
    public void setRecipientsData(Loader<RecipientsData> loader, RecipientsData recipientsData) {
        super.setRecipientsData(loader, recipientsData);
        // Issued only after the base class has applied the loaded data, once for each load result.
        UIEvents.sendChatAliveQuery();
    }

    @Override
    boolean isSearchEnabled() {
        return false;
    }

    @Override
    public void onLoadFinished(Loader loader, RecipientsData data) {
        setRecipientsData(loader, data);
    }


    @Override
    public void updateCreateButtonText() {
        // Joins the selected names with commas. For Ann, Bob and Cy, the counter adds ", " after
        // indexes 0 and 1 only, giving "Ann, Bob, Cy".
        StringBuilder recipients = new StringBuilder();
        int i = 0;
        Collection<Recipient> selectedRecipients = adapter.getSelectedRecipients();
        for (Recipient recipient : selectedRecipients) {
            recipients.append(recipient.name);
            if (i < selectedRecipients.size() - 1) {
                recipients.append(", ");
            }
            i++;
        }

        createButtonText.setText(recipients.toString());
    }

    @Override
    public void createChat() {
        MultiMessage multiMessage = new MultiMessage();
        multiMessage.messageDescriptor = message;
        // Recipients are the selection at the moment of the tap; the message is the one read in
        // onCreate.
        multiMessage.recipients = adapter.getSelectedRecipients();
        new ForwardMultiMessageTask(InviApplication.getInstance().inviService).execute(multiMessage);
        Analytics.logEvent("93_MultishareSent");
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(chatExistReceiver);
    }
}
