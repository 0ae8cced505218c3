/*
 * Contract for one chat page hosted in a pager. It hands out its fragment, view, title and
 * position. It takes an input-state callback and activate, pause and refresh calls. It also
 * answers queries about loading, emptiness, selection mode and scrolling.
 */
package com.gallerex.messenger.chat.views;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.gallerex.messenger.chat.ChatInputState;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

public interface ChatPage {

    public void setCallback(ChatInputState callback);

    public void setActive(boolean isActive);

    public void pause();

    public void refresh();

    public boolean isVisibleToUser();

    public boolean isLoaded();

    public boolean hasMessages();

    public boolean isEmpty();

    public boolean isSelectionMode();

    public float getScrollOffset();

    public float getVelocity();

    /**
     * Callers have to cope with a page that has no message descriptor.
     */
    @Nullable
    public MessageDescriptor getDescriptor();

    public Fragment getFragment();

    public int getPosition();

    public View getView();
    public String getTitle();
}
