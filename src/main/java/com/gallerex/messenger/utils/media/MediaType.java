package com.gallerex.messenger.utils.media;

/**
 * The content types new media files are created with.
 */
public final class MediaType {

    /** Photos are saved as JPEG. */
    public static final ContentType IMAGE = ContentType.IMAGE_JPEG;

    /** Videos are recorded as MPEG-4. */
    public static final ContentType VIDEO = ContentType.VIDEO_MP4;

    private MediaType() {
    }
}
