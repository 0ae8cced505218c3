/*
 * Builds one page of the emoji picker: one borderless image button per emoji code, arranged in a
 * grid of eight columns. Each button shows the bitmap cached for its code and keeps that code as
 * its tag. Clicks go to the owning pager, which is set as each button's click listener. Measuring
 * gives every cell one eighth of the available width and the pager's fixed cell height. Layout
 * then places the children left to right, starting a new row after every eighth.
 */
package com.gallerex.messenger.chat.views.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.messenger.utils.DisplayUtils;
import com.gallerex.messenger.utils.EmojiCache;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.view.widgets.ImageButton;

final class EmojiPageView extends ViewGroup {

	final EmojiPager pager;

	public EmojiPageView(EmojiPager pager, Context context, int[] emojiCodes) {
		super(context);

		this.pager = pager;

		EmojiCache cache = EmojiCache.getInstance();

		int padding = DisplayUtils.dpToPx(3.0F);
		for (int i = 0; i < emojiCodes.length; i++) {
			try {
				int emojiCode = emojiCodes[i];

				ImageButton imageButton = new ImageButton(getContext());
				imageButton.setBackgroundResource(0);
				imageButton.setAdjustViewBounds(true);
				imageButton.setPadding(padding, padding, padding, padding);
				imageButton.setImageBitmap(cache.bitmaps.get(emojiCode));
				imageButton.setOnClickListener(pager);
				imageButton.setTag(emojiCode);
				addView(imageButton);
			} catch (Throwable e) {
				// A failure for one code is logged and skipped, so the page has one cell fewer and
				// the emoji after it shift left by one place.
				Logger.error("EmojiPage", e);
			}
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// eight emoji per row
		int cellWidth = width / 8;
		int count = getChildCount();

		int childWSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
		int childHSpec = MeasureSpec.makeMeasureSpec(EmojiPager.cellSize, MeasureSpec.EXACTLY);
		// measure all children with fixed sizes
		for (int i = 0; i < count; i++) {
			View imageView = getChildAt(i);
			imageView.measure(childWSpec, childHSpec);
		}

		// set the overall size of this view. That's how many pixels we want to occupy on the screen.
		int rows = (count + 8 - 1) / 8;
		// Rows round up, so 17 emoji give (17 + 7) / 8 = 3 rows and a height of three cells. An
		// empty page measures zero high.
		setMeasuredDimension(width, rows * EmojiPager.cellSize);
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int colWidth = getMeasuredWidth() / 8;

		for (int i = 0, col = 0, row = 0; i < count; i++) {
			View imageView = getChildAt(i);
			imageView.layout(col * colWidth, row * EmojiPager.cellSize, col * colWidth
					+ imageView.getMeasuredWidth(), row * EmojiPager.cellSize + imageView.getMeasuredHeight());
			++col;
			if (col >= 8) {
				col = 0;
				++row;
			}
		}
	}
}
