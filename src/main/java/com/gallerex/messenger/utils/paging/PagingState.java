package com.gallerex.messenger.utils.paging;

/**
 * The state of a paged load.
 */
public class PagingState {
    /**
     * True until a loader reports its last page.
     */
    public boolean hasMore = true;
}
