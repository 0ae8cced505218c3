/*
 * Hands each widget list request a new InboxWidgetFactory on the application context, which loads
 * and draws the chat rows.
 */
package com.gallerex.messenger.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Services requests form widget list view.
 *
 */
public class InboxWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(final Intent intent) {
		return (new InboxWidgetFactory(getApplicationContext()));
	}
}
