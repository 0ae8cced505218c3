/*
 * Chat row for an audio message that drives the shared AudioPlayer singleton. bind takes the file
 * path and duration from the message and resets the row unless the player already holds this file.
 * The toggle button either pauses, saving the position and stopping the player, or starts or
 * resumes. Each start or resume posts a self-repeating runnable that copies the player position to
 * the seek bar and time text every 100 ms. Seek bar drags reach the player only while it holds
 * this row's file.
 */
package com.gallerex.messenger.chat.model.messagetypes.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.previews.AbstractMessagePreview;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.JSON.messages.AudioMessage;
import com.gallerex.messenger.utils.media.AudioPlayer;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Preview view of chat audio items. */
public class AudioMessageView extends AbstractMessagePreview implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	public static final String TAG = AudioMessageView.class.getName();

    private final ToggleButton playButton;
    final SeekBar seekBar;
    final TextView timeIndicator;
    /**
     * Formats a millisecond count as minutes and seconds, for both the live position and the total
     * duration.
     */
    final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    /**
     * Position in ms kept from a pause or a finished drag; above zero, the next toggle resumes
     * from it instead of starting the file over.
     */
    private int savedPosition;
    /**
     * Null before the first bind; a negative value leaves the time text blank.
     */
    private Integer duration;
    public String filePath;
    private boolean playing;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * view.
     */
    final Handler handler = new Handler();
    /**
     * Reposts itself on every run, so polling continues until removeCallbacks in a pause, a reset
     * or a drag.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = AudioPlayer.getInstance().getPosition();
            seekBar.setProgress(position);
            timeIndicator.setText(timeFormat.format(new Date(position)));
            scheduleProgressUpdate();
        }
    };

    @Override
	public final boolean isHighlighted() {
        return false;
    }

    public AudioMessageView(Context context) {
        super(context);

        final View audioLayout = inflateStub(R.layout.audio_chat_item);

        playButton = (ToggleButton) audioLayout.findViewById(R.id.play_audio_button);
        seekBar = (SeekBar) audioLayout.findViewById(R.id.seek_bar);
        timeIndicator = (TextView) audioLayout.findViewById(R.id.media_time_indicator);

        seekBar.setOnSeekBarChangeListener(this);

        // Stays disabled until bind supplies a file path.
        playButton.setEnabled(false);
        playButton.setOnClickListener(this);
    }

    @Override
	public final void bind(final CatalogItem item, final int layoutPosition, final UserDescriptor user) {
		MessageDescriptor messageDescriptor = (MessageDescriptor) item;
		super.bind(messageDescriptor, layoutPosition, user);

		boolean outgoing = messageDescriptor.getMessage().isOutgoing();

		final AudioMessage audioMessage = (AudioMessage) messageDescriptor.getAbstractMessage();
		filePath = audioMessage.getFilePath();
		duration = (int) audioMessage.getDuration();
		timeIndicator.setTextColor(outgoing ? chatTextOutgoingColor : chatTextIncomingColor);

		// Otherwise a row recycled from another message would keep its checked button and
		// progress; when this file is current, the running state is left alone.
		if (!AudioPlayer.getInstance().isCurrentFile(filePath)) {
			resetPlayback();
		}


		playButton.setEnabled(true);
		seekBar.setMax(duration);
		updateTimeText();
	}

	/**
	 * Clears only this row's UI and saved state; the player itself is not stopped.
	 */
	public final void resetPlayback() {
        handler.removeCallbacks(progressUpdater);
        playButton.setChecked(false);
        seekBar.setProgress(0);
        updateTimeText();

        savedPosition = 0;
        playing = false;
    }

    private synchronized void togglePlayback() {
        if (playing) {
            // Read before stop, so a resume has a position to seek to.
            savedPosition = AudioPlayer.getInstance().getPosition();
            AudioPlayer.getInstance().stop();

            handler.removeCallbacks(progressUpdater);
            playing = false;
        } else {
            if (savedPosition > 0) {
                // Resume the player from the saved position, loading this row's file again when
                // the pause released it or another row has played since
                AudioPlayer player = AudioPlayer.getInstance();
                if (!player.isCurrentFile(filePath)) {
                    player.play(filePath);
                }
                // Without a media player the seek and start are skipped, though polling is still
                // scheduled.
                if (player.mediaPlayer != null) {
                    player.mediaPlayer.seekTo(savedPosition);
                    player.mediaPlayer.start();
                }
                scheduleProgressUpdate();
            } else {
                AudioPlayer.getInstance().play(filePath);
                // A received message carries no duration (-1): the player's gives the bar its range.
                if (duration < 0 && AudioPlayer.getInstance().mediaPlayer != null) {
                    duration = AudioPlayer.getInstance().mediaPlayer.getDuration();
                    seekBar.setMax(duration);
                }
                scheduleProgressUpdate();
            }
            // Sent on every start or resume, carrying this row's file path.
            final Intent intent = new Intent(".ACTION_MEDIA_PLAYER_STOPPED");
            intent.putExtra(".EXTRA_AUDIO_FILE_NAME", filePath);
            InviApplication.getContext().sendBroadcast(intent);
            savedPosition = 0;
            playing = true;
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_audio_button:
                togglePlayback();
                break;
        }
    }

    private void updateTimeText() {
        if (duration == null || duration < 0) {
            timeIndicator.setText("");
        } else {
            // DateFormat.format takes a Number as milliseconds, so this shows the total length,
            // not the live position.
            timeIndicator.setText(timeFormat.format(duration));
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The poller's own setProgress calls arrive with fromUser false, so they never seek the
        // player.
        if (fromUser && AudioPlayer.getInstance().isCurrentFile(filePath)) {
            AudioPlayer.getInstance().seekTo(progress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        if (AudioPlayer.getInstance().isCurrentFile(filePath)) {
            // Polling pauses during a drag so position updates do not move the thumb under the
            // finger.
            handler.removeCallbacks(progressUpdater);
        }
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        if (AudioPlayer.getInstance().isCurrentFile(filePath)) {
            handler.removeCallbacks(progressUpdater);
            // Kept so that a resume from a paused state starts at the released thumb.
            savedPosition = seekBar.getProgress();
            AudioPlayer.getInstance().seekTo(seekBar.getProgress());
            scheduleProgressUpdate();
        }
    }

    private void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 100);
    }

}
