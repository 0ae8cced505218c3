/*
 * Re-lays out and shows an IcsListPopupWindow's drop-down list, reading and writing the window's
 * fields directly. It forces INPUT_METHOD_NOT_NEEDED and builds the list and prompt layout if the
 * list is absent. It then finds the prompt height, the background padding and the largest space
 * above or below the anchor. That space, together with dropDownHeight, gives the final height. The
 * popup is then either updated in place if already showing, or configured for width, height, touch
 * handling and selection and shown as a drop-down. The window's tempRect serves as scratch space
 * for padding.
 */
package com.gallerex.messenger.view.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

final class ShowPopupTask implements Runnable {
    final IcsListPopupWindow window;

    ShowPopupTask(IcsListPopupWindow window) {
        this.window = window;
    }

    // Shows the drop-down again when the list holds more items than it currently displays.
    @Override
    public final void run() {
        if (this.window.dropDownList != null && this.window.dropDownList.getCount() > this.window.dropDownList.getChildCount()) {
            // The popup may cover the soft keyboard. The check below reads the mode back and then
            // sizes against the full display height.
            this.window.popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            int promptHeight;
            if (this.window.dropDownList == null) {
                Context context = this.window.context;
                // The list is built with the inverse of modal as its second argument, and gets the
                // window's selector only when one is set.
                this.window.dropDownList = new DropDownListView(context, !this.window.modal);
                if (this.window.dropDownListSelector != null) {
                    this.window.dropDownList.setSelector(this.window.dropDownListSelector);
                }
                this.window.dropDownList.setAdapter(this.window.adapter);
                this.window.dropDownList.setOnItemClickListener(this.window.itemClickListener);
                this.window.dropDownList.setFocusable(true);
                this.window.dropDownList.setFocusableInTouchMode(true);
                // This internal listener redraws the selection for valid positions; a non-null
                // itemSelectedListener set just below replaces it.
                this.window.dropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

                    @Override
                    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position != AdapterView.INVALID_POSITION) {
                            DropDownListView list = ShowPopupTask.this.window.dropDownList;
                            if (list != null) {
                                list.showListSelection();
                            }
                        }
                    }

                    @Override
                    public final void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                this.window.dropDownList.setOnScrollListener(this.window.scrollListener);
                if (this.window.itemSelectedListener != null) {
                    this.window.dropDownList.setOnItemSelectedListener(this.window.itemSelectedListener);
                }
                DropDownListView listView = this.window.dropDownList;
                View promptView = this.window.promptView;
                promptHeight = 0;
                if (promptView != null) {
                    LinearLayout linearLayout = new LinearLayout(context);
                    // The prompt is stacked above or below the list.
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    // The list gets zero height and weight 1, so it takes whatever height the
                    // prompt leaves.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                    // promptPosition 0 puts the prompt above the list and 1 puts it below; any
                    // other value adds neither view to the layout.
                    switch (this.window.promptPosition) {
                        default: {
                            break;
                        }
                        case 0: {
                            linearLayout.addView(promptView);
                            linearLayout.addView(listView, layoutParams);
                            break;
                        }
                        case 1: {
                            linearLayout.addView(listView, layoutParams);
                            linearLayout.addView(promptView);
                            break;
                        }
                    }
                    // A height spec of 0 is UNSPECIFIED mode, so the prompt may be as tall as it
                    // needs while its width is capped at dropDownWidth.
                    promptView.measure(View.MeasureSpec.makeMeasureSpec(this.window.dropDownWidth, View.MeasureSpec.AT_MOST), 0);
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)promptView.getLayoutParams();
                    // The prompt's share includes its vertical margins: 40 measured plus 8 top and
                    // 8 bottom gives 56.
                    promptHeight = promptView.getMeasuredHeight() + layoutParams2.topMargin + layoutParams2.bottomMargin;
                }
                this.window.popup.setContentView(this.window.dropDownList);
            } else {
                // With an existing list the prompt is not measured again; its last measured height
                // is reused.
                View promptView = this.window.promptView;
                promptHeight = 0;
                if (promptView != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)promptView.getLayoutParams();
                    promptHeight = promptView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                }
            }
            Drawable drawable = this.window.popup.getBackground();
            int padding = 0;
            // Background padding is added back into the final height; with no background it stays
            // 0 and the vertical offset is left alone.
            if (drawable != null) {
                drawable.getPadding(this.window.tempRect);
                padding = this.window.tempRect.top + this.window.tempRect.bottom;
                // Unless the vertical offset was set explicitly, it is pulled up by the top
                // padding, so a top padding of 12 gives an offset of -12.
                if (!this.window.dropDownVerticalOffsetSet) {
                    this.window.dropDownVerticalOffset = - this.window.tempRect.top;
                }
            }
            boolean ignoreBottomDecorations = this.window.popup.getInputMethodMode() == PopupWindow.INPUT_METHOD_NOT_NEEDED;
            View anchor = this.window.dropDownAnchorView;
            int yOffset = this.window.dropDownVerticalOffset;
            Rect rect = new Rect();
            anchor.getWindowVisibleDisplayFrame(rect);
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int bottomEdge = rect.bottom;
            // Takes the larger of the space below and above the anchor. With a frame of 50..1800,
            // the anchor at y=600, height 100 and offset 0, that is max(1100, 550) = 1100. With
            // INPUT_METHOD_NOT_NEEDED the full display height replaces the frame bottom.
            int maxHeight = Math.max(((ignoreBottomDecorations ? anchor.getContext().getResources().getDisplayMetrics().heightPixels : bottomEdge) - (location[1] + anchor.getHeight())) - yOffset, location[1] - rect.top + yOffset);
            // maxHeight drops the background padding, so it measures room for content only.
            if (this.window.popup.getBackground() != null) {
                this.window.popup.getBackground().getPadding(this.window.tempRect);
                maxHeight -= this.window.tempRect.top + this.window.tempRect.bottom;
            }
            int height;
            if (this.window.dropDownHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                // MATCH_PARENT uses all available room and adds the padding back: 1100 minus 24
                // padding gives 1076, plus 24 is 1100 again.
                height = maxHeight + padding;
            } else {
                // The list is measured within the room left after the prompt. Padding is added
                // only when the list has content, so 400 of content with 24 padding and a 56
                // prompt gives 480, while an empty list gives just 56.
                int listContent = this.window.measureListHeight(maxHeight - promptHeight);
                height = (listContent > 0 ? padding + promptHeight : promptHeight) + listContent;
            }
            boolean noInputMethod = this.window.isInputMethodNotNeeded();
            if (this.window.popup.isShowing()) {
                // MATCH_PARENT fills the parent, WRAP_CONTENT follows the anchor's width, and any
                // other value is a width in pixels.
                int widthSpec = this.window.dropDownWidth == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT : (this.window.dropDownWidth == ViewGroup.LayoutParams.WRAP_CONTENT ? this.window.dropDownAnchorView.getWidth() : this.window.dropDownWidth);
                int heightSpec;
                // When no input method is needed, the computed height is passed and the height
                // layout mode is 0, meaning the explicit size is used; otherwise the window fills
                // its parent vertically.
                if (this.window.dropDownHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                    heightSpec = noInputMethod ? height : ViewGroup.LayoutParams.MATCH_PARENT;
                    if (noInputMethod) {
                        this.window.popup.setWindowLayoutMode(this.window.dropDownWidth == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 0);
                    } else {
                        this.window.popup.setWindowLayoutMode(this.window.dropDownWidth == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                } else {
                    // WRAP_CONTENT uses the computed content height; any other value is passed as is.
                    heightSpec = this.window.dropDownHeight == ViewGroup.LayoutParams.WRAP_CONTENT ? height : this.window.dropDownHeight;
                }
                this.window.popup.setOutsideTouchable(true);
                // update moves and resizes the popup that is already showing, without opening it
                // again.
                this.window.popup.update(this.window.dropDownAnchorView, this.window.dropDownHorizontalOffset, this.window.dropDownVerticalOffset, widthSpec, heightSpec);
            } else {
                int widthSpec;
                // For an anchor-based or fixed width, the size is set on the popup and the
                // layout-mode width is 0, so that size is used.
                if (this.window.dropDownWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                    widthSpec = ViewGroup.LayoutParams.MATCH_PARENT;
                } else if (this.window.dropDownWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    this.window.popup.setWidth(this.window.dropDownAnchorView.getWidth());
                    widthSpec = 0;
                } else {
                    this.window.popup.setWidth(this.window.dropDownWidth);
                    widthSpec = 0;
                }
                // heightSpec stays 0 unless dropDownHeight is MATCH_PARENT; WRAP_CONTENT sets the
                // computed height and any other value is set as pixels.
                int heightSpec = 0;
                if (this.window.dropDownHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                    heightSpec = ViewGroup.LayoutParams.MATCH_PARENT;
                } else if (this.window.dropDownHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    this.window.popup.setHeight(height);
                } else {
                    this.window.popup.setHeight(this.window.dropDownHeight);
                }
                this.window.popup.setWindowLayoutMode(widthSpec, heightSpec);
                this.window.popup.setOutsideTouchable(true);
                this.window.popup.setTouchInterceptor(this.window.touchInterceptor);
                this.window.popup.showAsDropDown(this.window.dropDownAnchorView, this.window.dropDownHorizontalOffset, this.window.dropDownVerticalOffset);
                // After showing, the list selection is set to INVALID_POSITION. The visible
                // selection is also cleared when the popup is not modal or the list is in touch
                // mode.
                this.window.dropDownList.setSelection(AdapterView.INVALID_POSITION);
                if (!this.window.modal || this.window.dropDownList.isInTouchMode()) {
                    this.window.clearListSelection();
                }
                // Only non-modal popups post postShowRunnable to the window's handler.
                if (!this.window.modal) {
                    this.window.handler.post(this.window.postShowRunnable);
                }
            }
        }
    }

}
