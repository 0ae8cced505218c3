/*
 * Plain holder pairing one message descriptor with a collection of recipients; both public fields
 * can be reassigned and start null.
 */
package com.gallerex.messenger.chat.model.messagetypes;

import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

import java.util.Collection;

public class MultiMessage {
    public MessageDescriptor messageDescriptor;
    public Collection<Recipient> recipients;
}
