package com.gallerex.messenger.groups.members;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.friends.contacts.CreateChatFragment;
import com.gallerex.messenger.model.IntentConsts;

import java.util.ArrayList;
import java.util.Collection;

import org.parceler.Parcels;

/**
 * The contact picker of the create-chat screen, used to add members to an existing group: its
 * button returns the picked recipients that are not members yet, as RESULT_OK with
 * IntentConsts.extraNewGroupMembers (Parcels-wrapped Collection<Recipient>).
 */
public class AddMembersFragment extends CreateChatFragment {

    private static final String ARG_GROUP_ID = "groupId";
    private static final String ARG_MEMBERS = "members";

    public static AddMembersFragment newInstance(int groupId, Collection<Recipient> existingMembers) {
        AddMembersFragment fragment = new AddMembersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GROUP_ID, groupId);
        args.putParcelable(ARG_MEMBERS, Parcels.wrap(new ArrayList<Recipient>(existingMembers)));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void updateCreateButtonText() {
        createButtonText.setText(R.string.add_members);
    }

    @Override
    public void createChat() {
        Collection<Recipient> existing = Parcels.unwrap(getArguments().getParcelable(ARG_MEMBERS));
        ArrayList<Recipient> newMembers = new ArrayList<Recipient>();
        for (Recipient recipient : adapter.getSelectedRecipients()) {
            if (existing == null || !existing.contains(recipient)) {
                newMembers.add(recipient);
            }
        }
        Activity activity = getActivity();
        if (newMembers.isEmpty()) {
            activity.setResult(Activity.RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra(IntentConsts.extraNewGroupMembers, Parcels.wrap(newMembers));
            activity.setResult(Activity.RESULT_OK, result);
        }
        activity.finish();
    }
}
