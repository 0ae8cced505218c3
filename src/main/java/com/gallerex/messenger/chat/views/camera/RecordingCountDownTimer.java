package com.gallerex.messenger.chat.views.camera;

import android.os.CountDownTimer;
import android.view.View;

import com.gallerex.messenger.R;

import java.util.Date;
import java.util.TimeZone;

/**
 * Runs for the longest video (60 s, the recorder's maximum duration): each second it shows the
 * time recorded so far, and at the end it stops the recording through the stop button.
 */
final class RecordingCountDownTimer extends CountDownTimer {

    static final long MAX_DURATION = 60 * 1000L;

    final CameraViewFragment fragment;

    RecordingCountDownTimer(CameraViewFragment fragment) {
        super(MAX_DURATION, 1000L);
        this.fragment = fragment;
        // The format shows a duration, not a time of day.
        fragment.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        fragment.recTimeText.setText(fragment.timeFormat.format(new Date(MAX_DURATION - millisUntilFinished)));
    }

    @Override
    public void onFinish() {
        fragment.recTimeText.setText(fragment.timeFormat.format(new Date(MAX_DURATION)));
        final View root = fragment.getView();
        final View stopButton = root == null ? null : root.findViewById(R.id.stop_video_button);
        if (stopButton != null && stopButton.isClickable()) {
            stopButton.performClick();
        }
    }
}
