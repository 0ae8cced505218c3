/*
 * Serves a chat thread's messages one page at a time to a paged loader. The first call returns the
 * message list given to the constructor, once. Later calls read up to 50 messages from the
 * database, passing the smallest id seen so far (`lastMessageId`) as the query cursor. Any page
 * shorter than 50 clears `state.hasMore`. Each loaded page goes to the `ChatAdapter` through
 * `onPageLoaded`, and the activity is told after each page and when loading ends.
 */
package com.gallerex.messenger.chat.messages;

import android.widget.BaseAdapter;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.chat.model.ChatAdapter;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.paging.PagingState;
import com.gallerex.messenger.utils.paging.PagedLoader;

import java.util.ArrayList;
import java.util.List;

public final class MessagePageLoader implements PagedLoader<MessageDescriptor> {

	/**
	 * Smallest message id handed out so far, with 0 meaning none yet; for a page with ids 120,
	 * 118, 119 it ends at 118.
	 */
	public long lastMessageId = 0L;
	/**
	 * Non-null only until the first `loadNextPage` call, which returns it and drops it, so it is
	 * served at most once.
	 */
	private List<MessageDescriptor> pendingMessages = null;
	private final ChatActivity chatFragment;
	private final ThreadDescriptor thread;

	public MessagePageLoader(ChatActivity chatFragment, ThreadDescriptor thread, List<MessageDescriptor> pendingMessages) {
		this.chatFragment = chatFragment;
		this.thread = thread;
		this.pendingMessages = pendingMessages;
	}

	@Override
	public List<MessageDescriptor> loadNextPage(PagingState state) {
		List<MessageDescriptor> result;
		if (pendingMessages != null) {
			result = pendingMessages;
			pendingMessages = null;
			// The next database page starts below the smallest id served here.
			for (MessageDescriptor m : result) {
				if (lastMessageId == 0 || m.getId() < lastMessageId) {
					lastMessageId = m.getId();
				}
			}
			// 50 is the page size, so a short pre-supplied list, for example 30 messages, ends
			// paging without touching the database.
			if (result.size() < 50) {
				state.hasMore = false;
			}
		}
		else {
			final InviDatabaseHelper db = InviDatabaseHelper.getInstance();
			db.getWritableDatabase();
			long threadId = db.ensureThreadId(thread);
			ArrayList<MessageDescriptor> messages;
			// -1 means the thread is not stored yet, so there is nothing to load
			if (threadId == -1L) {
				messages = new ArrayList<MessageDescriptor>();
			}
			else {
				// The smallest id tracked so far is passed as the cursor, so each query continues
				// from where the previous page stopped.
				messages = db.loadMessages(threadId, null, lastMessageId, 50, 0L);
			}
			for (MessageDescriptor m : messages) {
				m.getSpannableText(false);
				if (lastMessageId == 0 || m.getId() < lastMessageId) {
					lastMessageId = m.getId();
				}
				// Previews are built only for messages that don't have them yet.
				if (m.getPreviews() == null) {
					m.createPreviews();
				}
				// Messages with flag 2 set get a media download started through the service as
				// soon as they are loaded.
				if (m.isFlagSet(2)) {
					InviService.startMediaDownload(InviApplication.getInstance(), m);
				}
			}
			result = messages;
			if (messages.size() < 50) {
				state.hasMore = false;
			}
		}
		return result;
	}

	@Override
	public void onPageLoaded(final BaseAdapter adapter, List<MessageDescriptor> result) {
		((ChatAdapter) adapter).addAllMessages(result);
		chatFragment.onMessagesLoaded();
	}

	@Override
	public void onLoadFinished() {
		chatFragment.onMessagesLoaded();
	}

	@Override
	public void reset() {
		lastMessageId = 0L;
	}

	@Override
	public void clearAdapter(BaseAdapter adapter) {
			((ChatAdapter) adapter).clear();
	}
}
