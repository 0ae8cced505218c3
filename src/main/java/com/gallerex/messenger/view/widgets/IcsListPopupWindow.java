package com.gallerex.messenger.view.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

/**
 * A list shown in a popup window below an anchor view. While the user scrolls or touches it, a
 * list with more items than it shows is resized by ShowPopupTask.
 */
final class IcsListPopupWindow {

    /**
     * How long a touch inside the popup waits before the list is resized.
     */
    private static final long RESIZE_DELAY = 250L;

    final Context context;
    final PopupWindow popup;
    final Handler handler = new Handler();
    final Rect tempRect = new Rect();

    DropDownListView dropDownList;
    ListAdapter adapter;
    Drawable dropDownListSelector;
    boolean modal;

    View dropDownAnchorView;
    /**
     * MATCH_PARENT fills the parent, WRAP_CONTENT follows the anchor, any other value is pixels.
     */
    int dropDownWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * MATCH_PARENT fills the space, WRAP_CONTENT fits the list, any other value is pixels.
     */
    int dropDownHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    int dropDownHorizontalOffset;
    int dropDownVerticalOffset;
    boolean dropDownVerticalOffsetSet;

    View promptView;
    /**
     * 0 puts the prompt above the list, 1 below it.
     */
    int promptPosition = 0;

    AdapterView.OnItemClickListener itemClickListener;
    AdapterView.OnItemSelectedListener itemSelectedListener;

    private final ShowPopupTask resizeTask = new ShowPopupTask(this);

    /**
     * Run after a non-modal popup shows, so it starts without a drawn selection.
     */
    final Runnable postShowRunnable = new Runnable() {
        @Override
        public void run() {
            clearListSelection();
        }
    };

    /**
     * Once the user starts scrolling a list that leaves room for the keyboard, it is resized at
     * once.
     */
    final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL && !isInputMethodNotNeeded()
                    && popup.getContentView() != null) {
                handler.removeCallbacks(resizeTask);
                resizeTask.run();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * A touch inside the showing popup resizes the list shortly after, unless the finger lifts
     * first.
     */
    final View.OnTouchListener touchInterceptor = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN && popup.isShowing()
                    && x >= 0 && x < popup.getWidth() && y >= 0 && y < popup.getHeight()) {
                handler.postDelayed(resizeTask, RESIZE_DELAY);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                handler.removeCallbacks(resizeTask);
            }
            return false;
        }
    };

    IcsListPopupWindow(Context context) {
        this.context = context;
        popup = new PopupWindow(context, null, android.R.attr.listPopupWindowStyle);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * True when the popup may cover the soft keyboard.
     */
    boolean isInputMethodNotNeeded() {
        return popup.getInputMethodMode() == PopupWindow.INPUT_METHOD_NOT_NEEDED;
    }

    /**
     * Hides the drawn selection of the list until an item is selected again.
     */
    void clearListSelection() {
        DropDownListView list = dropDownList;
        if (list != null) {
            list.listSelectionHidden = true;
            list.requestLayout();
        }
    }

    /**
     * The height the list's items take, with its padding and dividers, up to maxHeight.
     */
    int measureListHeight(int maxHeight) {
        DropDownListView list = dropDownList;
        if (adapter == null || list == null) {
            return 0;
        }
        int width = dropDownWidth >= 0 ? dropDownWidth : dropDownAnchorView.getWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int dividerHeight = list.getDivider() != null ? list.getDividerHeight() : 0;
        int height = list.getListPaddingTop() + list.getListPaddingBottom();
        View child = null;
        int viewType = AdapterView.ITEM_VIEW_TYPE_IGNORE;
        for (int i = 0; i < adapter.getCount(); i++) {
            int type = adapter.getItemViewType(i);
            if (type != viewType) {
                child = null;
                viewType = type;
            }
            child = adapter.getView(i, child, list);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int heightSpec = params != null && params.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, heightSpec);
            if (i > 0) {
                height += dividerHeight;
            }
            height += child.getMeasuredHeight();
            if (height >= maxHeight) {
                return maxHeight;
            }
        }
        return height;
    }
}
