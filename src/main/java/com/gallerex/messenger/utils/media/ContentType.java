/*
 * Maps message content kinds to string tags, most of them MIME types, and finds a kind from a tag,
 * from keyword fragments, or from a URL or file path. toString supplies the tag that every lookup
 * compares against, so fromName, fromKeywords and fromUrl all depend on those strings. fromPath
 * handles two known photo files first, then hands off to fromUrl, which may probe a local 3GPP
 * file to choose between its video and audio constants before calling fromKeywords.
 */
package com.gallerex.messenger.utils.media;

import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import com.gallerex.messenger.model.Const;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public enum ContentType {
    YOUTUBE,
    TEXT_PLAIN,
    TEXT_XVCARD,
    URL,
    IMAGE_JPEG,
    IMAGE_JPG,
    IMAGE_GIF,
    IMAGE_BMP,
    IMAGE_PNG,
    AUDIO_MPEG,
    AUDIO_MP3,
    AUDIO_AAC,
    LOCATION,
    GAME,
    FACEBOOK,
    TWITTER,
    BUZZFEED,
    NINEGAG,
    REDDIT,
    TUMBLR,
    NYTIMES,
    WSJ,
    /**
     * Declaration order settles ties in fromKeywords: VIDEO_3GPP comes before AUDIO_3GPP, so the
     * keyword "3gpp" alone resolves to the video constant.
     */
    VIDEO_MP4,
    VIDEO_3GPP,
    AUDIO_3GPP;

    @Override
    public final String toString() {
        // Every constant has a case here; a new constant needs one too, or the lookups below call
        // toLowerCase on null.
        switch (this) {
            case YOUTUBE:
                return "youtube";
            case TEXT_PLAIN:
                return "text/plain";
            case TEXT_XVCARD:
                return "text/x-vcard";
            case URL:
                return "url";
            case IMAGE_JPEG:
                return "image/jpeg";
            case IMAGE_JPG:
                return "image/jpg";
            case IMAGE_GIF:
                return "image/gif";
            case IMAGE_BMP:
                return "image/bmp";
            case IMAGE_PNG:
                return "image/png";
            case AUDIO_MPEG:
                return "audio/mpeg";
            case AUDIO_MP3:
                return "audio/mp3";
            case AUDIO_AAC:
                return "audio/aac";
            case AUDIO_3GPP:
                return "audio/3gpp";
            case VIDEO_MP4:
                return "video/mp4";
            case VIDEO_3GPP:
                return "video/3gpp";
            case LOCATION:
                return "gps";
            case GAME:
                return "game.2048";
            case FACEBOOK:
                return "facebook";
            case TWITTER:
                return "twitter";
            case BUZZFEED:
                return "buzzfeed";
            case NINEGAG:
                return "9gag";
            case REDDIT:
                return "reddit";
            case TUMBLR:
                return "tumblr";
            case NYTIMES:
                return "nytimes";
            case WSJ:
                return "wsj";
            default:
                return null;
        }
    }

    public static ContentType fromName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        for (ContentType v : values()) {
            // The match is case-insensitive on the whole tag, so "Image/PNG" gives IMAGE_PNG while
            // "png" gives null.
            if (name.toLowerCase().equals(v.toString().toLowerCase())) {
                return v;
            }
        }
        return null;
    }

    public static ContentType fromKeywords(String... keywords) {
        // An empty keyword list gives null rather than the first constant.
        if (keywords.length <= 0) {
            return null;
        }
        // Constants are tried in declaration order, and the first whose tag contains every
        // non-blank keyword wins; "jpg" skips "image/jpeg" and returns IMAGE_JPG, while all-blank
        // keywords return YOUTUBE.
        for (ContentType v : values()) {
            boolean matchesAll = true;
            int i = 0;
            while (i < keywords.length) {
                if (StringUtils.isBlank(keywords[i]) || v.toString().toLowerCase().contains(keywords[i].toLowerCase())) {
                    i++;
                } else {
                    matchesAll = false;
                    break;
                }
            }
            if (matchesAll) {
                return v;
            }
        }
        return null;
    }

    public static ContentType fromUrl(String url, boolean parseVideo) {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
        Boolean isVideo = null;
        // Probing happens only when the extension occurs inside "video/3gpp", the caller asked for
        // it, and the URL names an existing local file.
        if (VIDEO_3GPP.toString().contains(fileExtension) && parseVideo && new File(url).exists()) {
            try {
                // The retriever gets its data source first, then the metadata is read from that
                // same retriever.
                AudioPlayer.getRetriever().setDataSource(url);
                // The has-video key gives null when the file has no video track.
                isVideo = Boolean.valueOf("yes".equals(AudioPlayer.getRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)));
            } catch (Exception e) {
                // On failure isVideo stays null.
                e.printStackTrace();
            }
        }
        // An empty second keyword matches every constant, so only the extension decides when the
        // file was not probed.
        return fromKeywords(fileExtension, isVideo == null ? "" : isVideo.booleanValue() ? "video" : "audio");
    }

    public static ContentType fromPath(String path) {
        // When the path is the cover or thumb photo file, JPEG is returned without looking at
        // the extension.
        if (StringUtils.equals(Const.Files.coverPhotoFile.toString(), path) || StringUtils.equals(Const.Files.thumbPhotoFile.toString(), path)) {
            return IMAGE_JPEG;
        }
        // Other paths go through fromUrl with probing on, so a local 3GPP file is told apart as
        // video or audio.
        return fromUrl(path, true);
    }
}
