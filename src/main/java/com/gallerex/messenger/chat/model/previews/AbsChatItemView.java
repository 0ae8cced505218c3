/*
 * Abstract chat row view over chat item models; it adds one requirement, that each concrete
 * subclass reports whether it is highlighted.
 */
package com.gallerex.messenger.chat.model.previews;

import android.content.Context;

import com.gallerex.messenger.chat.model.AbsChatItemModel;

abstract public class AbsChatItemView<T extends AbsChatItemModel> extends AbstractLayoutPreviewView<T> {

    public AbsChatItemView(Context context) {
        super(context);
    }

    abstract public boolean isHighlighted();
}
