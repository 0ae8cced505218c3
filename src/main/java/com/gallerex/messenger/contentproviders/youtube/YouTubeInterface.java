/*
 * Gives singleton access to the YouTube Data API through a client that getInstance builds once.
 * search sends two requests. The first finds matching video ids, and the second looks those ids up
 * for the snippet, contentDetails and statistics that the catalog rows read. getVideoInfo fetches
 * one video by id, and each request carries the API key from string resources. Errors are printed,
 * after which search returns an empty list and getVideoInfo returns null.
 */
package com.gallerex.messenger.contentproviders.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Joiner;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.contentproviders.RemoteQueryProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YouTubeInterface extends RemoteQueryProvider {
    private static final String TAG = "YouTubeInterface";

    public static final String NATIVE_PLAYER_DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";

    private static YouTubeInterface sInstance = null;

    /**
     * Shared API client, set by authorize and used by every request method; it stays null until
     * getInstance has run.
     */
    private static YouTube youtube;

    private YouTubeInterface() {
    }

    /**
     * The instance and the shared client are both created on the first call only.
     */
    public static YouTubeInterface getInstance() {
        if (sInstance == null) {
            sInstance = new YouTubeInterface();
            authorize();
        }
        return sInstance;
    }

    private static void authorize() {
        // Requests need no extra initialization
        YouTube.Builder builder = new YouTube.Builder(new NetHttpTransport(), new GsonFactory(), request -> {
        }).setApplicationName(InviApplication.getContext().getString(R.string.app_name));
        youtube = builder.build();
    }

    public static String getVideoThumbnailUri(String videoId) {
        // Builds the high-quality thumbnail address from the video id without any API request.
        return "http://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
    }

    /**
     * Returns null on an I/O error or when no video has that id.
     */
    public Video getVideoInfo(String videoId) {
        Video result = null;
        try {
            // Requests the id and snippet parts, with at most one result, filtered to the given
            // id.
            YouTube.Videos.List search = youtube.videos().list(Collections.singletonList("id,snippet"));
            search.setKey(InviApplication.getContext().getString(R.string.youtube_api_key));
            search.setMaxResults(1L);
            search.setId(Collections.singletonList(videoId));
            final VideoListResponse response = search.execute();
            List<Video> items = response.getItems();
            if (items != null && !items.isEmpty())
                result = items.get(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<Video> search(String searchQuery, long maxResults) {
        List<Video> videos = new ArrayList<Video>();
        List<String> videoIds = new ArrayList<String>();

        try {
            YouTube.Search.List search = youtube.search().list(Collections.singletonList("id,snippet"));

            search.setKey(InviApplication.getContext().getString(R.string.youtube_api_key));
            search.setQ(searchQuery);

            search.setMaxResults(maxResults);
            search.setType(Collections.singletonList("video"));
            // Trims the first response to the video id, title and default thumbnail, because only
            // the ids are read from it.
            search.setFields("items(id/videoId,snippet/title,snippet/thumbnails/default/url)");

            // This capped value replaces the one set above, so the search asks for at most 50
            // results.
            search.setMaxResults(Math.min(maxResults, 50L));
            SearchListResponse searchResponse = search.execute();
            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {
                for (SearchResult searchResult : searchResultList) {
                    videoIds.add(searchResult.getId().getVideoId());
                }
                Joiner stringJoiner = Joiner.on(',');
                // All ids go as one comma-separated string inside a single-element list, so a
                // single videos request covers the whole batch.
                String joinedIds = stringJoiner.join(videoIds);
                YouTube.Videos.List videoList = youtube.videos().list(Collections.singletonList("snippet, contentDetails, statistics")).setId(Collections.singletonList(joinedIds));
                videoList.setKey(InviApplication.getContext().getString(R.string.youtube_api_key));
                VideoListResponse listResponse = videoList.execute();
                List<Video> videoResultList = listResponse.getItems();

                // The order and count of the returned videos come from the lookup response, not
                // from the search results.
                for (Video video : videoResultList) {
                    videos.add(video);
                }
            } else {
                System.out.println("There were no results for your query.");
            }

        } catch (GoogleJsonResponseException serviceException) {
            System.err.println("There was a service error: " + serviceException.getDetails().getCode() + " : " + serviceException.getDetails().getMessage());
            serviceException.printStackTrace();
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
            e.printStackTrace();
        }
        return videos;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
