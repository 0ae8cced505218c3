// Stand-in for the obfuscated SMS/MMS sending library's utilities: only the thread lookup, handed
// on to the platform's Telephony.Threads.
package com.e.a.b;

import android.content.Context;
import android.provider.Telephony;

public class k {
    /** The id of the system store's conversation with the address, created when missing. */
    public static long a(Context context, String address) {
        return Telephony.Threads.getOrCreateThreadId(context, address);
    }
}
