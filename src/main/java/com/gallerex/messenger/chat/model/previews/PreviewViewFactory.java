/*
 * Maps each preview type of a chat item to the view that shows it and to a view-type id used for
 * recycling. Both createView and getViewType cast the item to PreviewDescriptor and switch on its
 * type, and any type outside the listed cases throws IllegalArgumentException. Nine types share
 * WebPagePreview, but each still gets its own id, so getViewTypeCount returns 12 to cover ids 0 to
 * 11.
 */
package com.gallerex.messenger.chat.model.previews;

import android.content.Context;

import com.gallerex.messenger.chat.model.AbsChatItemModel;
import com.gallerex.messenger.chat.views.ChatItemViewFactory;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.view.widgets.catalog.CatalogViewHolder;

public class PreviewViewFactory implements ChatItemViewFactory<PreviewDescriptor> {

    @Override
    public final CatalogViewHolder<? extends AbsChatItemModel> createView(Context context, AbsChatItemModel item) {
        // The cast assumes every item given to this factory is a PreviewDescriptor; any other
        // model class fails here with ClassCastException.
        switch (((PreviewDescriptor)item).getType()) {
            case YOUTUBE_VIDEO:
                return new YouTubePreview(context);

            case WEB_PAGE:
            case FACEBOOK:
            case TWITTER:
            case TUMBLR:
            case BUZZFEED:
            case NINEGAG:
            case REDDIT:
            case NYTIMES:
            case WSJ:
                return new WebPagePreview(context);

            case MAP:
                return new MapPreview(context);

            case GAME_2048:
                return new Game2048Preview(context);

            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public final int getViewTypeCount() {
        // This count must equal the number of distinct ids that getViewType returns, which are 0
        // through 11.
        return 12;
    }

    @Override
    public final int getViewType(AbsChatItemModel item) {
        final PreviewDescriptor.PreviewType previewType = ((PreviewDescriptor)item).getType();

        switch (previewType) {
            case YOUTUBE_VIDEO:
                return 0;
            case WEB_PAGE:
                return 1;
            case GAME_2048:
                return 2;
            case FACEBOOK:
                return 3;
            case BUZZFEED:
                return 4;
            case TUMBLR:
                return 5;
            case TWITTER:
                return 6;
            case MAP:
                return 7;
            case NYTIMES:
                return 8;
            case WSJ:
                return 9;
            case NINEGAG:
                return 10;
            case REDDIT:
                return 11;

            default:
                throw new IllegalArgumentException();
        }
    }

}
