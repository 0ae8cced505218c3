package com.gallerex.messenger.chat.views.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.base.MediaPageFragment;
import com.gallerex.messenger.view.widgets.ImageExplorerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows one picture in the media panel, zoomable and pannable: the local file when it is there,
 * else the remote copy (or the path itself when it is a URI). Arguments: "path" (local file), "remote" (URL) and "maxSize" (longest side
 * the picture is decoded at, in pixels).
 */
public final class ImagePageFragment extends MediaPageFragment {

    static ImagePageFragment create(String path, String remotePath, int maxSize) {
        final ImagePageFragment fragment = new ImagePageFragment();
        final Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("remote", remotePath);
        args.putInt("maxSize", maxSize);
        fragment.setArguments(args);
        return fragment;
    }

    private ImageExplorerView imageView;
    private ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.image_media_view, container, false);
        imageView = (ImageExplorerView) root.findViewById(R.id.image_view);
        progress = (ProgressBar) root.findViewById(R.id.progress);

        final Bundle args = getArguments();
        final String path = args.getString("path");
        final String remote = args.getString("remote");
        final int maxSize = args.getInt("maxSize");
        final String localPath = path != null && path.startsWith("file://") ? path.substring(7) : path;
        if (localPath != null && new File(localPath).exists()) {
            new DecodeTask(localPath, maxSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (remote != null || (path != null && path.contains("://"))) {
            Picasso.with(getActivity()).load(remote != null ? remote : path).resize(maxSize, maxSize).centerInside().onlyScaleDown()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progress.setVisibility(View.GONE);
                        }
                    });
        } else {
            progress.setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * Decodes the file at the smallest power-of-two reduction that keeps its longest side at or
     * above maxSize.
     */
    private final class DecodeTask extends AsyncTask<Void, Void, Bitmap> {
        private final String path;
        private final int maxSize;

        DecodeTask(String path, int maxSize) {
            this.path = path;
            this.maxSize = maxSize;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageView == null) {
                return;
            }
            progress.setVisibility(View.GONE);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onDestroyView() {
        imageView = null;
        super.onDestroyView();
    }
}
