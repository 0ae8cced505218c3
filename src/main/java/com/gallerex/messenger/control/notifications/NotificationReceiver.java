/*
 * Receives preview-generated broadcasts and pushes the delivered preview into the owning
 * NotificationPopupService. The preview is first recorded on the service. If the service has a
 * chat adapter, the adapter swaps the preview in and redraws. Otherwise the preview is attached to
 * the service's message, provided the preview's message ID matches it.
 */
package com.gallerex.messenger.control.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;

final class NotificationReceiver extends BroadcastReceiver {

    final NotificationPopupService service;

    NotificationReceiver(final NotificationPopupService service)    { this.service = service; }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (IntentConsts.previewGeneratedAction.equals(action)) {
            final PreviewDescriptor
                    preview = (PreviewDescriptor)intent.getSerializableExtra(IntentConsts.preview);
            // This runs before the null check, so a broadcast without a preview extra clears the
            // service's previous preview.
            service.preview = preview;
            if ((preview != null) && (service.chatAdapter != null)) {
                service.chatAdapter.replacePreview(preview);
                service.chatAdapter.notifyDataSetChanged();
            }
            else if ((preview != null) && (service.message != null) &&
                    (service.preview.getMessage().getId() == service.message.getId()))
                service.message.setPreviews(new PreviewDescriptor[]{ preview });
        }
    }
}
