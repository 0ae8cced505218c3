// Stand-in for the obfuscated Picasso image loader (com.squareup.picasso.Picasso), only the members
// the code calls; it hands on to Picasso 2.5.2.
package com.g.b;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;

public final class ad {
    private static ad instance;

    final Picasso picasso;

    private ad(Picasso picasso) {
        this.picasso = picasso;
    }

    /** Picasso.with(context) */
    public static ad a(Context context) {
        synchronized (ad.class) {
            if (instance == null) {
                instance = new ad(Picasso.with(context));
            }
        }
        return instance;
    }

    /** Picasso.load(String) */
    public ap a(String path) {
        return new ap(picasso.load(path));
    }

    /** Picasso.load(Uri) */
    public ap a(Uri uri) {
        return new ap(picasso.load(uri));
    }

    /** Picasso.load(int) */
    public ap a(int resourceId) {
        return new ap(picasso.load(resourceId));
    }
}
