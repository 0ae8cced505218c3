/*
 * Preview generator for the 2048 game type that needs no remote data and is reached through one
 * lazily created instance.
 */
package com.gallerex.messenger.chat.model.previews.logic;

import com.gallerex.messenger.model.descriptors.PreviewDescriptor;

public class Game2048PreviewLogic extends AbstractPreviewLogic {

    private static Game2048PreviewLogic instance;

    public static Game2048PreviewLogic getInstance() {
        if (instance == null) {
            instance = new Game2048PreviewLogic();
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
