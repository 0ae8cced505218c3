// Stand-in for the SMS/MMS sending library's utilities (com.klinker.android.send_message.Utils): only
// the thread lookup, handed on to the platform's Telephony.Threads.
package com.klinker.android.send_message;

import android.content.Context;
import android.provider.Telephony;

public class Utils {
    /** The id of the system store's conversation with the address, created when missing. */
    public static long getOrCreateThreadId(Context context, String address) {
        return Telephony.Threads.getOrCreateThreadId(context, address);
    }
}
