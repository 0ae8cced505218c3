/*
 * Runs the caller's completion callback, when one is given, and then frees the player, so one
 * listener both notifies and cleans up.
 */
package com.gallerex.messenger.utils.media;

import android.media.MediaPlayer;

/**
 * Forwards the completion event to the wrapped listener, then releases the player.
 */
final class ReleasingCompletionListener implements MediaPlayer.OnCompletionListener {
    final AudioPlayer owner;
    final MediaPlayer.OnCompletionListener listener;

    ReleasingCompletionListener(AudioPlayer audioPlayer, MediaPlayer.OnCompletionListener onCompletionListener) {
        this.owner = audioPlayer;
        this.listener = onCompletionListener;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (this.listener != null) {
            this.listener.onCompletion(mp);
        }
        // Release comes after the callback so the wrapped listener can still use the player.
        mp.release();
    }
}
