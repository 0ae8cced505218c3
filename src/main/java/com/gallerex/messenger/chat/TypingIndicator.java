package com.gallerex.messenger.chat;

import android.os.Handler;
import android.os.Message;

import com.gallerex.messenger.utils.JSON.messages.helperClasses.Status;
import com.gallerex.messenger.utils.TextWatcherAdapter;

/**
 * Sends typing status through ChatActivity.sendTypingStatus. It is throttled by the activity's
 * typingReported flag, which delayed message 1 clears.
 */
final class TypingIndicator extends TextWatcherAdapter implements Handler.Callback {
	
    final ChatActivity chat;
    private final Handler handler = new Handler(this);
    /**
     * While true, text changes send nothing and leave the timer and the flag untouched.
     */
    boolean suppressed = false;

    public TypingIndicator(ChatActivity owner) {
        this.chat = owner;
    }

    /**
     * Clearing the flag means the next non-empty edit sends TYPING immediately.
     */
    public final void cancelTypingTimer() {
        this.handler.removeMessages(1);
        chat.typingReported = false;
    }
	
	@Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (suppressed)
            return;

        //if message is empty report that the user stopped typing
        if (chat.messageInput.getText().length() == 0) {
            ChatActivity.sendTypingStatus(chat, Status.NOT_TYPING);

            //clear any flags if any
            this.handler.removeMessages(1);
            chat.typingReported = false;

        } else if (!chat.typingReported) {
            //send 'typing' at most once every 30 seconds while the text is not empty
            chat.typingReported = true;
            ChatActivity.sendTypingStatus(chat, Status.TYPING);

            //allow sending again after 30 seconds
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessageDelayed(1, 30000L);
        }
    }
	
	@Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: //handle typing timeout
                chat.typingReported = false;
                break;
        }
        // Every message is reported as handled, including unknown what values.
        return true;
    }
}
