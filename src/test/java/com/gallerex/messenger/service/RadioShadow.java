package com.gallerex.messenger.service;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * The host's radio: Robolectric's SmsManager, which records what is sent, with the splitting of a
 * text into SMS parts that the platform asks of the radio service (absent here): parts of 160
 * characters, or 153 when there are several.
 */
@Implements(SmsManager.class)
public class RadioShadow extends ShadowSmsManager
{
    @Implementation
    protected ArrayList<String> divideMessage(String text)
    {
        ArrayList<String> parts = new ArrayList<>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length() || parts.isEmpty(); start += size)
        {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }
}
