/*
 * Dialog click handler that stores a name, an item collection and a URI, and on click asks the
 * fragment to open its share dialog with them.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.DialogInterface;
import android.net.Uri;

import java.util.Collection;

final class ShareClickListener implements DialogInterface.OnClickListener {

    private final CreateChatFragment fragment;
    private final String name;
    private final Collection items;
    private final Uri uri;

    private ShareClickListener(CreateChatFragment fragment, String name, Collection items, Uri uri) {
        this.fragment = fragment;
        this.name = name;
        this.items = items;
        this.uri = uri;
    }

    public static DialogInterface.OnClickListener create(CreateChatFragment fragment, String name, Collection items, Uri uri) {
        return new ShareClickListener(fragment, name, items, uri);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The clicked dialog is forwarded as the last argument, so callShareDialog receives it
        // along with the stored values.
        fragment.callShareDialog(name, items, uri, dialog);
    }
}
