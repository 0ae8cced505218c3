/*
 * Web media view whose page starts at a URL read from a string resource, or at one the caller
 * passes. It reports fixed media type, view type and event name values, false from canTypeUrl and
 * true from isWebUrl.
 */
package com.gallerex.messenger.chat.views.web;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;

public class BuzzfeedMediaView extends WebMediaView {
    
    public BuzzfeedMediaView() {
        // The URL is read through the application singleton, so that singleton must already exist
        // when this constructor runs.
        super(InviApplication.getInstance().getResources().getString(R.string.buzzfeed_url), false);
    }
    
    public BuzzfeedMediaView(String initialUrl) {
        super(initialUrl, false);
    }

    @Override
    public final int getMediaType() {
        return 16;
    }

    @Override
    public final int getViewType() {
        return 6;
    }

    @Override
    public final String getEventName() {
        return "75_MediaBuzzFeedTapped";
    }
    
    @Override
    public final boolean canTypeUrl() {
        return false;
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
