package com.gallerex.messenger.chat.views.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.base.MediaPageFragment;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Plays one video in the media panel. Until it plays, its thumbnail (when there is one) and a play
 * button show; a tap plays it. Arguments: "path" (file or URL), "thumb", "autoplay", "loop" and
 * "controls" (a media controller with position and seek).
 */
public final class VideoPageFragment extends MediaPageFragment implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    static VideoPageFragment create(String path, String thumbnailUri, boolean autoplay, boolean loop, boolean controls) {
        final VideoPageFragment fragment = new VideoPageFragment();
        final Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("thumb", thumbnailUri);
        args.putBoolean("autoplay", autoplay);
        args.putBoolean("loop", loop);
        args.putBoolean("controls", controls);
        fragment.setArguments(args);
        return fragment;
    }

    private VideoView videoView;
    private ImageView thumbnailView;
    private View playButton;
    private boolean loop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.video_media_view, container, false);
        videoView = (VideoView) root.findViewById(R.id.video_view);
        thumbnailView = (ImageView) root.findViewById(R.id.video_thumbnail);
        playButton = root.findViewById(R.id.video_play_button);

        final Bundle args = getArguments();
        final String path = args.getString("path");
        final String thumb = args.getString("thumb");
        loop = args.getBoolean("loop");

        if (path != null) {
            videoView.setVideoURI(path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
        }
        if (args.getBoolean("controls")) {
            final MediaController controller = new MediaController(getActivity());
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
        }
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        if (thumb != null && thumb.length() > 0) {
            Picasso.with(getActivity()).load(thumb.contains("://") ? Uri.parse(thumb) : Uri.fromFile(new File(thumb)))
                    .into(thumbnailView);
        } else {
            thumbnailView.setVisibility(View.GONE);
        }
        playButton.setOnClickListener(this);
        root.setOnClickListener(this);
        if (args.getBoolean("autoplay")) {
            play();
        }
        return root;
    }

    private void play() {
        thumbnailView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        videoView.start();
    }

    @Override
    public void onClick(View v) {
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
        } else {
            play();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(loop);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        super.onDestroyView();
    }
}
