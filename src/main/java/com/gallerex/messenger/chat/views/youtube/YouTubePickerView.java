package com.gallerex.messenger.chat.views.youtube;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.services.youtube.model.Video;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.views.base.BaseMediaView;
import com.gallerex.messenger.chat.views.base.MediaPageFragment;
import com.gallerex.messenger.contentproviders.youtube.YouTubeCatalogAdapter;
import com.gallerex.messenger.contentproviders.youtube.YouTubeInterface;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Media panel page that searches YouTube and sends the video picked from the results. A YouTube
 * message carries the video id as its text.
 */
public class YouTubePickerView extends BaseMediaView {

    /** Results asked for per search. */
    private static final long MAX_RESULTS = 50;

    protected YouTubePickerFragment pickerFragment;

    @Override
    public final Fragment getFragment() {
        if (pickerFragment == null) {
            pickerFragment = new YouTubePickerFragment();
        }
        return pickerFragment;
    }

    @Override
    public final MessageDescriptor getMessage() {
        return pickerFragment == null ? null : pickerFragment.getMessage();
    }

    @Override
    public final int getMediaType() {
        return 10;
    }

    @Override
    public final String getEventName() {
        return "MediaYouTubeTapped";
    }

    /**
     * Search box over a list of results; the search runs when the keyboard's search key is pressed,
     * and tapping a result sends it.
     */
    public static class YouTubePickerFragment extends MediaPageFragment
            implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

        EditText searchBox;
        ProgressBar progressBar;
        YouTubeCatalogAdapter adapter;
        /** The video picked last, null until one is tapped. */
        Video pickedVideo;
        private SearchTask searchTask;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.youtube_picker_view, container, false);
            searchBox = (EditText) view.findViewById(R.id.youtube_search_box);
            searchBox.setOnEditorActionListener(this);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            adapter = new YouTubeCatalogAdapter(getActivity());
            final ListView resultList = (ListView) view.findViewById(R.id.youtube_results);
            resultList.setAdapter(adapter);
            resultList.setOnItemClickListener(this);
            return view;
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH && view.getText().length() > 0) {
                search(view.getText().toString());
                final InputMethodManager imm = (InputMethodManager) InviApplication.getInstance()
                        .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return true;
            }
            return false;
        }

        /** Starts a search; one still running is cancelled and its results dropped. */
        public void search(String query) {
            if (searchTask != null) {
                searchTask.cancel(false);
            }
            progressBar.setVisibility(View.VISIBLE);
            searchTask = new SearchTask(this);
            searchTask.execute(query);
        }

        final void showResults(List<Video> videos) {
            progressBar.setVisibility(View.GONE);
            adapter.clear();
            for (Video video : videos) {
                adapter.add(video);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            pickedVideo = adapter.getItem(position);
            final MessageDescriptor message = getMessage();
            InviApplication.getInstance().vibrate(35L);
            ((MainNavigationActivity) getActivity()).messageSender.send(message, null);
        }

        /** A new text message holding the picked video's id, with the YouTube mime type. */
        public MessageDescriptor getMessage() {
            MessageDescriptor msg = null;
            if (pickedVideo != null) {
                msg = MessageFactory.newTextMessage(null, pickedVideo.getId(), null);
                msg.setMimeType(ContentType.YOUTUBE);
                msg.setLocalTransientId(System.currentTimeMillis());
            }
            return msg;
        }

        @Override
        public void onDestroyView() {
            if (searchTask != null) {
                searchTask.cancel(false);
                searchTask = null;
            }
            super.onDestroyView();
        }
    }

    /**
     * Runs YouTubeInterface.search off the main thread and hands the videos to the fragment.
     */
    static final class SearchTask extends AsyncTask<String, Void, List<Video>> {

        private final WeakReference<YouTubePickerFragment> fragmentRef;

        SearchTask(YouTubePickerFragment fragment) {
            fragmentRef = new WeakReference<YouTubePickerFragment>(fragment);
        }

        @Override
        protected List<Video> doInBackground(String... queries) {
            return YouTubeInterface.getInstance().search(queries[0], MAX_RESULTS);
        }

        @Override
        protected void onPostExecute(List<Video> videos) {
            final YouTubePickerFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getView() != null) {
                fragment.showResults(videos);
            }
        }
    }
}
