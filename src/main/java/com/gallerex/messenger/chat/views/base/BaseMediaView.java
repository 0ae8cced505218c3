package com.gallerex.messenger.chat.views.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.gallerex.messenger.chat.ChatInputState;
import com.gallerex.messenger.chat.views.ChatPage;
import com.gallerex.messenger.chat.views.pager.PagerItem;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

/**
 * A page of the chat input's media panel: it supplies the fragment the panel's pager shows and,
 * when it has something to send, the message (getMessage). getMediaType is the page's
 * MediaViewFactory code; the panel reads it back as the page's state.
 */
public abstract class BaseMediaView implements ChatPage, PagerItem {

    protected ChatInputState callback;
    private boolean active;

    @Override
    public abstract Fragment getFragment();

    @Override
    public void setCallback(ChatInputState callback) {
        this.callback = callback;
    }

    /**
     * The panel makes the page active when it becomes the current one. A page left is paused, and
     * resumed through onHostResumed when it comes back.
     */
    @Override
    public void setActive(boolean isActive) {
        if (active == isActive) {
            return;
        }
        active = isActive;
        if (isActive) {
            onHostResumed(callback);
        } else {
            pauseFragment();
        }
    }

    @Override
    public void pause() {
        pauseFragment();
    }

    @Override
    public void refresh() {
        final Fragment fragment = getFragment();
        if (fragment != null && fragment.isAdded() && fragment.getFragmentManager() != null) {
            fragment.getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean isVisibleToUser() {
        final Fragment fragment = getFragment();
        return active && fragment != null && fragment.isResumed() && fragment.getUserVisibleHint();
    }

    @Override
    public boolean isLoaded() {
        final Fragment fragment = getFragment();
        return fragment != null && fragment.getView() != null;
    }

    @Override
    public boolean hasMessages() {
        return getMessage() != null;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isSelectionMode() {
        return false;
    }

    @Override
    public float getScrollOffset() {
        return 0f;
    }

    @Override
    public float getVelocity() {
        return 0f;
    }

    @Override
    public MessageDescriptor getDescriptor() {
        return getMessage();
    }

    @Override
    public int getPosition() {
        return callback == null ? -1 : callback.getPagePosition(this);
    }

    @Override
    public View getView() {
        final Fragment fragment = getFragment();
        return fragment == null ? null : fragment.getView();
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Pages of the same view type look alike to the panel.
     */
    public int getViewType() {
        return 0;
    }

    /**
     * A transient page (a preview of something about to be sent) is dropped from the panel once it
     * is sent or closed.
     */
    public boolean isTransient() {
        return false;
    }

    /**
     * A locked page keeps horizontal swipes for itself: the panel does not page away from it.
     */
    public boolean isLocked() {
        return false;
    }

    public boolean isWebUrl() {
        return false;
    }

    /**
     * The message this page would send, or null when it has nothing to send.
     */
    public MessageDescriptor getMessage() {
        return null;
    }

    public int getMediaType() {
        return 0;
    }

    /**
     * The page's state as the panel reads it: its media type.
     */
    public int getState() {
        return getMediaType();
    }

    /**
     * Returns true when the page handled the back key itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    public View getWebView() {
        return null;
    }

    public void pauseFragment() {
    }

    public void setFullScreen(boolean fullScreen) {
    }

    public void onClosed() {
    }

    public void onHostResumed(ChatInputState chatInputState) {
    }

    /**
     * Analytics name logged when the page is opened from the media menu; null logs nothing.
     */
    public String getEventName() {
        return null;
    }

    /**
     * Width weights of the media page (left) and of the chat beside it (right) when the panel shows
     * both side by side.
     */
    public float getLeftWeight() {
        return 1f;
    }

    public float getRightWeight() {
        return 0f;
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        if (activity == null || editText == null) {
            return;
        }
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
