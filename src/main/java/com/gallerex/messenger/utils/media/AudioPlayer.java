package com.gallerex.messenger.utils.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.utils.Logger;

import java.io.File;
import java.util.HashMap;

/**
 * The app's single audio player: plays one audio message at a time and short sounds, and reads
 * media metadata through a shared retriever.
 */
public final class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private static AudioPlayer instance;
    private static MediaMetadataRetriever retriever;

    public MediaPlayer mediaPlayer;
    private String currentFile;

    private AudioPlayer() {
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Creates the shared metadata retriever if there is none yet.
     */
    public static synchronized void initialize() {
        if (retriever == null) {
            retriever = new MediaMetadataRetriever();
        }
    }

    /**
     * The shared metadata retriever.
     */
    public static synchronized MediaMetadataRetriever getRetriever() {
        initialize();
        return retriever;
    }

    /**
     * Drops the shared retriever, so the next use starts from a fresh one.
     */
    public static synchronized void reset() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            retriever = null;
        }
    }

    /**
     * The duration in milliseconds of a local file or remote URL, or -1 when it cannot be read.
     */
    public static synchronized long getDuration(String path) {
        try {
            MediaMetadataRetriever metadataRetriever = getRetriever();
            if (path.startsWith("http://") || path.startsWith("https://")) {
                metadataRetriever.setDataSource(path, new HashMap<String, String>());
            } else {
                metadataRetriever.setDataSource(path);
            }
            String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : -1;
        } catch (Exception e) {
            Logger.error(TAG, "Unable to read the duration of " + path, e);
            return -1;
        }
    }

    /**
     * False for an audio message whose local file is gone; any other message is accepted.
     */
    public static boolean prepare(MessageDescriptor message) {
        ContentType type = message.getMimeType();
        if (type != ContentType.AUDIO_MPEG && type != ContentType.AUDIO_MP3 && type != ContentType.AUDIO_AAC
                && type != ContentType.AUDIO_3GPP) {
            return true;
        }
        String path = message.asAudioMessage().getFilePath();
        return path == null || path.contains("://") || new File(path).exists();
    }

    public synchronized void play(String path) {
        stop();
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new ReleasingCompletionListener(this, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (AudioPlayer.this) {
                        if (mediaPlayer == mp) {
                            mediaPlayer = null;
                            currentFile = null;
                        }
                    }
                }
            }));
            player.prepare();
            player.start();
            mediaPlayer = player;
            currentFile = path;
        } catch (Exception e) {
            Logger.error(TAG, "Unable to play " + path, e);
        }
    }

    public synchronized void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentFile = null;
    }

    public synchronized void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * The playing position in milliseconds, 0 when nothing plays.
     */
    public synchronized int getPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public synchronized boolean isCurrentFile(String path) {
        return currentFile != null && currentFile.equals(path);
    }

    /**
     * Plays a short sound from the raw resources; "messageSent" plays R.raw.message_sent.
     */
    public void playSound(String name) {
        Context context = InviApplication.getContext();
        int resId = context.getResources().getIdentifier(name.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(),
                "raw", context.getPackageName());
        if (resId == 0) {
            Logger.warn(TAG, "No sound named " + name);
            return;
        }
        try {
            MediaPlayer player = MediaPlayer.create(context, resId);
            if (player != null) {
                player.setOnCompletionListener(new ReleasingCompletionListener(this, null));
                player.start();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Unable to play sound " + name, e);
        }
    }
}
