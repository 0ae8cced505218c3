/*
 * Web media view that starts at a URL from a string resource or one the caller passes. It reports
 * fixed media type, view type and event name values and true from isWebUrl, and leaves canTypeUrl
 * as inherited.
 */
package com.gallerex.messenger.chat.views.web;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;

public class NYTimesMediaView extends WebMediaView {
    
    public NYTimesMediaView() {
        // Reads its URL through the application singleton, which must already exist.
        super(InviApplication.getInstance().getResources().getString(R.string.nytimes_url), false);
    }
    
    public NYTimesMediaView(String initialUrl) {
        super(initialUrl, false);
    }

    @Override
    public final int getMediaType() {
        return 17;
    }
    
    @Override
    public final int getViewType() {
        return 9;
    }

    @Override
    public final String getEventName() {
        return "MediaNYTimesTapped";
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
