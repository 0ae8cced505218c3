/*
 * List adapter for inbox conversations with search. setThreads copies a new list in under the
 * shared lock, and notifyDataSetChanged sorts both the full and the filtered list newest first
 * before notifying. ThreadFilter, created lazily by getFilter, reads threads under the same lock
 * and publishes its matches into filteredThreads. While that list is non-null, count and positions
 * come from it instead of the full list. getView reuses or creates a ThreadItemView and binds the
 * photo, title, date, snippet, unread badge and buttons straight onto its fields.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.transformations.CoverPhotoTransformation;
import com.gallerex.messenger.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter to bind a ThreadDescriptor List to inbox list items.
 */
public class ThreadListAdapter extends BaseAdapter implements Filterable {

    /**
     * Class name, kept for use as a log tag.
     */
    final static String TAG = ThreadListAdapter.class.getName();

    /**
     * Mutex for the list of conversation threads.
     */
    final Object lock = new Object();

    /**
     * List of currently filtered conversations.
     */
    List<ThreadDescriptor> filteredThreads = null;

    /**
     * List of conversations in use.
     */
    List<ThreadDescriptor> threads = new ArrayList<ThreadDescriptor>();

    private final Context context;

    /**
     * Stays null until the first getFilter call.
     */
    private ThreadFilter filter = null;

    /**
     * Creates a new adapter with an empty list of conversations.
     *
     * @param context The context
     */
    public ThreadListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the conversations shown, e.g. with a new load of the inbox.
     */
    public void setThreads(List<ThreadDescriptor> newThreads) {
        synchronized (lock) {
            // The copy keeps later changes to the caller's list out of the adapter, and the
            // reference is swapped under the lock the filter iterates under. newThreads must be
            // non-null, because the ArrayList copy constructor throws on null.
            threads = new ArrayList<ThreadDescriptor>(newThreads);
        }
        // Called outside the lock, and this override sorts the new copy before the list view is
        // told.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A non-null filtered list wins even when empty, so a search with no matches shows 0 rows.
        // A null or empty prefix makes the filter publish null, which brings the full list back.
        return filteredThreads != null ? filteredThreads.size() : threads.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // Rows are shown newest first, so the lists are sorted again before every change
        // notification.
        if (threads != null && threads.size() > 0) {
            // Collections.sort is stable, so threads modified within the same second keep their
            // current relative order.
            Collections.sort(threads, new ThreadDateComparator());
        }
        if (filteredThreads != null && filteredThreads.size() > 0) {
            Collections.sort(filteredThreads, new ThreadDateComparator());
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Prefers the filtered list. A position past its end falls back to the full list at the
        // same index, and a position past both returns null. With 3 filtered and 10 total,
        // position 5 returns threads.get(5).
        if (filteredThreads != null && filteredThreads.size() > position) {
            return filteredThreads.get(position);
        } else {
            if (threads != null && threads.size() > position) {
                return threads.get(position);
            } else {
                return null;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the lists are resorted or
        // filtered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The cast assumes every recycled view is a ThreadItemView, which holds because this is
        // the only row type this adapter returns.
        ThreadItemView threadItemView = (ThreadItemView) view;

        if (threadItemView == null) {
            threadItemView = new ThreadItemView(context);
        }

        final ThreadDescriptor item = (ThreadDescriptor) getItem(position);
        // Setting the field directly points the row's click handlers at this position's
        // conversation.
        threadItemView.thread = item;

        // Resets any horizontal offset the recycled row still has.
        threadItemView.threadRow.setX(0);

        // Load the contact's photo.
        final String uri = item.getCoverPhotoUri();
        if (uri != null) {
            Picasso.with(threadItemView.getContext())
                    .load(uri)
                    .fit()
                    .centerCrop()
                    .transform(new CoverPhotoTransformation())
                    .placeholder(R.drawable.invi_cover_photo_placeholder)
                    .into(threadItemView.userPhoto, null);
        } else {
            // No photo: a null path cancels the load a recycled row may still have running and
            // shows the placeholder instead of the previous thread's photo.
            Picasso.with(threadItemView.getContext()).load((String) null).placeholder(R.drawable.invi_cover_photo_placeholder).into(threadItemView.userPhoto, null);
        }

        final String addressName = item.getTitleOrGroupName();
        threadItemView.titleView.setText(addressName);

        final String relativeTimeStamp = TimeUtils.formatRelativeTime(item.getLastModifiedDate());
        threadItemView.dateView.setText(relativeTimeStamp);

        CharSequence snippetSpannable = item.getLastMessageSnippetSpannable();
        threadItemView.snippetView.setText(snippetSpannable);

        // Same badge rule as ThreadItemView: 0 is hidden, 1 to 99 are shown as is, and anything
        // above 99 shows "99+".
        int unreadMessageCount = item.getUnreadMessageCount();
        if (unreadMessageCount == 0) {
            threadItemView.unreadCountView.setVisibility(View.GONE);
        } else {
            threadItemView.unreadCountView.setVisibility(View.VISIBLE);
            if (unreadMessageCount <= 99) {
                threadItemView.unreadCountView.setText(String.valueOf(unreadMessageCount));
            } else {
                threadItemView.unreadCountView.setText("99+");
            }
        }

        // Don't show the call button for group threads and for the thread with address "28".
        if (threadItemView.thread.isGroup() ||
            StringUtils.equals(threadItemView.thread.getAddress(), "28")) {
            threadItemView.callButton.setVisibility(View.GONE);
        } else {
            threadItemView.callButton.setVisibility(View.VISIBLE);
            StringUtils.isNotEmpty(threadItemView.thread.getUnNormalizedPhone());
        }

        if (threadItemView.thread.isGroup()) {
            threadItemView.secondaryActionButton.setImageResource(R.drawable.ic_settings_grey600_36dp);
        } else {
            threadItemView.secondaryActionButton.setImageResource(R.drawable.ic_photo_grey600_36dp);
        }

        // The row view handles all three buttons itself, using the thread assigned above.
        threadItemView.callButton.setOnClickListener(threadItemView);
        threadItemView.secondaryActionButton.setOnClickListener(threadItemView);
        threadItemView.expandActionsButton.setOnClickListener(threadItemView);

        return threadItemView;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused for every search on this adapter.
        if (null == filter) {
            filter = new ThreadFilter(this);
        }

        return filter;
    }
}
