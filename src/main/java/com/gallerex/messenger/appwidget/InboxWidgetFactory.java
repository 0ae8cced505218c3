package com.gallerex.messenger.appwidget;

import android.content.Context;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gallerex.messenger.R;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for the inbox widget list: the latest chats, newest first, with title and snippet.
 *
 */
final class InboxWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	/** App context. */
	private final Context context;

	/** How many chats the widget lists. */
	private static final int MAX_CHATS = 20;

	/** The chats listed, as last loaded by onDataSetChanged. */
	private List<ThreadDescriptor> threads = new ArrayList<ThreadDescriptor>();

	/** Constructor. */
	public InboxWidgetFactory(final Context context) {
		this.context = context;
	}

	@Override
	public final void onCreate() {
	}

	@Override
	public final int getCount() {
		return threads.size();
	}

	@Override
	public final RemoteViews getViewAt(final int position) {
		final ThreadDescriptor thread = threads.get(position);
		final RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.inbox_widget_item);
		view.setTextViewText(R.id.inbox_widget_title, thread.getTitleOrGroupName());
		view.setTextViewText(R.id.inbox_widget_snippet, thread.getLastMessageSnippetSpannable());
		return (view);
	}

	/**
	 * Runs on a binder thread of the service, where the database may be read.
	 */
	@Override
	public final void onDataSetChanged() {
		threads = InviDatabaseHelper.getInstance().loadThreads(MAX_CHATS, false);
	}
	
	@Override
	public final void onDestroy() {
	}

	@Override
	public final int getViewTypeCount() {
		return (1);
	}
	
	@Override
	public final long getItemId(final int position) {
		return (threads.get(position).getId());
	}

	@Override
	public final RemoteViews getLoadingView() {
	    // Null lets the widget host show its default loading view.
	    return null;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}
}
