/*
 * Web media view whose page comes from a string resource or a caller-given URL. It reports fixed
 * media type, view type and event name values, false from canTypeUrl and true from isWebUrl.
 */
package com.gallerex.messenger.chat.views.web;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;

public class RedditMediaView extends WebMediaView {
    
    public RedditMediaView() {
        // The URL is looked up through the application singleton, so it must be set up first.
        super(InviApplication.getInstance().getResources().getString(R.string.reddit_url), false);
    }
    
    public RedditMediaView(String initialUrl) {
        super(initialUrl, false);
    }

    @Override
    public final int getMediaType() {
        return 24;
    }
    
    @Override
    public final int getViewType() {
        return 8;
    }
    
    @Override
    public final boolean canTypeUrl() {
        return false;
    }

    @Override
    public final String getEventName() {
        return "MediaRedditTapped";
    }

    @Override
    public final boolean isWebUrl() {
        return true;
    }
    
    @Override
    public final void onHostResumed(ChatInputState input) {
        // Only delegates; final keeps subclasses from changing it.
        super.onHostResumed(input);
    }
    
}
