/*
 * Web media view that starts at a URL from a string resource or one given by the caller. It
 * reports fixed media type, view type and event name values, false from canTypeUrl and true from
 * isWebUrl, and keeps all resume handling inherited.
 */
package com.gallerex.messenger.chat.views.web;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;

public class NineGagMediaView extends WebMediaView {
    
    public NineGagMediaView() {
        // Depends on the application singleton being ready, as the URL is looked up through it.
        super(InviApplication.getInstance().getResources().getString(R.string.ninegag_url), false);
    }
    
    public NineGagMediaView(String initialUrl) {
        super(initialUrl, false);
    }

    @Override
    public final int getMediaType() {
        return 23;
    }
    
    @Override
    public final int getViewType() {
        return 7;
    }
    
    @Override
    public final boolean canTypeUrl() {
        return false;
    }


    @Override
    public final String getEventName() {
        return "Media9gagTapped";
    }
    
    @Override
    public final boolean isWebUrl() {
        return true;
    }
}
