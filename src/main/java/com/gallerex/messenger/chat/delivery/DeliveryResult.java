/*
 * Immutable outcome of one delivery attempt. It is either the shared success value or a failure
 * built from an error code, a fixed title resource and a status. Only the status decides success.
 * A static helper also maps a message's content type to a coarse category string.
 */
package com.gallerex.messenger.chat.delivery;

import com.gallerex.messenger.R;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.utils.media.ContentType;

public final class DeliveryResult {

  /**
   * Success uses zero for both the error code and the title resource, and isSuccess reads only the
   * status.
   */
  public static final DeliveryResult SUCCESS = new DeliveryResult(0, 0, DeliveryStatus.STATUS_OK);

  /**
   * Every failure gets the same title resource, so only the error code and the status vary.
   */
  public static DeliveryResult failure(int errorCode, DeliveryStatus status) {
    return new DeliveryResult(errorCode, R.string.message_cant_be_sent_title, status);
  }

  public final int errorCode;
  public final int titleResId;
  private final DeliveryStatus status;

  private DeliveryResult(int errorCode, int titleResId, DeliveryStatus status) {
    this.errorCode = errorCode;
    this.titleResId = titleResId;
    this.status = status;
  }

  public final boolean isSuccess() {
    return (status == DeliveryStatus.STATUS_OK);
  }

  /**
   * A missing content type counts as text. The listed video, link-like, plain text, vCard, image
   * and audio types map to their category. Any type not listed, such as AUDIO_3GPP, leaves
   * category null.
   */
  public static String getMessageCategory(final MessageDescriptor messageDescriptor){
    String category = null;
    final ContentType mimeType = messageDescriptor.getMimeType();
    if (mimeType == null)
    return "text";

    switch (mimeType){
      case VIDEO_3GPP:
      case VIDEO_MP4:
        category = "video";
        break;
      case YOUTUBE:
      case GAME:
      case LOCATION:
      case TUMBLR:
      case URL:
      case BUZZFEED:
      case NINEGAG:
      case NYTIMES:
      case REDDIT:
      case TWITTER:
      case WSJ:
      case FACEBOOK:
      case TEXT_PLAIN:
      case TEXT_XVCARD:
        category = "text";
        break;
      case IMAGE_GIF:
      case IMAGE_JPEG:
      case IMAGE_JPG:
      case IMAGE_PNG:
      case IMAGE_BMP:
        category = "image";
        break;
      case AUDIO_AAC:
      case AUDIO_MPEG:
      case AUDIO_MP3:
        category = "audio";
        break;
    }
    return category;
  }
}
