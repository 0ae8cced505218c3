// Stand-in for the MMS stack's WAP push receiver (com.android.mms.transaction.PushReceiver of the
// SMS/MMS sending library): an incoming MMS notification is read and its message is downloaded
// through the platform's SmsManager; com.android.mms.util.DownloadManager stores it when the
// download is done.
package com.android.mms.transaction;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.util.Log;

import com.android.mms.util.DownloadManager;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;

import java.io.File;
import java.io.IOException;

public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "MmsPushReceiver";
    private static final String MMS_MIME_TYPE = "application/vnd.wap.mms-message";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MMS_MIME_TYPE.equals(intent.getType())) {
            return;
        }
        final byte[] data = intent.getByteArrayExtra("data");
        if (data == null) {
            return;
        }
        final GenericPdu pdu = new PduParser(data, true).parse();
        if (!(pdu instanceof NotificationInd)) {
            Log.i(TAG, "Ignored a WAP push that is not an MMS notification");
            return;
        }
        final byte[] location = ((NotificationInd) pdu).getContentLocation();
        if (location == null) {
            return;
        }
        DownloadManager.init(context);
        try {
            final File file = File.createTempFile("mms", ".pdu", context.getCacheDir());
            final Intent done = new Intent(DownloadManager.DOWNLOAD_DONE_ACTION)
                    .setPackage(context.getPackageName())
                    .putExtra("file", file.getAbsolutePath());
            final int flags = PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            final PendingIntent downloaded = PendingIntent.getBroadcast(context, file.getName().hashCode(), done, flags);
            // the platform writes the message through the app's file provider
            final Uri pduUri = FileProvider.getUriForFile(context, context.getPackageName() + ".mms", file);
            SmsManager.getDefault().downloadMultimediaMessage(context, new String(location), pduUri, null, downloaded);
        } catch (IOException e) {
            Log.e(TAG, "Unable to download the MMS", e);
        }
    }
}
