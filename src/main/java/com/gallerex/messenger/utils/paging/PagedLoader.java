package com.gallerex.messenger.utils.paging;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Loads a list page by page: loadNextPage runs in the background, the other calls on the main
 * thread.
 */
public interface PagedLoader<T> {

    /**
     * Loads the next page; sets {@link PagingState#hasMore} to false when it is the last one.
     */
    List<T> loadNextPage(PagingState state);

    /**
     * Hands a loaded page to the adapter.
     */
    void onPageLoaded(BaseAdapter adapter, List<T> page);

    /**
     * Called when no page is left to load.
     */
    void onLoadFinished();

    /**
     * Starts again from the first page.
     */
    void reset();

    void clearAdapter(BaseAdapter adapter);
}
