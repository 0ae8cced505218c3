package com.gallerex.messenger.utils.avatar;

import android.os.AsyncTask;

import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.utils.Logger;

import java.io.File;

/**
 * Run once when upgrading from a version before 101027: empties the photo and image caches that
 * older versions filled, so the photos are fetched again under the current naming.
 */
public final class LegacyCleanupTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        String[] folders = {Const.Folders.cachePath, Const.Folders.userCoverPhotosPath,
                Const.Folders.userThumbPhotosPath, Const.Folders.contactCoverPhotosPath,
                Const.Folders.contactThumbPhotosPath};
        int deleted = 0;
        for (String folder : folders) {
            File[] files = new File(folder).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile() && file.delete()) {
                    deleted++;
                }
            }
        }
        Logger.debug("LegacyCleanupTask", "Deleted " + deleted + " cached files");
        return null;
    }
}
