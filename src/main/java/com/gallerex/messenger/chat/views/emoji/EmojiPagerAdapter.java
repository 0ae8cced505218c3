/*
 * Supplies the pager with one page per emoji category: an EmojiPageView of that category's codes,
 * wrapped in a ScrollView with overscroll effects turned off. The ScrollView is both the view
 * added to the container and the key object returned. That is why isViewFromObject compares them
 * directly and destroyItem removes that same object.
 */
package com.gallerex.messenger.chat.views.emoji;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

final class EmojiPagerAdapter extends PagerAdapter {

	final EmojiPager pager;

	EmojiPagerAdapter(EmojiPager pager) {
		this.pager = pager;
	}

	@Override
	public final int getCount() {
		return EmojiCodes.categories.length;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		final EmojiPageView pageView = new EmojiPageView(pager, pager.getContext(), EmojiCodes.categories[position]);
		ScrollView scrollView = new ScrollView(pager.getContext());
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scrollView.addView(pageView);
		container.addView(scrollView, 0);
		return scrollView;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
