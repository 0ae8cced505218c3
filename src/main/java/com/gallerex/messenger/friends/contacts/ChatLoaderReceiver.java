/*
 * Broadcast receiver that restarts the fragment's recipients loader when a contacts-refresh action
 * arrives, passing the fragment itself as the loader callbacks.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallerex.messenger.model.IntentConsts;

final class ChatLoaderReceiver extends BroadcastReceiver {

    final CreateChatFragment fragment;

    ChatLoaderReceiver(CreateChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The isAdded check skips the restart while the fragment is detached, when getActivity()
        // would return null.
        if (IntentConsts.refreshContactsAction.equals(action) &&
            fragment.isAdded()) {
                fragment.getActivity().getSupportLoaderManager().restartLoader(CreateChatFragment.RECIPIENTS_LOADER_ID, null, fragment);
        }
    }
}
