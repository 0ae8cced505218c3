/*
 * Web media view that opens a URL from a string resource or one given by the caller. It reports
 * fixed media type, view type and event name values and true from isWebUrl, and keeps the
 * inherited canTypeUrl result.
 */
package com.gallerex.messenger.chat.views.web;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;

public class FacebookMediaView extends WebMediaView {
    
    public FacebookMediaView() {
        super(InviApplication.getInstance().getResources().getString(R.string.facebook_url), false);
    }
    
    public FacebookMediaView(String initialUrl) {
        super(initialUrl, false);
    }

    @Override
    public final int getMediaType() {
        return 12;
    }

    @Override
    public final int getViewType() {
        return 5;
    }
    
    @Override
    public final String getEventName() {
        return "MediaFacebookTapped";
    }
    
    @Override
    public final boolean isWebUrl() {
        return true;
    }

    @Override
    public final void onHostResumed(ChatInputState input) {
        // Only delegates; being final, no subclass can change resume handling.
        super.onHostResumed(input);
    }
}
