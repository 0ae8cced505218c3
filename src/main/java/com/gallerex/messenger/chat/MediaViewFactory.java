/*
 * Turns messages and integer view codes into media views. createPreviewView chooses a code from a
 * message descriptor, by its previews or, when there are none, by its MIME type. It hands the
 * code, the message and, for two codes, the preview to createMessageView, which switches on the
 * code to build a filled view. createViewForType switches on its own set of codes to build views
 * with no message data. All three methods return null when no case applies.
 */
package com.gallerex.messenger.chat;

import com.gallerex.messenger.chat.views.ChatPage;
import com.gallerex.messenger.chat.views.base.BaseMediaView;
import com.gallerex.messenger.chat.views.base.DefaultMediaView;
import com.gallerex.messenger.chat.views.camera.CameraMediaView;
import com.gallerex.messenger.chat.views.image.GalleryMediaView;
import com.gallerex.messenger.chat.views.image.ImageMessageView;
import com.gallerex.messenger.chat.views.image.ImagePreviewView;
import com.gallerex.messenger.chat.views.image.ImageThumbnailView;
import com.gallerex.messenger.chat.views.video.VideoMessageView;
import com.gallerex.messenger.chat.views.video.VideoPlayerView;
import com.gallerex.messenger.chat.views.video.VideoPreviewView;
import com.gallerex.messenger.chat.views.web.BuzzfeedMediaView;
import com.gallerex.messenger.chat.views.web.FacebookMediaView;
import com.gallerex.messenger.chat.views.web.Game2048MediaView;
import com.gallerex.messenger.chat.views.web.NYTimesMediaView;
import com.gallerex.messenger.chat.views.web.NineGagMediaView;
import com.gallerex.messenger.chat.views.web.RedditMediaView;
import com.gallerex.messenger.chat.views.web.TumblrMediaView;
import com.gallerex.messenger.chat.views.web.TwitterMediaView;
import com.gallerex.messenger.chat.views.web.WSJMediaView;
import com.gallerex.messenger.chat.views.web.WebMediaView;
import com.gallerex.messenger.chat.views.web.WebMessageMediaView;
import com.gallerex.messenger.chat.views.youtube.YouTubeLinkView;
import com.gallerex.messenger.chat.views.youtube.YouTubePickerView;
import com.gallerex.messenger.chat.views.youtube.YouTubeVideoView;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.DefaultMessage;
import com.gallerex.messenger.utils.media.ContentType;
import com.gallerex.messenger.view.MapMediaView;
import com.gallerex.messenger.view.MapMessageView;

public final class MediaViewFactory {

    /**
     * Picks a view for a message: by its MIME type alone when it has no previews, otherwise by the
     * first preview whose type is recognized. Returns null when nothing matches, so callers must
     * handle null.
     */
    public static ChatPage createPreviewView(final
                                                    MessageDescriptor messageDescriptor) {
        final PreviewDescriptor[] previewDescriptors = messageDescriptor
                .getPreviews();
        // A null or empty preview array is the only case where the MIME type is consulted; types
        // are matched by compareTo returning 0 against the ContentType constants.
        if ((previewDescriptors == null || previewDescriptors.length <= 0)) {
            //No preview available...
            if (messageDescriptor.getMimeType() != null &&
                    (messageDescriptor.getMimeType().compareTo(ContentType
                            .IMAGE_JPEG) == 0
                            || messageDescriptor.getMimeType().compareTo(ContentType
                            .IMAGE_JPG) == 0
                            || messageDescriptor.getMimeType().compareTo(ContentType
                            .IMAGE_GIF) == 0
                            || messageDescriptor.getMimeType().compareTo(ContentType
                            .IMAGE_PNG) == 0
                            || messageDescriptor.getMimeType().compareTo(ContentType
                            .IMAGE_BMP) == 0)) {
                // Image types map to code 3, an ImageMessageView; createMessageView casts the
                // message to PictureMessage, so an image message of another class throws
                // ClassCastException. No preview descriptor is passed.
                return createMessageView(3, (DefaultMessage) messageDescriptor
                        .getAbstractMessage(), null, messageDescriptor
                        .getMimeType());
            } else if (messageDescriptor.getMimeType() != null &&
                    (messageDescriptor.getMimeType()
                            .compareTo(ContentType.VIDEO_MP4) == 0
                            || messageDescriptor.getMimeType()
                            .compareTo(ContentType.VIDEO_3GPP) == 0)) {
                // MP4 and 3GPP map to code 22, a VideoPlayerView built from a VideoMessage's file
                // path and thumbnail URI.
                return createMessageView(22, (DefaultMessage) messageDescriptor
                        .getAbstractMessage(), null, messageDescriptor
                        .getMimeType());
            }
            // Any other type, or a null MIME type, yields no view.
            return null;
        }
        //Choose available view
        for (final PreviewDescriptor descriptor : previewDescriptors) {
            // The loop returns on the first preview it recognizes, so the order of the array
            // decides the view; previews of other types are skipped.
            if (descriptor.getType().compareTo(PreviewDescriptor.PreviewType.YOUTUBE_VIDEO) == 0) {
                // Only the YouTube branch (code 1) and the web page branch (code 2) pass the
                // preview descriptor on, because those codes read videoId and url from it.
                return createMessageView(1,
                        (DefaultMessage) messageDescriptor.getAbstractMessage(), descriptor,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor.PreviewType.WEB_PAGE) == 0) {
                return createMessageView(2,
                        (DefaultMessage) messageDescriptor.getAbstractMessage(), descriptor,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor.PreviewType.FACEBOOK) ==
                    0) {
                // The remaining types ignore the descriptor and build their view from the message
                // text: FACEBOOK 12, TWITTER 13, TUMBLR 14, BUZZFEED 16, NINEGAG 23, REDDIT 24,
                // NYTIMES 17, WSJ 18, MAP 19, GAME_2048 15. createViewForType uses the same codes
                // for the empty forms of these views.
                return createMessageView(12,
                        (DefaultMessage) messageDescriptor.getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor.PreviewType.TWITTER) ==
                    0) {
                return createMessageView(13,
                        (DefaultMessage) messageDescriptor.getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor.PreviewType.TUMBLR) == 0) {
                return createMessageView(14,
                        (DefaultMessage) messageDescriptor.getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor.PreviewType.BUZZFEED) ==
                    0) {
                return createMessageView(16,
                        (DefaultMessage) messageDescriptor.getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor.PreviewType.NINEGAG) ==
                    0) {
                return createMessageView(23,
                        (DefaultMessage) messageDescriptor.getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor
                    .PreviewType.REDDIT) == 0) {
                return createMessageView(24, (DefaultMessage) messageDescriptor
                                .getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor
                    .PreviewType.NYTIMES) == 0) {
                return createMessageView(17, (DefaultMessage) messageDescriptor
                                .getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor
                    .PreviewType.WSJ) == 0) {
                return createMessageView(18, (DefaultMessage) messageDescriptor
                                .getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor.PreviewType.MAP) == 0) {
                return createMessageView(19,
                        (DefaultMessage) messageDescriptor.getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            } else if (descriptor.getType().compareTo(PreviewDescriptor.PreviewType.GAME_2048) ==
                    0) {
                return createMessageView(15,
                        (DefaultMessage) messageDescriptor.getAbstractMessage(), null,
                        messageDescriptor.getMimeType());
            }
        }
        // Previews that are present but all unrecognized also give null; the MIME fallback is not
        // tried in this case.
        return null;
    }

    /**
     * Builds a view for a code from the message data. Codes 1 and 2 need a non-null preview
     * descriptor; 3, 7 and 8 need a PictureMessage and 20 to 22 a VideoMessage; the text codes
     * need a non-null msg. contentType is read only by code 3. Any code not listed, including 4 to
     * 6, 10 and 11, returns null.
     */
    public static ChatPage createMessageView(final int type,
                                             final DefaultMessage msg, final PreviewDescriptor previewDescriptor,
                                             final ContentType contentType) {
        BaseMediaView view = null;
        switch (type) {
            case 1:
                // The YouTube id is read from the preview under the key videoId; code 2 reads url
                // the same way.
                String videoId = previewDescriptor.getString("videoId");
                view = new YouTubeVideoView(videoId);
                break;
            case 2:
                String url = previewDescriptor.getString("url");
                view = new WebMessageMediaView(url);
                break;
            case 3:
                // Both the local and the remote URI go to the view, together with the content
                // type.
                String path = ((PictureMessage) msg).getImageUri();
                String remotePath = ((PictureMessage) msg).getImageRemoteUri();
                view = new ImageMessageView(path, remotePath, contentType);
                break;
            // Codes 7, 8, 9, 20 and 21 are never produced by createPreviewView; only other callers
            // reach them.
            case 7:
                String previewPath = ((PictureMessage) msg).getImageUri();
                view = new ImagePreviewView(previewPath);
                break;
            case 8:
                String thumbnailPath = ((PictureMessage) msg).getImageUri();
                view = new ImageThumbnailView(thumbnailPath);
                break;
            case 9:
                // From here the text-based codes (9, 12 to 19, 23 and 24) differ only in the view
                // class; each gets the message text unchanged.
                String linkText = msg.getText();
                view = new YouTubeLinkView(linkText);
                break;
            case 12:
                String facebookHtml = msg.getText();
                view = new FacebookMediaView(facebookHtml);
                break;
            case 13:
                String twitterHtml = msg.getText();
                view = new TwitterMediaView(twitterHtml);
                break;
            case 14:
                String tumblrHtml = msg.getText();
                view = new TumblrMediaView(tumblrHtml);
                break;
            case 15:
                String game2048Html = msg.getText();
                view = new Game2048MediaView(game2048Html);
                break;
            case 16:
                String buzzfeedHtml = msg.getText();
                view = new BuzzfeedMediaView(buzzfeedHtml);
                break;
            case 17:
                String nyTimesHtml = msg.getText();
                view = new NYTimesMediaView(nyTimesHtml);
                break;
            case 18:
                String wsjHtml = msg.getText();
                view = new WSJMediaView(wsjHtml);
                break;
            case 19:
                // Code 19 builds MapMessageView here, whereas createViewForType builds
                // MapMediaView for the same code.
                String mapText = msg.getText();
                view = new MapMessageView(mapText);
                break;
            case 20:
                // Codes 20, 21 and 22 read the same file path and thumbnail URI; only the view
                // class differs.
                String videoPath = ((VideoMessage) msg).getFilePath();
                String thumbnailUri = ((VideoMessage) msg).getThumbnailUri();
                view = new VideoMessageView(videoPath, thumbnailUri);
                break;
            case 21:
                String previewVideoPath = ((VideoMessage) msg).getFilePath();
                String previewThumb = ((VideoMessage) msg).getThumbnailUri();
                view = new VideoPreviewView(previewVideoPath, previewThumb);
                break;
            case 22:
                String playerVideoPath = ((VideoMessage) msg).getFilePath();
                String playerThumb = ((VideoMessage) msg).getThumbnailUri();
                view = new VideoPlayerView(playerVideoPath, playerThumb);
                break;
            case 23:
                String ninegagHtml = msg.getText();
                view = new NineGagMediaView(ninegagHtml);
                break;
            case 24:
                String redditHtml = msg.getText();
                view = new RedditMediaView(redditHtml);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Builds a view that needs no message data. Codes 4, 5, 6, 10 and 11 exist only here; codes 12
     * to 19, 23 and 24 overlap with createMessageView; any other code, including 1 to 3, 7 to 9
     * and 20 to 22, returns null.
     */
    public static BaseMediaView createViewForType(int type) {

        BaseMediaView view = null;

        switch (type) {
            case 4:
                view = new DefaultMediaView();
                break;
            case 5:
                view = new CameraMediaView();
                break;
            case 6:
                view = new GalleryMediaView();
                break;
            case 10:
                view = new YouTubePickerView();
                break;
            case 11:
                view = new WebMediaView(null, true);
                break;
            case 12:
                view = new FacebookMediaView();
                break;
            case 13:
                view = new TwitterMediaView();
                break;
            case 14:
                view = new TumblrMediaView();
                break;
            case 15:
                // Game2048MediaView is built through its one-argument constructor with null, while
                // the other views from code 12 on use no-argument constructors.
                view = new Game2048MediaView(null);
                break;
            case 16:
                view = new BuzzfeedMediaView();
                break;
            case 17:
                view = new NYTimesMediaView();
                break;
            case 18:
                view = new WSJMediaView();
                break;
            case 19:
                view = new MapMediaView();
                break;
            case 23:
                view = new NineGagMediaView();
                break;
            case 24:
                view = new RedditMediaView();
                break;
            default:
                break;
        }
        return view;
    }
}
