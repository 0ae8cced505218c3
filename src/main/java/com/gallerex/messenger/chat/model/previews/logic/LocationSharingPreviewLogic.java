/*
 * Preview generator for shared-location (MAP) messages that needs no remote data and is reached
 * through one lazily created instance.
 */
package com.gallerex.messenger.chat.model.previews.logic;

import com.gallerex.messenger.model.descriptors.PreviewDescriptor;

public class LocationSharingPreviewLogic extends AbstractPreviewLogic {

    private static LocationSharingPreviewLogic instance;

    public static LocationSharingPreviewLogic getInstance() {
        if (instance == null) {
            instance = new LocationSharingPreviewLogic();
        }
        return instance;
    }

    @Override
    public final void generate(PreviewDescriptor pd) {
        // No additional logic
        pd.putString("dummy", "dummy");
        pd.setGenerated(true);
    }
}
