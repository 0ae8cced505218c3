package com.gallerex.messenger.chat.views.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;

/**
 * The media panel's default page: the media menu as a grid. Choosing an entry opens that media
 * page in its place.
 */
public final class DefaultMediaView extends BaseMediaView {

    /**
     * The media the panel offers, as MediaViewFactory types, with their labels.
     */
    public static final int[] MEDIA_TYPES = {5, 6, 11, 10, 19, 15, 12, 13, 14, 16, 17, 18, 23, 24};
    public static final int[] MEDIA_LABELS = {
            R.string.media_camera, R.string.media_gallery, R.string.media_web, R.string.media_youtube,
            R.string.media_map, R.string.media_game_2048, R.string.media_facebook, R.string.media_twitter,
            R.string.media_tumblr, R.string.media_buzzfeed, R.string.media_nytimes, R.string.media_wsj,
            R.string.media_ninegag, R.string.media_reddit
    };

    private MenuFragment fragment;

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = new MenuFragment();
        }
        return fragment;
    }

    @Override
    public int getMediaType() {
        return 4;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    public static final class MenuFragment extends MediaPageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View root = inflater.inflate(R.layout.default_media_view, container, false);
            final GridLayout grid = (GridLayout) root.findViewById(R.id.media_grid);
            for (int i = 0; i < MEDIA_TYPES.length; i++) {
                final int type = MEDIA_TYPES[i];
                final TextView item = (TextView) inflater.inflate(R.layout.media_menu_item, grid, false);
                item.setText(MEDIA_LABELS[i]);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ChatInputState input = ChatInputState.getInstance();
                        if (input != null) {
                            input.openMedia(type);
                        }
                    }
                });
                grid.addView(item);
            }
            return root;
        }
    }
}
