package com.gallerex.messenger.chat.views.pager;

import android.support.v4.app.Fragment;

/**
 * An item of ChatItemPagerAdapter: the fragment the pager shows for it.
 */
public interface PagerItem {

    Fragment getFragment();
}
