/*
 * Shows a link preview in a chat bubble with a picture, a title, the app logo and the link's host.
 * The constructor inflates the layout and blanks its views. Each bind recolours the texts by
 * message direction and asks PreviewGenerator for the preview when the descriptor is not yet
 * generated. It then fills the views from the descriptor's current values. The image view's tag
 * holds the name of the last loaded image, so a recycled view reloads through loadPreviewImage
 * only when that name changes.
 */
package com.gallerex.messenger.chat.model.previews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.imaging.RoundedCornersTransformation;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.media.ContentType;
import com.gallerex.messenger.utils.uri.PreviewGenerator;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class WebPagePreview extends AbstractMessagePreview<PreviewDescriptor> {

    private static final String TAG = WebPagePreview.class.getSimpleName();

    protected final ViewGroup container;

    protected final ImageView imageView;

    protected final ImageView appIconView;

    protected final TextView linkView;

    protected final TextView summaryView;

    public WebPagePreview(final Context context) {
        super(context);

        final View stubView = inflateStub(R.layout.chat_preview_webpage);
        container = (ViewGroup)stubView.findViewById(R.id.rounded_corner_view);
        imageView = (ImageView)stubView.findViewById(R.id.image);
        // The placeholder colour fills the picture until bind loads an image.
        imageView.setImageDrawable(new ColorDrawable(AppModel.previewPlaceholderColor));
        appIconView = (ImageView)stubView.findViewById(R.id.web_app_icon);
        linkView = (TextView)stubView.findViewById(R.id.link);
        summaryView = (TextView)stubView.findViewById(R.id.summary);
        appIconView.setImageDrawable(null);
        summaryView.setText("");
    }

    @Override
    public final boolean isHighlighted() {
        return true;
    }

    @Override
    public final void bind(final CatalogItem item, final int position, final UserDescriptor user) {
        // Casts the item and forwards it to the typed overload, which is not final and so can be
        // overridden; an item that is not a PreviewDescriptor throws ClassCastException.
        bind((PreviewDescriptor) item, position, user);
    }

    public void bind(final PreviewDescriptor descr, final int position, final UserDescriptor user) {
        super.bind(descr, position, user);

        final MessageDescriptor msg = descr.getMessage();
        final boolean outgoing = msg.isOutgoing();

        summaryView.setTextColor(outgoing ? chatTextOutgoingColor : chatTextIncomingColor);
        // Outgoing SMS or MMS messages use timeOutgoingSmsColor, other outgoing messages use
        // timeOutgoingInviColor, and incoming messages use timeIncomingColor.
        linkView.setTextColor(outgoing ? msg.isSmsOrMms() ? timeOutgoingSmsColor : timeOutgoingInviColor : timeIncomingColor);

        descr.clearFlag(PreviewDescriptor.FLAG_REFRESH_UI_STATE);

        // Generation is requested only while isGenerated is false, as in YouTubePreview.
        if (!descr.isGenerated()) {
            PreviewGenerator.getInstance().generate(descr);
        }

        String title = descr.getString("title");
        // A blank title empties the summary, so a recycled view drops the text it last showed.
        if (StringUtils.isNotBlank(title)) {
            summaryView.setText(title);
        } else {
            summaryView.setText("");
        }

        String imageName = descr.getImageFileName();
        // A null tag never equals the name, so the first bind always loads the image. The
        // comparison ignores case, so two names that differ only in case count as the same image.
        if (StringUtils.isNotBlank(imageName)) {

            /** not null and in the chat view check whether it has been changed **/
            if (!imageName.equalsIgnoreCase((String)imageView.getTag())) {

                /** if it's different from the previous displayed one than reload and update **/
                loadPreviewImage(descr);

                // Setting the tag after the load request makes the next bind with the same name
                // skip the reload.
                imageView.setTag(descr.getImageFileName());
            }

        } else if (msg.getMimeType() == ContentType.GAME) {

            // For game messages without an image name, a load is requested on every bind and the
            // tag keeps whatever value it already had.
            loadPreviewImage(descr);
        } else {

            // No image of its own: the placeholder replaces the image a recycled view last showed.
            imageView.setImageDrawable(new ColorDrawable(AppModel.previewPlaceholderColor));
            imageView.setTag(null);
        }

        setAppLogoFromMessage(msg);

        String url = descr.getString("url");
        try {
            // Only the host is shown, without the scheme, path or query; a string that does not
            // parse as a URL is shown unchanged.
            url = new URL(url).getHost();
        } catch (MalformedURLException ignore) {}

        linkView.setText(url);
    }

    /**
     * Picks the logo by comparing the message's content type with each listed type; compareTo
     * returns 0 only for the same enum constant. A null type, or any type not listed, gets the
     * Chrome icon.
     */
    protected void setAppLogoFromMessage(final MessageDescriptor msg) {
        ImageView iconView = appIconView;
        ContentType mimeType = msg.getMimeType();
        int logoId;
        if (mimeType != null) {
            if (mimeType.compareTo(ContentType.FACEBOOK) == 0) {
                logoId = R.drawable.ic_launcher_facebook;
            } else if (mimeType.compareTo(ContentType.TWITTER) == 0) {
                logoId = R.drawable.ic_launcher_twitter;
            } else if (mimeType.compareTo(ContentType.TUMBLR) == 0) {
                logoId = R.drawable.ic_launcher_tumblr;
            } else if (mimeType.compareTo(ContentType.BUZZFEED) == 0) {
                logoId = R.drawable.ic_sq_launcher_buzzfeed;
            } else if (mimeType.compareTo(ContentType.NINEGAG) == 0) {
                logoId = R.drawable.ic_launcher_9gag;
            } else if (mimeType.compareTo(ContentType.REDDIT) == 0) {
                logoId = R.drawable.ic_launcher_reddit;
            } else if (mimeType.compareTo(ContentType.NYTIMES) == 0) {
                logoId = R.drawable.ic_launcher_nytimes;
            } else if (mimeType.compareTo(ContentType.WSJ) == 0) {
                logoId = R.drawable.ic_launcher_wsj;
            } else if (mimeType.compareTo(ContentType.LOCATION) == 0) {
                logoId = R.drawable.ic_maps;
            } else if (mimeType.compareTo(ContentType.GAME) == 0) {
                logoId = R.drawable.launcher_icon_twentyfortyeight;
            } else {
                logoId = R.drawable.ic_launcher_chrome;
            }
        } else {
            logoId = R.drawable.ic_launcher_chrome;
        }
        iconView.setImageResource(logoId);
    }

    protected void loadPreviewImage(final PreviewDescriptor descr) {
        // fit() waits until the view is measured and scales the image to its size, and centerCrop
        // trims the overflow. The corner radius comes from message_view_corner_radius. The
        // placeholder colour shows while the image loads, and preview_error shows if the load
        // fails.
        Picasso.with(getContext()).load(descr.getImageFileName())
                .fit()
                .centerCrop()
                .transform(new RoundedCornersTransformation(getResources().getDimensionPixelSize(R.dimen.message_view_corner_radius), true))
                .placeholder(new ColorDrawable(AppModel.previewPlaceholderColor))
                .error(R.drawable.preview_error)
                .into(imageView, null);
    }

}
