/*
 * Android list adapter that shows YouTube videos as rows with a thumbnail, title, channel name,
 * duration and view count. Callers fill it through clear and add, and getView reuses recycled rows
 * through a ViewHolder kept in each view's tag. getVideoDuration reshapes the API's duration text
 * with the two shared SimpleDateFormat fields, and formatViews shortens the view count with a unit
 * letter.
 */
package com.gallerex.messenger.contentproviders.youtube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.api.services.youtube.model.Video;
import com.gallerex.messenger.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class YouTubeCatalogAdapter extends BaseAdapter {
    private List<Video> videos = new ArrayList<Video>();
    private Context context;
    /**
     * getVideoDuration swaps the patterns of this parser and printer on every call, so both keep
     * whatever pattern the last row used.
     */
    private final SimpleDateFormat sdfIn;
    private final SimpleDateFormat sdfOut;

    public YouTubeCatalogAdapter(Context context) {
        this.context = context;
        sdfIn = new SimpleDateFormat("'PT'mm'M'ss'S'", Locale.US);
        sdfOut = new SimpleDateFormat("mm:ss", Locale.US);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Video getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the hash of the video id string.
        return videos.get(position).getId().hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Video video = getItem(position);
        ViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.youtube_catalog_item, null, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.image);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.duration = (TextView) view.findViewById(R.id.duration);
            holder.viewCount = (TextView) view.findViewById(R.id.views);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Picasso.with(context).load(video.getSnippet().getThumbnails().getHigh().getUrl()).fit().centerCrop().into(holder.thumbnail, null);
        holder.title.setText(video.getSnippet().getTitle());
        holder.viewCount.setText(String.format("%s views", formatViews(video.getStatistics().getViewCount().doubleValue(), 0)));
        holder.name.setText(video.getSnippet().getChannelTitle());
        // If the duration does not fit the chosen pattern, the error is printed and this row's
        // duration text is not set.
        try {
            holder.duration.setText(getVideoDuration(video.getContentDetails().getDuration()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return view;
    }

    private String getVideoDuration(String duration) throws ParseException {
        String mask = "'PT'mm'M'ss'S'";
        String maskOut = "mm:ss";
        // The pattern is chosen by which letters are present. "PT4M13S" parses as 4 minutes 13
        // seconds and prints "04:13", text containing H also reads hours and prints hh:mm:ss, and
        // text with no M, such as "PT45S", reads seconds only and prints "00:45".
        if (StringUtils.contains(duration, "H")) {
            mask = "'PT'hh'H'mm'M'ss'S'";
            maskOut = "hh:mm:ss";
        } else if (StringUtils.containsNone(duration, "M")) {
            mask = "'PT'ss'S'";
        }
        sdfIn.applyPattern(mask);
        sdfOut.applyPattern(maskOut);
        Date date = sdfIn.parse(duration);
        return sdfOut.format(date);
    }

    private static final char[] UNITS = {'K', 'M', 'B', 'T'};

    // Shortens a count to one decimal with a K/M/B/T suffix
    private String formatViews(double number, int unitIndex) {
        // Cuts the value to tenths of the next unit. For 1234 this gives 12.34, truncated to 12
        // and divided to 1.2, which is under 1000, so the result is "1.2K". For 1234567 it gives
        // 1234.5, which recurses with unitIndex 1 to 1.2 and returns "1.2M".
        number /= 100;
        number = (long) number / 10d;
        boolean integer = false;
        if (number * 10 % 10 == 0) {
            integer = true;
        }
        if (number < 1000) {
            // Only a value under 10 with a nonzero tenth keeps its decimal: 25.0 prints "25" and
            // 12.3 prints "12".
            String num = !(number > 99.9) && !integer && !(number > 9.99) ? String.valueOf(number) : String.valueOf((int) number * 10 / 10);
            return num + String.valueOf(UNITS[unitIndex]);
        }
        return formatViews(number, ++unitIndex);
    }


    public void clear() {
        videos.clear();
    }

    public void add(Video video) {
        videos.add(video);
    }

    public static class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView name;
        TextView duration;
        TextView viewCount;
    }

}
