/*
 * Mutable holder for a preview type and URL, both null until set, plus the UrlHelper fixed at
 * construction.
 */
package com.gallerex.messenger.chat;

import com.gallerex.messenger.model.descriptors.PreviewDescriptor;

public final class PreviewInfo {

    public PreviewDescriptor.PreviewType type;
    final UrlHelper urlHelper;
    public String url;

    public PreviewInfo(final UrlHelper urlHelper) {
        this.urlHelper = urlHelper;
        this.url = null;
    }
}
