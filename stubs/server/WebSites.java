// Part of the replacement for the outside web services the app calls (see ReplacementServer): the
// page extractor api.embed.ly (/1/extract reads a page and tells its title, description, picture
// and icon), the YouTube Data API v3 (youtube.googleapis.com: /youtube/v3/search and /videos over
// the videos held here) with its thumbnails (img.youtube.com), and web.example, the web pages the
// run serves.
package server;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stateless, so it runs outside the backend's lock: the extractor fetches pages, which may be
 * served by this very server.
 */
final class WebSites {

    static final String PAGES = "http://web.example";

    /** The videos the YouTube replacement knows: id, title, channel, description, duration, views. */
    static final String[][] VIDEOS = {
            {"W3lcomeTour", "Welcome to Messenger", "Messenger", "Free chats with the app, SMS to everyone else.", "PT1M30S", "5400"},
            {"Lh0useKeep1", "Lighthouse keepers at work", "Coast Stories", "A day with the keepers of the north light.", "PT4M13S", "125400"},
            {"Lh0useNight", "A night at the lighthouse", "Coast Stories", "Storm, lamp and logbook until dawn.", "PT12M5S", "98000"},
            {"Br3adAtHome", "Baking bread at home", "Kitchen Corner", "Flour, water, salt and time.", "PT8M40S", "2300000"},
    };

    /** The pages of web.example: path, then the page. */
    static final Map<String, String> PAGE_SOURCES = new LinkedHashMap<>();

    static {
        PAGE_SOURCES.put("/articles/lighthouse.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>The last lighthouse keepers</title>"
                + "<meta name=\"description\" content=\"How three keepers still run the north light &amp; its lamp.\">"
                + "<meta property=\"og:image\" content=\"/images/lighthouse.png\">"
                + "<link rel=\"icon\" href=\"/favicon.png\"></head>"
                + "<body><h1>The last lighthouse keepers</h1><p>Every night the lamp is lit.</p></body></html>");
        PAGE_SOURCES.put("/notes/plain.html", "<!DOCTYPE html><html><head><title>Plain notes</title></head>"
                + "<body><p>Nothing but words.</p></body></html>");
    }

    private WebSites() {
    }

    static boolean serves(String host) {
        switch (host) {
            case "api.embed.ly":
            case "youtube.googleapis.com":
            case "img.youtube.com":
            case "web.example":
                return true;
            default:
                return false;
        }
    }

    static Call.Reply serve(Call c) throws Call.Fail {
        switch (c.host) {
            case "api.embed.ly":
                return extract(c);
            case "youtube.googleapis.com":
                return youtube(c);
            case "img.youtube.com":
                if (c.is("GET", "vi", "*", "*") && video(c.segments[1]) != null)
                    return new Call.Reply(200, "image/jpeg", picture(c.segments[1], 480, 360, "jpg"));
                throw new Call.Fail(404, "no thumbnail " + c.path);
            default:
                return page(c);
        }
    }

    // ---- web.example ---------------------------------------------------------------------------

    private static Call.Reply page(Call c) throws Call.Fail {
        String source = PAGE_SOURCES.get(c.path);
        if (source != null && c.is("GET", c.segments))
            return new Call.Reply(200, "text/html; charset=utf-8", source.getBytes(StandardCharsets.UTF_8));
        if (c.is("GET", "images", "*") || c.is("GET", "favicon.png"))
            return new Call.Reply(200, "image/png", picture(c.path, c.path.startsWith("/images") ? 640 : 32, c.path.startsWith("/images") ? 360 : 32, "png"));
        throw new Call.Fail(404, "no page " + c.path);
    }

    /** A picture whose colours come from its name. */
    static byte[] picture(String name, int width, int height, String format) {
        int hash = name.hashCode();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(hash & 0xffffff), width, height, new Color(~hash & 0xffffff)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- api.embed.ly: the page extractor ------------------------------------------------------

    private static Call.Reply extract(Call c) throws Call.Fail {
        if (!c.is("GET", "1", "extract"))
            throw new Call.Fail(404, "no such extract endpoint");
        if (c.query.getOrDefault("key", "").isEmpty())
            throw new Call.Fail(401, "key is missing");
        String url = c.query.getOrDefault("url", "");
        if (!url.matches("(?i)https?://.+"))
            throw new Call.Fail(400, "url is not an http(s) URL");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("url", url);
        String html;
        try {
            html = fetch(url);
        } catch (IOException e) {
            result.put("type", "error");
            result.put("error_message", e.getMessage());
            return Call.Reply.json(result);
        }
        URI base = URI.create(url);
        Map<String, String> meta = new LinkedHashMap<>();
        Matcher tags = Pattern.compile("(?is)<(meta|link)\\s([^>]*)>").matcher(html);
        while (tags.find()) {
            Map<String, String> attributes = attributes(tags.group(2));
            String key = tags.group(1).equalsIgnoreCase("link") ? "link:" + attributes.getOrDefault("rel", "").toLowerCase(Locale.ROOT)
                    : attributes.getOrDefault("property", attributes.getOrDefault("name", "")).toLowerCase(Locale.ROOT);
            String value = attributes.containsKey("content") ? attributes.get("content") : attributes.get("href");
            if (!key.isEmpty() && value != null)
                meta.putIfAbsent(key, decode(value));
        }
        Matcher title = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        String pageTitle = meta.getOrDefault("og:title", title.find() ? decode(title.group(1).trim()) : null);
        String description = meta.getOrDefault("og:description", meta.get("description"));
        String image = meta.get("og:image");
        if (image == null) {
            Matcher img = Pattern.compile("(?is)<img\\s[^>]*src=[\"']([^\"']+)[\"']").matcher(html);
            image = img.find() ? decode(img.group(1)) : null;
        }
        String icon = meta.getOrDefault("link:icon", meta.getOrDefault("link:shortcut icon", "/favicon.ico"));
        result.put("provider_url", base.getScheme() + "://" + base.getHost());
        result.put("provider_display", base.getHost());
        result.put("title", pageTitle);
        result.put("description", description);
        result.put("favicon_url", base.resolve(icon).toString());
        result.put("type", "html");
        List<Object> images = new ArrayList<>();
        if (image != null) {
            Map<String, Object> picture = new LinkedHashMap<>();
            picture.put("url", base.resolve(image).toString());
            images.add(picture);
        }
        result.put("images", images);
        return Call.Reply.json(result);
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != 200)
                throw new IOException(url + " answered " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher m = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(text);
        while (m.find())
            attributes.put(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(4));
        return attributes;
    }

    private static String decode(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    // ---- youtube.googleapis.com: search and video lists over VIDEOS ----------------------------

    private static Call.Reply youtube(Call c) throws Call.Fail {
        if (c.query.getOrDefault("key", "").isEmpty())
            throw new Call.Fail(403, "the request has no API key");
        List<Object> items = new ArrayList<>();
        if (c.is("GET", "youtube", "v3", "search")) {
            String[] words = c.query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+");
            long max = Long.parseLong(c.query.getOrDefault("maxResults", "5"));
            for (String[] video : VIDEOS) {
                String text = (video[1] + " " + video[3]).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words)
                    all &= text.contains(word);
                if (all && items.size() < max) {
                    Map<String, Object> id = map("kind", "youtube#video", "videoId", video[0]);
                    items.add(map("kind", "youtube#searchResult", "id", id, "snippet", snippet(video)));
                }
            }
            return Call.Reply.json(map("kind", "youtube#searchListResponse", "items", items));
        }
        if (c.is("GET", "youtube", "v3", "videos")) {
            for (String id : c.query.getOrDefault("id", "").split(",")) {
                String[] video = video(id.trim());
                if (video != null)
                    items.add(map("kind", "youtube#video", "id", video[0], "snippet", snippet(video),
                            "contentDetails", map("duration", video[4]), "statistics", map("viewCount", video[5])));
            }
            return Call.Reply.json(map("kind", "youtube#videoListResponse", "items", items));
        }
        throw new Call.Fail(404, "no such YouTube endpoint");
    }

    static String[] video(String id) {
        for (String[] video : VIDEOS) {
            if (video[0].equals(id))
                return video;
        }
        return null;
    }

    private static Map<String, Object> snippet(String[] video) {
        String thumbnails = "http://img.youtube.com/vi/" + video[0] + "/";
        return map("title", video[1], "channelTitle", video[2], "description", video[3], "thumbnails",
                map("default", map("url", thumbnails + "default.jpg"), "high", map("url", thumbnails + "hqdefault.jpg")));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
