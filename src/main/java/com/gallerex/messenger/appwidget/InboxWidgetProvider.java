package com.gallerex.messenger.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.gallerex.messenger.R;
import com.gallerex.messenger.utils.IntentUtils;

/**
 * The inbox home-screen widget: a header that opens the inbox over a list of the latest chats,
 * whose rows InboxWidgetService makes.
 */
public class InboxWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(final Context context, final AppWidgetManager manager, final int[] appWidgetIds) {
		for (final int appWidgetId : appWidgetIds) {
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.inbox_widget);
			views.setRemoteAdapter(R.id.inbox_widget_list, new Intent(context, InboxWidgetService.class));
			views.setEmptyView(R.id.inbox_widget_list, R.id.inbox_widget_empty);
			views.setOnClickPendingIntent(R.id.inbox_widget_header, PendingIntent.getActivity(context, 0,
					IntentUtils.createEmptyIntent(context), PendingIntent.FLAG_IMMUTABLE));
			manager.updateAppWidget(appWidgetId, views);
		}
		manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.inbox_widget_list);
	}
}
