package com.gallerex.messenger.view.widgets;

import android.content.Context;
import android.graphics.Color;
import android.widget.ListView;

/**
 * The list inside an IcsListPopupWindow. When it hijacks focus it acts as focused even though the
 * popup's window never takes focus, so the keyboard can move its selection.
 */
final class DropDownListView extends ListView {

    private final boolean hijackFocus;
    /**
     * While true the selection is not drawn, as in touch mode.
     */
    boolean listSelectionHidden;

    DropDownListView(Context context, boolean hijackFocus) {
        super(context, null, android.R.attr.dropDownListViewStyle);
        this.hijackFocus = hijackFocus;
        setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * Draws the selection again after it was hidden.
     */
    void showListSelection() {
        listSelectionHidden = false;
    }

    @Override
    public boolean isInTouchMode() {
        return (hijackFocus && listSelectionHidden) || super.isInTouchMode();
    }

    @Override
    public boolean hasWindowFocus() {
        return hijackFocus || super.hasWindowFocus();
    }

    @Override
    public boolean isFocused() {
        return hijackFocus || super.isFocused();
    }

    @Override
    public boolean hasFocus() {
        return hijackFocus || super.hasFocus();
    }
}
