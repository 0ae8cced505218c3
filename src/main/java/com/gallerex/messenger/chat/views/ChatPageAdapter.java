/*
 * Feeds a public list of ChatPage fragments to a FragmentStatePagerAdapter, treating an unassigned
 * list as zero pages.
 */
package com.gallerex.messenger.chat.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import java.util.List;

public final class ChatPageAdapter extends FragmentStatePagerAdapter {

    public List<ChatPage> pages;

    public ChatPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position).getFragment();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and recreate every page fragment on
        // notifyDataSetChanged, so replaced or reordered pages show their current content.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }
}
