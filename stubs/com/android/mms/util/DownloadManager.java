// Stand-in for the MMS stack's download manager (com.android.mms.util.DownloadManager of the SMS/MMS
// sending library): init keeps the application context and listens for the platform's answers to
// the MMS downloads that the push receiver (com.android.mms.transaction.PushReceiver) asks for. A
// downloaded MMS is written to the system MMS store's inbox, then announced with DOWNLOADED_ACTION.
package com.android.mms.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DownloadManager {
    private static final String TAG = "MmsDownload";

    /** Sent (to the app's own package) once a downloaded MMS is in the system store. */
    public static final String DOWNLOADED_ACTION = "com.android.mms.transaction.MMS_DOWNLOADED";

    /** The platform's answer to a download request; extra "file" is the downloaded PDU. */
    public static final String DOWNLOAD_DONE_ACTION = "com.android.mms.transaction.DOWNLOAD_DONE";

    private static Context context;

    public static synchronized void init(Context ctx) {
        if (context != null) {
            return;
        }
        context = ctx.getApplicationContext();
        final IntentFilter filter = new IntentFilter(DOWNLOAD_DONE_ACTION);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onDownloaded(intent.getStringExtra("file"), getResultCode());
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static void onDownloaded(String path, int resultCode) {
        if (path == null) {
            return;
        }
        final File file = new File(path);
        try {
            if (resultCode != Activity.RESULT_OK) {
                Log.w(TAG, "MMS download failed with code " + resultCode);
                return;
            }
            final byte[] data = new byte[(int) file.length()];
            final FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    final int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            final GenericPdu pdu = new PduParser(data, true).parse();
            if (!(pdu instanceof RetrieveConf)) {
                Log.w(TAG, "Downloaded data is not an MMS");
                return;
            }
            PduPersister.getPduPersister(context).persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, true, true, null);
            context.sendBroadcast(new Intent(DOWNLOADED_ACTION).setPackage(context.getPackageName()));
        } catch (IOException e) {
            Log.e(TAG, "Unable to read the downloaded MMS", e);
        } catch (Exception e) {
            Log.e(TAG, "Unable to store the downloaded MMS", e);
        } finally {
            file.delete();
        }
    }
}
