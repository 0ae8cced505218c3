package com.gallerex.messenger.utils.uri;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.model.previews.logic.PreviewLogic;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.utils.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Generates link previews off the UI thread, one at a time, through PreviewLogic. Each preview that
 * comes out generated is announced with UIEvents.sendPreview, so the chat rows showing it are
 * replaced by the filled one. A preview already waiting or being generated is not queued again.
 */
public final class PreviewGenerator {

    private static final String TAG = "PreviewGenerator";

    private static PreviewGenerator instance = null;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Lookup keys of the previews queued or being generated. */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

    private PreviewGenerator() {
    }

    public static synchronized PreviewGenerator getInstance() {
        if (instance == null) {
            instance = new PreviewGenerator();
        }
        return instance;
    }

    public void generate(final PreviewDescriptor preview) {
        if (!pending.add(preview.getLookupKey())) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PreviewLogic.apply(preview);
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to generate preview " + preview, e);
                } finally {
                    pending.remove(preview.getLookupKey());
                }
                if (preview.isGenerated()) {
                    UIEvents.sendPreview(preview);
                }
            }
        });
    }
}
