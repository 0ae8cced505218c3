// Stand-in for the obfuscated Picasso request builder (com.squareup.picasso.RequestCreator), only the
// members the code calls; it hands on to Picasso 2.5.2. The public fields are the ones the code sets
// directly: c = noFade, d = deferred (as fit() sets it), f = error drawable id, i = error drawable.
package com.g.b;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.IOException;

public final class ap {
    private final RequestCreator creator;

    public boolean c;
    public boolean d;
    public int f;
    public Drawable i;

    ap(RequestCreator creator) {
        this.creator = creator;
    }

    /** RequestCreator.transform(Transformation) */
    public ap a(Transformation transformation) {
        creator.transform(transformation);
        return this;
    }

    /** RequestCreator.centerCrop() */
    public ap a() {
        creator.centerCrop();
        return this;
    }

    /** RequestCreator.placeholder(int) */
    public ap a(int placeholderResId) {
        creator.placeholder(placeholderResId);
        return this;
    }

    /** RequestCreator.placeholder(Drawable) */
    public ap a(Drawable placeholder) {
        creator.placeholder(placeholder);
        return this;
    }

    /** RequestCreator.resizeDimen(int, int) */
    public ap a(int targetWidthResId, int targetHeightResId) {
        creator.resizeDimen(targetWidthResId, targetHeightResId);
        return this;
    }

    /** RequestCreator.resize(int, int) */
    public ap b(int targetWidth, int targetHeight) {
        creator.resize(targetWidth, targetHeight);
        return this;
    }

    /** RequestCreator.get() */
    public Bitmap c() throws IOException {
        return creator.get();
    }

    /** RequestCreator.into(ImageView, Callback), after applying the fields set directly. */
    public void a(ImageView target, Callback callback) {
        if (c) {
            creator.noFade();
        }
        if (d) {
            creator.fit();
        }
        if (f != 0) {
            creator.error(f);
        } else if (i != null) {
            creator.error(i);
        }
        creator.into(target, callback);
    }
}
