/*
 * Web media view that starts from a string-resource URL or a caller's URL. It returns fixed media
 * type, view type and event name values and true from isWebUrl, and does not override canTypeUrl.
 */
package com.gallerex.messenger.chat.views.web;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;

public class TwitterMediaView extends WebMediaView {
    
    public TwitterMediaView() {
        // The application singleton must exist here, as the URL is read through it.
        super(InviApplication.getInstance().getResources().getString(R.string.twitter_url), false);
    }
    
    public TwitterMediaView(String initialUrl) {
        super(initialUrl, false);
    }

    @Override
    public final int getMediaType() {
        return 13;
    }
    
    @Override
    public final int getViewType() {
        return 6;
    }
    
    @Override
    public final String getEventName() {
        return "MediaTwitterTapped";
    }
    
    @Override
    public final boolean isWebUrl() {
        return true;
    }

    @Override
    public final void onHostResumed(ChatInputState input) {
        super.onHostResumed(input);
    }
}
