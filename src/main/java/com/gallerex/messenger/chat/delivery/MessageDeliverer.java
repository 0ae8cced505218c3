/*
 * Contract for message senders: deliver returns a DeliveryResult, while finish returns nothing.
 */
package com.gallerex.messenger.chat.delivery;

import com.gallerex.messenger.model.descriptors.MessageDescriptor;

public interface MessageDeliverer {
    public DeliveryResult deliver(MessageDescriptor messageDescriptor);
    public void finish(MessageDescriptor messageDescriptor);
}
