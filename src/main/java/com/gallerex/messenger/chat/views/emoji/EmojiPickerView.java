/*
 * Vertical picker that inflates one of two layouts, chosen by the compact flag, and connects the
 * emoji pager to its page indicator. The indicator is given the category count and receives the
 * pager's page changes. The pager opens on page 1, the second category, without animation.
 * setListener only forwards to the pager.
 */
package com.gallerex.messenger.chat.views.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gallerex.messenger.R;

public final class EmojiPickerView extends LinearLayout {

	private final EmojiPager pager;

	private final EmojiPageIndicator pageIndicator;

	public void setListener(EmojiListener listener) {
		pager.setListener(listener);
	}

	public EmojiPickerView(Context context, boolean compact) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = LayoutInflater.from(context);

		inflater.inflate(compact ? R.layout.emoji_view_above : R.layout.emoji_view_bottom, this);
		pager = (EmojiPager) findViewById(R.id.emoji_pager);
		pageIndicator = (EmojiPageIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setNumPages(EmojiCodes.categories.length);

		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				compact ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.FILL_PARENT));

		pager.setOnPageChangeListener(pageIndicator);
		pager.setCurrentItem(1, false);
	}

}
