/*
 * Builds a link preview by fetching page metadata for the descriptor's url from a remote extract
 * service, copying the available fields into the descriptor, then writing a preview image into the
 * app cache directory. The image is the downloaded background image when one exists, otherwise a
 * rendered text card or a fixed error drawable. The descriptor is updated only after a successful
 * request, ending with the image file URI, the generated flag and a UI refresh flag.
 */
package com.gallerex.messenger.chat.model.previews.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.comm.GetRequest;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.PreviewDescription;
import com.gallerex.messenger.utils.HttpLoader;
import com.gallerex.messenger.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class WebPagePreviewLogic extends AbstractPreviewLogic {

    private static WebPagePreviewLogic instance = null;

    public static WebPagePreviewLogic getInstance() {
        if (instance == null) {
            instance = new WebPagePreviewLogic();
        }
        return instance;
    }

    @Override
    public final void generate(PreviewDescriptor pd) throws UnsupportedEncodingException {
        // The descriptor must already hold a "url" entry; URLEncoder.encode needs a non-null
        // string.
        String url = pd.getString("url");
        Logger.debug("WebPagePreviewLogic", "Requesting web-page preview for url: " + url);
        // Encoding lets the page URL travel as one query parameter, e.g. "a?b=1" becomes
        // "a%3Fb%3D1"; this call is the source of the declared UnsupportedEncodingException.
        String encodedUrl = URLEncoder.encode(url, "UTF-8");
        ServerHttpRequest request = new GetRequest(InviApplication.getInstance().requestFactory, String.format("http://api.embed.ly/1/extract?key=EMBEDLY_API_KEY&url=%s", encodedUrl), (byte) 0);
        boolean success = request.execute();
        Logger.debug("WebPagePreviewLogic", "Preview request result successful: " + success + ", responseCode=" + request.statusCode);
        // On failure nothing is written to the descriptor, so its generated flag keeps whatever
        // value it had before.
        if (success) {
            PreviewDescription description = PreviewDescription.fromJSON(request.getResponseText());
            // Later fields overwrite this, so the text card prefers description, then title, then
            // domain: with domain "example.com" and title "Hello" but no description it shows
            // "Hello".
            String displayText = "";
            if (description.hasBackgroundImageUrl()) {
                pd.putString("backgroundImageUrl", description.getBackgroundImageUrl());
            }
            if (description.hasDomainName()) {
                pd.putString("domain", description.getDomainName());
                displayText = pd.getString("domain");
            }
            if (description.hasTitle()) {
                pd.putString("title", description.getTitle());
                displayText = pd.getString("title");
            }
            if (description.hasDescription()) {
                pd.putString("description", description.getDescription());
                displayText = pd.getString("description");
            }
            if (description.hasFaviconUrl()) {
                pd.putString("faviconUrl", description.getFaviconUrl());
            }
            if (description.hasType()) {
                pd.putString("type", description.getType());
            }

            // Read back from the descriptor, so a background URL already present there is used
            // even when this response had none.
            String backgroundImageUrl = pd.getString("backgroundImageUrl");

            Context context = InviApplication.getInstance();
            // The millisecond timestamp gives a fresh cache file per call, and the extension
            // guessed from the image URL is appended, e.g. "12345.dat.jpg".
            String fileName = System.currentTimeMillis() + ".dat";

            File outputDir = context.getCacheDir();
            File img = new File(outputDir + File.separator + fileName + "." + MimeTypeMap.getFileExtensionFromUrl(backgroundImageUrl));
            // StringUtils.isBlank treats null, empty and whitespace-only as missing, sending those
            // cases to the locally drawn image.
            if (StringUtils.isBlank(backgroundImageUrl)) { // If we don't have background image
                try {
                    // With no text to show either, the bundled preview_error drawable is written
                    // instead of an empty card.
                    if (StringUtils.isBlank(displayText)) {
                        Bitmap errorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_error);
                        writeBitmap(img, errorBitmap);
                    } else {
                        img.createNewFile();
                        TextView textView = new TextView(context);
                        textView.setTextColor(Color.WHITE);
                        textView.setTextSize(15);
                        textView.setShadowLayer(0, 0, 0, 0);
                        textView.setSingleLine(false);
                        textView.setMinLines(2);
                        textView.setMaxEms(10);

                        textView.setText(displayText);
                        textView.setDrawingCacheEnabled(true);
                        textView.destroyDrawingCache();
                        textView.buildDrawingCache();
                        textView.setBackgroundColor(context.getResources().getColor(R.color.no_preview_color));
                        int height = context.getResources().getDimensionPixelSize(R.dimen.webpage_chat_item_height);
                        // The card spans the screen width minus the chat media spacing on both
                        // sides, so it lines up with other chat media items.
                        int width = context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.chat_media_horizontal_spacing) * 2;
                        // Measure and lay out the text view
                        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        // Centres the measured text vertically: height 200 and measured height 40
                        // give 80 pixels of top padding.
                        int topPadding = ((height - textView.getMeasuredHeight()) / 2);
                        // Text taller than the card gives a negative value, e.g. (100 - 130) / 2 =
                        // -15, which is replaced by 10.
                        if (topPadding < 0) {
                            topPadding = 10;
                        }
                        // This equals height / 2 when the measured height is zero or, with integer
                        // division on an odd height, when it is 1, so empty measurements also get
                        // 10.
                        if (topPadding == (height / 2)) {
                            topPadding = 10;
                        }
                        int sidePadding = 10;
                        textView.setPadding(sidePadding, topPadding, sidePadding, 0);
                        // Fixing the bounds to the card size determines the bitmap dimensions the
                        // drawing cache produces next.
                        textView.layout(0, 0, width, height);
                        // With the drawing cache enabled, getDrawingCache renders the laid-out
                        // view, background included, into the bitmap that is saved.
                        writeBitmap(img, textView.getDrawingCache());
                        textView.destroyDrawingCache();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The second argument is passed to HttpLoader as false; the returned bitmap is
                // written straight to the cache file.
                Bitmap backgroundImage = HttpLoader.downloadBitmap(backgroundImageUrl, false);
                writeBitmap(img, backgroundImage);
            }
            pd.setImageFileName(Uri.fromFile(img).toString());
            pd.setGenerated(true);
            pd.setFlag(PreviewDescriptor.FLAG_REFRESH_UI_STATE);
        }
    }

    /**
     * Writes the bitmap as PNG into the given file, printing rather than rethrowing a missing-file
     * or close failure, so callers carry on either way.
     */
    private static void writeBitmap(File img, Bitmap bmp) {
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(img);
            // PNG is lossless, so the quality argument of 76 has no effect on the written data.
            bmp.compress(Bitmap.CompressFormat.PNG, 76, dest);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so the file handle is released even if compress
            // throws.
            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
