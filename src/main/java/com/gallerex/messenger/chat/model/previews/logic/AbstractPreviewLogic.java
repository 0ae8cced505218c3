/*
 * Base type for preview generators, each of which fills a PreviewDescriptor in place and may throw
 * UnsupportedEncodingException.
 */
package com.gallerex.messenger.chat.model.previews.logic;

import com.gallerex.messenger.model.descriptors.PreviewDescriptor;

import java.io.UnsupportedEncodingException;

public abstract class AbstractPreviewLogic {

    public abstract void generate(PreviewDescriptor pd) throws UnsupportedEncodingException;
}
