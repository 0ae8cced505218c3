/*
 * Web media view opening a URL from a string resource or one passed in. It reports fixed media
 * type, view type and event name values and true from isWebUrl, and keeps the inherited canTypeUrl
 * result.
 */
package com.gallerex.messenger.chat.views.web;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;

public class TumblrMediaView extends WebMediaView {
    
    public TumblrMediaView() {
        // Needs the application singleton in place, since the URL is read through it.
        super(InviApplication.getInstance().getResources().getString(R.string.tumblr_url), false);
    }
    
    public TumblrMediaView(String initialUrl) {
        super(initialUrl, false);
    }

    @Override
    public final int getMediaType() {
        return 14;
    }
    
    @Override
    public final int getViewType() {
        return 7;
    }
    
    @Override
    public final String getEventName() {
        return "MediaTumblrTapped";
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
