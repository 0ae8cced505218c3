/*
 * Stateless dialog click handler that dismisses whichever dialog was clicked, through
 * CreateChatFragment's static dismiss helper.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    /**
     * One shared instance serves every dialog, because the listener holds no state.
     */
    private static final CancelClickListener INSTANCE = new CancelClickListener();

    private CancelClickListener() {
    }

    public static DialogInterface.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CreateChatFragment.dismiss(dialog);
    }
}
