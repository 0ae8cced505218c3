/*
 * Web media view for a game page whose URL comes from a string resource, which can restore an
 * earlier game from JSON once the page loads. Its fragment hides the header, makes the web view
 * report horizontal scrollability and clears the root background. The message it sends is a text
 * message built from jsString and marked with the game content type.
 */
package com.gallerex.messenger.chat.views.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatInputState;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;

import org.apache.commons.lang3.StringEscapeUtils;

public class Game2048MediaView extends WebMediaView {
    
    /**
     * JSON of a game to restore; null skips the restore step.
     */
    private final String stateJson;
    
    public Game2048MediaView(String stateJson) {
        super(InviApplication.getInstance().getString(R.string.game_2048_url), true);
        this.stateJson = stateJson;
    }

    
    @Override
    protected final InviWebFragment createFragment() {
        // The fragment gets no state from this view; restoring happens in onPageLoad instead.
        return new Game2048Fragment();
    }

    /**
     * The game's page: public and static, as the fragment manager needs to make it again.
     */
    public static class Game2048Fragment extends InviWebFragment {
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View view = super.onCreateView(inflater, container, savedInstanceState);
				
				// GONE, so the header takes no room as well as being hidden.
				mHeaderView.setVisibility(View.GONE);
				return view;
			}

			@Override
			public void onViewCreated(View view, Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);
				
				// canScrollHorizontally then returns true in both directions for this page.
				webView.setAlwaysScroll(true);
				
				// Resource id 0 removes the root background.
				view.findViewById(R.id.root_view).setBackgroundResource(0);
			}
			
			@Override
			public MessageDescriptor getMessage() {
			    MessageDescriptor message = MessageFactory.newTextMessage(null, jsString, null);
				message.setMimeType(ContentType.GAME);
				// The id comes from the clock, so two messages built in the same millisecond share
				// it.
				message.setLocalTransientId(System.currentTimeMillis());
				return message;
			}


			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
                // Assumes the host activity is a MainNavigationActivity; any other host throws
                // ClassCastException.
                final MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                final ChatInputState input = activity.chatInput;
                if(input.pager.isPagingEnabled()) {
                    // Only the horizontal drag distance counts, not velocity: on a 1000 px wide
                    // web view the finger must move more than 650 px to the right.
                    boolean flingRight = e2.getX() - e1.getX() > webView.getWidth() * 0.65;
                    if (flingRight) {
                    	// a long fling to the right goes to the previous page
                        int position = input.pager.getCurrentItem() - 1;
                        // On the first page the target is -1, so nothing moves.
                        if (position >= 0) {
                            input.pager.setCurrentItem(position);
                        }
                    }
                }
                // False in every case, so the fling is never reported as consumed.
                return false;
            }

    }

    @Override
    public final int getMediaType() {
        return 15;
    }
    
    @Override
    public final String getEventName() {
        return "74_Media2048Tapped";
    }
    
    @Override
    public final int getViewType() {
    	return 5;
    }
    
    @Override
    public final boolean isLocked() {
    	return true;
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
    public final float getLeftWeight() {
        // 0.714 on both sides normally; full-width media gives left 1 and right 0.
        return ChatInputState.getInstance().fullWidthMedia ? 1f : 0.714f;
    }
    
    @Override
    public final float getRightWeight() {
        return ChatInputState.getInstance().fullWidthMedia ? 0f : 0.714f;
    }

    @Override
    public final void onPageLoad(WebView webView, String url) {
        // Base class handling runs first. For example, a state of {"s":2} is escaped to {\"s\":2},
        // and the page's string decoding turns it back into {"s":2} before parsing.
        super.onPageLoad(webView, url);
        // restore the game from the shared state
        if (stateJson != null){
        	// Runs on every page load. The state is escaped for JavaScript and is then placed inside
        	// a double-quoted JavaScript string. The page parses it with JSON.parse and passes the
        	// result to resetFromInviSharedContent.
        	webView.loadUrl(String.format("javascript:resetFromInviSharedContent(JSON.parse(\"%s\"))", StringEscapeUtils.escapeEcmaScript(stateJson)));
        }
    }
    
    @Override
    public final void onHostResumed(ChatInputState input) {
    	super.onHostResumed(input);
    }
}
