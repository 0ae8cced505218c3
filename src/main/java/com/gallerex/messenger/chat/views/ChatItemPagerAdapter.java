/*
 * Turns a public list of PagerItem into fragments for a FragmentStatePagerAdapter. The list must
 * be assigned before the pager asks for a count or a page, because getCount and getItem read it
 * without a null check.
 */
package com.gallerex.messenger.chat.views;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.gallerex.messenger.chat.views.pager.PagerItem;

import java.util.List;

public final class ChatItemPagerAdapter extends FragmentStatePagerAdapter {

    public List<PagerItem> items;

    public ChatItemPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position).getFragment();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null instead of the base class's saved bundle, so no fragment states from this
     * adapter are handed back when the pager restores.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
