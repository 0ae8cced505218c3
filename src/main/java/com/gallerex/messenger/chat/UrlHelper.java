/*
 * Singleton holding a YouTube link pattern and a helper that gives URLs an http or https scheme.
 */
package com.gallerex.messenger.chat;

import java.util.regex.Pattern;

public final class UrlHelper {

    /**
     * Matches youtu.be or youtube.com links with an optional scheme and subdomain; group 10
     * captures the 11-character id.
     */
    public static final Pattern YOUTUBE_PATTERN = Pattern
            .compile("(https?://)?((www|\\w{1,3})\\.)?(youtu\\.be/|youtube\\.com/){1}((.+/)?(watch(\\?v=|.+&v=))?(v=)?)([\\w_-]{11})(&.+)?",
                    Pattern.CASE_INSENSITIVE);

    private static final UrlHelper INSTANCE = new UrlHelper();

    public static UrlHelper getInstance() {
        return INSTANCE;
    }

    public static String normalizeUrl(final String url) {
        String urlToCheck = url.toLowerCase();
        return urlToCheck.startsWith("http://") ? "http://" + url.substring(7) : urlToCheck
                .startsWith("https://") ? "https://" + url.substring(8) : "http://" + url;
    }
}
