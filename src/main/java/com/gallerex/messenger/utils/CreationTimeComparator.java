/*
 * Orders message descriptors by ascending creation time; both arguments must be MessageDescriptor
 * instances or the casts throw ClassCastException.
 */
package com.gallerex.messenger.utils;

import com.gallerex.messenger.model.descriptors.MessageDescriptor;

import java.util.Comparator;

/**
 * Message by creation time ascending comparator
 */
public final class CreationTimeComparator implements Comparator
{
    @Override
    public final int compare(Object lhs, Object rhs)
    {
        MessageDescriptor msg1 = (MessageDescriptor)lhs;
        MessageDescriptor msg2 = (MessageDescriptor)rhs;
        
        // Compares explicitly instead of subtracting, e.g. times 5 and 9 give -1, so the earlier
        // message sorts first.
        return msg1.getCreationTime() == msg2.getCreationTime() ? 0 : (msg1.getCreationTime() < msg2.getCreationTime() ? -1 : 1) ;
    }
}
