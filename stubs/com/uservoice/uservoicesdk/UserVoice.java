// Stand-in for the UserVoice feedback SDK entry point (com.uservoice.uservoicesdk.UserVoice):
// "contact us" opens the device's mail app with an empty message.
package com.uservoice.uservoicesdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class UserVoice {

    private UserVoice() {
    }

    /** Opens the contact-us screen. */
    public static void launchContactUs(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.w("UserVoice", "No mail app to contact us", e);
        }
    }
}
