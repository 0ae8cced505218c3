package com.gallerex.messenger.appwidget;

import android.content.Context;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/**
 * Factory for the inbox widget list; currently provides no items.
 *
 */
final class InboxWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	/** App context. */
	private final Context context;

	/** Constructor. */
	public InboxWidgetFactory(final Context context) {
		this.context = context;
	}

	@Override
	public final void onCreate() {
	}

	@Override
	public final int getCount() {
		// Zero rows, so the widget list stays empty.
		return 0;
	}

	@Override
	public final RemoteViews getViewAt(final int position) {
		final RemoteViews view = null;
		return (view);
	}

	@Override
	public final void onDataSetChanged() {
	}
	
	@Override
	public final void onDestroy() {
	}

	@Override
	public final int getViewTypeCount() {
		return (0);
	}
	
	@Override
	public final long getItemId(final int position) {
		return (0);
	}

	@Override
	public final RemoteViews getLoadingView() {
	    // Null lets the widget host show its default loading view.
	    return null;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}
}
