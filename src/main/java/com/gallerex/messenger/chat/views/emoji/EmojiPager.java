package com.gallerex.messenger.chat.views.emoji;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pages through the emoji categories. Every emoji button on its pages shares this pager as click
 * listener; the button's tag is the emoji's code point, which is handed on as a String.
 */
public final class EmojiPager extends ViewPager implements View.OnClickListener {

    /**
     * Height in pixels of one row of emoji buttons.
     */
    static int cellSize;

    private EmojiListener listener;

    public EmojiPager(Context context) {
        this(context, null);
    }

    public EmojiPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        cellSize = (int) (44 * context.getResources().getDisplayMetrics().density);
        setAdapter(new EmojiPagerAdapter(this));
    }

    public void setListener(EmojiListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        if (listener != null && tag instanceof Integer) {
            listener.onEmojiSelected(new String(Character.toChars((Integer) tag)));
        }
    }
}
