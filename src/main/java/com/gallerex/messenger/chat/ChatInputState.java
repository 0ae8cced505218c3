package com.gallerex.messenger.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.ChatPage;
import com.gallerex.messenger.chat.views.ChatPageAdapter;
import com.gallerex.messenger.chat.views.base.BaseMediaView;
import com.gallerex.messenger.chat.views.base.DefaultMediaView;
import com.gallerex.messenger.chat.views.pager.MediaDetailsView;
import com.gallerex.messenger.chat.views.pager.MediaPager;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.utils.Analytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The chat input's media panel. A media center handle sits at the top of the chat: a tap opens the
 * media menu, a drag downward reveals the details view, a pager of media pages (camera, gallery,
 * web, previews of what is about to be sent) that slides in from the top. The details view can be
 * dragged taller (expanded) or flung away. One panel exists at a time: getInstance.
 */
public final class ChatInputState implements ViewPager.OnPageChangeListener {

    static final String TAG = "ChatInputState";

    private static ChatInputState instance;

    final Context context;
    private final ChatActivity chat;
    private final ViewGroup rootView;
    private final EditText input;
    final MediaDetailsView detailsView;
    public final MediaPager pager;
    private ChatPageAdapter pageAdapter;
    private final List<ChatPage> pages = new ArrayList<ChatPage>();
    private final TextView detailsTitle;
    private final View detailsHeader;
    private final View mediaMenu;
    final View mediaCenterView;
    final MediaPanelListener panelListener;
    private final MediaTouchHandler touchHandler;

    /**
     * Current height of the details view (the media view height, or more when expanded).
     */
    int detailsHeight;
    /**
     * Height of the details view when it is open and not expanded.
     */
    int mediaViewHeight;
    /**
     * Resting center Y of the media center handle, and its height.
     */
    int mediaCenterTop;
    int mediaCenterHeight;
    int headerHeight;
    boolean mediaCenterOpen;
    boolean detailsExpanded;
    private boolean detailsShown;
    private boolean measured;
    /**
     * True while the details view is opening: pages wait for the media-viewer-opened broadcast.
     */
    private boolean busy;

    /**
     * Media pages take the whole width (portrait, or expanded).
     */
    public boolean fullWidthMedia = true;
    /**
     * Hybrid: the media panel and the text input are in use together. Blocked while the details
     * view covers the screen.
     */
    public boolean hybridBlocked;
    public boolean hybridAllowed;

    ChatInputState(ChatActivity chat, ViewGroup rootView, EditText input, MediaPanelListener panelListener) {
        this.chat = chat;
        this.context = chat.getActivity();
        this.rootView = rootView;
        this.input = input;
        this.panelListener = panelListener;

        detailsView = (MediaDetailsView) rootView.findViewById(R.id.details_view);
        pager = (MediaPager) rootView.findViewById(R.id.media_pager);
        detailsTitle = (TextView) rootView.findViewById(R.id.details_title);
        detailsHeader = rootView.findViewById(R.id.details_header);
        mediaCenterView = rootView.findViewById(R.id.media_center_button);
        mediaMenu = rootView.findViewById(R.id.media_menu);

        resetAdapter();
        pager.addOnPageChangeListener(this);

        touchHandler = new MediaTouchHandler(this);
        mediaCenterView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A drag reveals whatever page is there; with none, the media menu page.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && pages.isEmpty()) {
                    addPage(new DefaultMediaView());
                }
                return touchHandler.dragListener.onTouch(v, event);
            }
        });
        detailsView.setOnTouchListener(touchHandler.flingListener);

        rootView.findViewById(R.id.details_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDetails();
            }
        });
        buildMediaMenu((LinearLayout) rootView.findViewById(R.id.media_menu_items));

        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop || !measured) {
                    measureLayout();
                }
            }
        });
        instance = this;
    }

    public static ChatInputState getInstance() {
        return instance;
    }

    public static boolean isBusy() {
        return instance != null && instance.busy;
    }

    /**
     * The opening is over once a page has loaded.
     */
    public void clearBusy() {
        busy = false;
    }

    private void buildMediaMenu(LinearLayout container) {
        for (int i = 0; i < DefaultMediaView.MEDIA_TYPES.length; i++) {
            final int type = DefaultMediaView.MEDIA_TYPES[i];
            final TextView item = (TextView) View.inflate(context, R.layout.media_menu_item, null);
            item.setText(DefaultMediaView.MEDIA_LABELS[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(type);
                }
            });
            container.addView(item);
        }
    }

    private void measureLayout() {
        final int rootHeight = rootView.getHeight();
        if (rootHeight == 0) {
            return;
        }
        fullWidthMedia = !isLandscape() || detailsExpanded;
        mediaViewHeight = isLandscape() ? rootHeight : rootHeight / 2;
        headerHeight = detailsHeader.getHeight();
        mediaCenterHeight = mediaCenterView.getHeight();
        final FrameLayout.LayoutParams centerParams = (FrameLayout.LayoutParams) mediaCenterView.getLayoutParams();
        if (!measured) {
            mediaCenterTop = centerParams.topMargin + mediaCenterHeight / 2;
            measured = true;
        }
        final FrameLayout.LayoutParams detailsParams = (FrameLayout.LayoutParams) detailsView.getLayoutParams();
        if (!detailsShown && detailsView.getVisibility() != View.VISIBLE) {
            detailsHeight = mediaViewHeight;
            detailsParams.height = mediaViewHeight;
            detailsParams.topMargin = -mediaViewHeight;
            detailsView.setLayoutParams(detailsParams);
        } else if (detailsExpanded) {
            detailsHeight = rootHeight;
            detailsParams.height = rootHeight;
            detailsView.setLayoutParams(detailsParams);
        }
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    void openMediaCenter() {
        final FrameLayout.LayoutParams centerParams = (FrameLayout.LayoutParams) mediaCenterView.getLayoutParams();
        final FrameLayout.LayoutParams menuParams = (FrameLayout.LayoutParams) mediaMenu.getLayoutParams();
        menuParams.topMargin = centerParams.topMargin + mediaCenterView.getHeight();
        mediaMenu.setLayoutParams(menuParams);
        mediaMenu.setVisibility(View.VISIBLE);
        mediaMenu.bringToFront();
        mediaCenterView.bringToFront();
        mediaCenterOpen = true;
    }

    public void closeMediaCenter() {
        mediaMenu.setVisibility(View.GONE);
        mediaCenterOpen = false;
    }

    /**
     * Opens the media page of a MediaViewFactory type in the details view, in place of the pages
     * shown so far.
     */
    public void openMedia(int type) {
        final BaseMediaView page = MediaViewFactory.createViewForType(type);
        if (page == null) {
            return;
        }
        if (page.getEventName() != null) {
            Analytics.logEvent(page.getEventName());
        }
        closeMediaCenter();
        removeAllPages();
        addPage(page);
        showDetails();
    }

    /**
     * Shows a page (typically a preview of what was just captured or picked) after the current
     * ones; a transient page replaces the previous transient one.
     */
    public void showPage(ChatPage page) {
        if (page == null) {
            return;
        }
        final Iterator<ChatPage> it = pages.iterator();
        while (it.hasNext()) {
            final ChatPage existing = it.next();
            if (existing instanceof BaseMediaView && ((BaseMediaView) existing).isTransient()) {
                existing.setActive(false);
                ((BaseMediaView) existing).onClosed();
                it.remove();
            }
        }
        addPage(page);
        pager.setCurrentItem(pages.size() - 1, false);
        showDetails();
    }

    /**
     * Gives the pager a new adapter over the pages. A page keeps its fragment, and the adapter's
     * own refresh would hand a fragment back before the old one is taken off.
     */
    private void resetAdapter() {
        pageAdapter = new ChatPageAdapter(chat.getChildFragmentManager());
        pageAdapter.pages = pages;
        pager.setAdapter(pageAdapter);
    }

    private void addPage(ChatPage page) {
        page.setCallback(this);
        pages.add(page);
        resetAdapter();
        updateTitle();
    }

    /**
     * Drops a page (e.g. a preview once it is sent); the panel closes when no page is left.
     */
    public void removePage(ChatPage page) {
        if (!pages.remove(page)) {
            return;
        }
        page.setActive(false);
        if (page instanceof BaseMediaView) {
            ((BaseMediaView) page).onClosed();
        }
        resetAdapter();
        if (pages.isEmpty()) {
            closeDetails();
        } else {
            pager.setCurrentItem(pages.size() - 1, false);
            onPageSelected(pager.getCurrentItem());
        }
    }

    private void removeAllPages() {
        for (ChatPage page : pages) {
            page.setActive(false);
            if (page instanceof BaseMediaView) {
                ((BaseMediaView) page).onClosed();
            }
        }
        pages.clear();
        resetAdapter();
    }

    /**
     * The camera's back button: the camera and its previews go, and the panel closes.
     */
    public void closeCamera() {
        final Iterator<ChatPage> it = pages.iterator();
        while (it.hasNext()) {
            final ChatPage page = it.next();
            if (page instanceof BaseMediaView
                    && (((BaseMediaView) page).getMediaType() == 5 || ((BaseMediaView) page).isTransient())) {
                page.setActive(false);
                ((BaseMediaView) page).onClosed();
                it.remove();
            }
        }
        resetAdapter();
        closeDetails();
    }

    public BaseMediaView getCurrentPage() {
        if (pages.isEmpty()) {
            return null;
        }
        final int index = Math.min(pager.getCurrentItem(), pages.size() - 1);
        final ChatPage page = pages.get(index);
        return page instanceof BaseMediaView ? (BaseMediaView) page : null;
    }

    /**
     * The page shown while the details view is open, or null.
     */
    BaseMediaView getOpenPage() {
        return detailsShown ? getCurrentPage() : null;
    }

    public int getPagePosition(ChatPage page) {
        return pages.indexOf(page);
    }

    private void updateTitle() {
        final BaseMediaView page = getCurrentPage();
        final String title = page == null ? null : page.getTitle();
        detailsTitle.setText(title != null ? title : context.getString(R.string.media_panel_title));
    }

    private void showDetails() {
        if (!detailsShown) {
            createDetailsAnimator(true).start();
        } else {
            onPageSelected(pager.getCurrentItem());
        }
    }

    public void closeDetails() {
        closeMediaCenter();
        if (detailsShown || detailsView.getVisibility() == View.VISIBLE) {
            createDetailsAnimator(false).start();
        }
    }

    /**
     * Back: closes the media menu, lets the page go back, shrinks an expanded panel, closes the
     * panel. Returns false when there was nothing to close.
     */
    public boolean onBackPressed() {
        if (mediaCenterOpen) {
            closeMediaCenter();
            return true;
        }
        if (!detailsShown) {
            return false;
        }
        final BaseMediaView page = getCurrentPage();
        if (page != null && page.onBackPressed()) {
            return true;
        }
        if (detailsExpanded) {
            createExpandAnimator(false).start();
        } else {
            closeDetails();
        }
        return true;
    }

    /**
     * Slides the details view in (show) or out, with the media center handle following its bottom
     * edge.
     */
    Animator createDetailsAnimator(final boolean show) {
        final FrameLayout.LayoutParams detailsParams = (FrameLayout.LayoutParams) detailsView.getLayoutParams();
        final FrameLayout.LayoutParams centerParams = (FrameLayout.LayoutParams) mediaCenterView.getLayoutParams();
        if (detailsParams.height <= 0) {
            detailsParams.height = detailsHeight;
        }
        final int targetTop = show ? 0 : -detailsParams.height;
        final int targetCenter = show
                ? Math.max(mediaCenterTop, detailsParams.height) - mediaCenterHeight / 2
                : mediaCenterTop - mediaCenterHeight / 2;

        final ValueAnimator detailsAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("topMargin", detailsParams.topMargin, targetTop));
        detailsAnimator.addUpdateListener(LayoutAnimatorListener.create(this, detailsParams));
        final ValueAnimator centerAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("topMargin", centerParams.topMargin, targetCenter));
        centerAnimator.addUpdateListener(LayoutAnimatorListener.create(this, centerParams));
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(detailsView, "alpha", detailsView.getAlpha(), show ? 1f : 0f);

        final AnimatorSet set = new AnimatorSet();
        set.playTogether(detailsAnimator, centerAnimator, alphaAnimator);
        set.setDuration(250);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                busy = show;
                detailsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onDetailsAnimationEnd(show);
            }
        });
        return set;
    }

    private void onDetailsAnimationEnd(boolean show) {
        detailsShown = show;
        busy = false;
        hybridAllowed = show;
        if (show) {
            onPageSelected(pager.getCurrentItem());
            context.sendBroadcast(new Intent(IntentConsts.mediaViewerOpenedAction).setPackage(context.getPackageName()));
            panelListener.onHeightChanged(detailsHeight);
        } else {
            detailsView.setVisibility(View.GONE);
            if (detailsExpanded) {
                detailsExpanded = false;
                hybridBlocked = false;
                detailsHeight = mediaViewHeight;
                final FrameLayout.LayoutParams detailsParams = (FrameLayout.LayoutParams) detailsView.getLayoutParams();
                detailsParams.height = mediaViewHeight;
                detailsParams.topMargin = -mediaViewHeight;
                detailsView.setLayoutParams(detailsParams);
                panelListener.onStateChanged(false);
            }
            // A closed panel keeps no page: the camera and players are freed.
            removeAllPages();
            panelListener.onHeightChanged(0);
        }
    }

    /**
     * Grows the open details view to the whole screen (expand) or back to the media view height.
     */
    Animator createExpandAnimator(final boolean expand) {
        final FrameLayout.LayoutParams detailsParams = (FrameLayout.LayoutParams) detailsView.getLayoutParams();
        final int startHeight = detailsParams.height > 0 ? detailsParams.height : detailsView.getHeight();
        final int targetHeight = expand ? rootView.getHeight() : mediaViewHeight;
        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("height", startHeight, targetHeight),
                PropertyValuesHolder.ofInt("topMargin", detailsParams.topMargin, 0));
        animator.addUpdateListener(LayoutAnimatorListener.create(this, detailsParams));
        animator.setDuration(250);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setAlpha(1f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                detailsExpanded = expand;
                detailsShown = true;
                detailsHeight = targetHeight;
                hybridBlocked = expand;
                fullWidthMedia = !isLandscape() || expand;
                final BaseMediaView page = getCurrentPage();
                if (page != null) {
                    page.setFullScreen(expand);
                }
                if (expand) {
                    hideKeyboard();
                }
                panelListener.onStateChanged(expand);
                panelListener.onHeightChanged(detailsHeight);
            }
        });
        return animator;
    }

    /**
     * Keeps the media center handle on the bottom edge of the details view after the view was
     * resized or moved.
     */
    void onDetailsLayoutChanged() {
        final FrameLayout.LayoutParams detailsParams = (FrameLayout.LayoutParams) detailsView.getLayoutParams();
        final FrameLayout.LayoutParams centerParams = (FrameLayout.LayoutParams) mediaCenterView.getLayoutParams();
        final int height = detailsParams.height > 0 ? detailsParams.height : detailsView.getHeight();
        detailsHeight = height;
        centerParams.topMargin = Math.max(mediaCenterTop, detailsParams.topMargin + height) - mediaCenterHeight / 2;
        mediaCenterView.setLayoutParams(centerParams);
    }

    /**
     * Applies one frame of a layout animation to the params it was built for: the animated
     * "topMargin" and "height" values, whichever the animation has.
     */
    static void applyAnimatedLayout(ChatInputState panel, FrameLayout.LayoutParams params, ValueAnimator animation) {
        final Object topMargin = animation.getAnimatedValue("topMargin");
        if (topMargin != null) {
            params.topMargin = (Integer) topMargin;
        }
        final Object height = animation.getAnimatedValue("height");
        if (height != null) {
            params.height = (Integer) height;
        }
        if (params == panel.detailsView.getLayoutParams()) {
            panel.detailsView.setLayoutParams(params);
            if (height != null) {
                panel.onDetailsLayoutChanged();
            }
        } else {
            panel.mediaCenterView.setLayoutParams(params);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setActive(detailsShown && i == position);
        }
        updateTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The chat screen's view is gone: its pages go with it.
     */
    void release() {
        // The pager goes with the view, so its adapter is not asked to drop the pages' fragments
        // while the fragment manager tears them down.
        for (ChatPage page : pages) {
            if (page instanceof BaseMediaView) {
                ((BaseMediaView) page).onClosed();
            }
        }
        pages.clear();
        if (instance == this) {
            instance = null;
        }
    }
}
