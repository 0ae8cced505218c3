package com.gallerex.messenger.chat.views.image;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;
import com.gallerex.messenger.chat.views.base.BaseMediaView;
import com.gallerex.messenger.chat.views.base.MediaPageFragment;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.media.ContentType;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery page of the media panel (type 6): the device's newest pictures in a grid, and a
 * button that picks one through another app. A picked picture opens as a preview page, from where
 * it is sent.
 */
public final class GalleryMediaView extends BaseMediaView {

    private GalleryFragment fragment;

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = new GalleryFragment();
        }
        return fragment;
    }

    @Override
    public int getMediaType() {
        return 6;
    }

    @Override
    public int getViewType() {
        return 4;
    }

    @Override
    public String getTitle() {
        return InviApplication.getInstance().getString(R.string.media_gallery);
    }

    @Override
    public String getEventName() {
        return "MediaGalleryTapped";
    }

    public static final class GalleryFragment extends MediaPageFragment implements AdapterView.OnItemClickListener {

        private static final int PICK_IMAGE_REQUEST = 61;
        private static final int MAX_IMAGES = 200;

        private final List<String> paths = new ArrayList<String>();
        private BaseAdapter adapter;
        private TextView emptyView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View root = inflater.inflate(R.layout.gallery_media_view, container, false);
            final GridView grid = (GridView) root.findViewById(R.id.gallery_grid);
            emptyView = (TextView) root.findViewById(R.id.gallery_empty);
            final int cellSize = getResources().getDimensionPixelSize(R.dimen.gallery_cell_size);
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return paths.size();
                }

                @Override
                public Object getItem(int position) {
                    return paths.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final ImageView cell = convertView instanceof ImageView ? (ImageView) convertView
                            : (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_cell, parent, false);
                    Picasso.with(parent.getContext()).load(new File(paths.get(position)))
                            .resize(cellSize, cellSize).centerCrop().into(cell);
                    return cell;
                }
            };
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(this);
            root.findViewById(R.id.gallery_pick_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(pick, getString(R.string.media_gallery)), PICK_IMAGE_REQUEST);
                }
            });
            new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return root;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showPreview(paths.get(position));
        }

        static void showPreview(String path) {
            final ChatInputState input = ChatInputState.getInstance();
            if (input != null && path != null) {
                input.showPage(new ImagePreviewView(path));
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                new ImportImageTask(data.getData()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Lists the newest pictures of the device's media store.
         */
        private final class LoadImagesTask extends AsyncTask<Void, Void, List<String>> {
            @Override
            protected List<String> doInBackground(Void... params) {
                final List<String> found = new ArrayList<String>();
                Cursor cursor = null;
                try {
                    cursor = InviApplication.getInstance().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA},
                            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                    while (cursor != null && cursor.moveToNext() && found.size() < MAX_IMAGES) {
                        final String path = cursor.getString(0);
                        if (path != null && new File(path).exists()) {
                            found.add(path);
                        }
                    }
                } catch (RuntimeException e) {
                    Logger.error("GalleryMediaView", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return found;
            }

            @Override
            protected void onPostExecute(List<String> found) {
                if (adapter == null) {
                    return;
                }
                paths.clear();
                paths.addAll(found);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Makes a local file of a picture picked through another app: a file is used as it is, other
         * content is copied into the app's pictures.
         */
        private static final class ImportImageTask extends AsyncTask<Void, Void, String> {
            private final Uri uri;

            ImportImageTask(Uri uri) {
                this.uri = uri;
            }

            @Override
            protected String doInBackground(Void... params) {
                if ("file".equals(uri.getScheme())) {
                    return uri.getPath();
                }
                InputStream in = null;
                try {
                    final ContentType type = ContentType.fromName(InviApplication.getInstance().getContentResolver().getType(uri));
                    final File file = FileUtils.createImageFile(type != null ? type : ContentType.IMAGE_JPEG);
                    in = InviApplication.getInstance().getContentResolver().openInputStream(uri);
                    if (in == null) {
                        return null;
                    }
                    FileUtils.copyToFile(in, file);
                    return file.getAbsolutePath();
                } catch (IOException e) {
                    Logger.error("GalleryMediaView", e);
                    return null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(String path) {
                showPreview(path);
            }
        }
    }
}
