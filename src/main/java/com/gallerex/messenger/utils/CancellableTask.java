package com.gallerex.messenger.utils;

/**
 * A background task that may be cancelled while it runs: cancel(true) interrupts its thread, and a
 * cancelled task gets onCancelled instead of onPostExecute, as AsyncTask does.
 */
public abstract class CancellableTask extends AsyncTaskBase {
}
