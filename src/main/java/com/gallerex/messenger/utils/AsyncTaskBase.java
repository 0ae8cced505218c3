package com.gallerex.messenger.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background work takes no arguments: subclasses implement the no-argument
 * doInBackground(), and may override onPostExecute(Object) to get its result on the main thread.
 */
public abstract class AsyncTaskBase extends AsyncTask<Object, Object, Object> {

    protected abstract Object doInBackground();

    @Override
    protected final Object doInBackground(Object... params) {
        return doInBackground();
    }
}
