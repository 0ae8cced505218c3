/*
 * Shows an incoming message in a full-screen overlay window that can appear over the lock screen,
 * with the sender's name and picture, a chat list and a reply field. onCreate builds the view and
 * window settings once; each popup start either appends the message to the chat already shown for
 * its thread or resets the view for a new thread, starts the picture and chat load tasks, and
 * attaches the window if needed. The package's listeners and tasks use its package-private fields
 * and call back into dismiss, onBackKey and openChat.
 */
package com.gallerex.messenger.control.notifications;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.tasks.ForwardMultiMessageTask;
import com.gallerex.messenger.tasks.ThreadSaveTask;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.model.ChatAdapter;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.chat.model.messagetypes.MultiMessage;
import com.gallerex.messenger.chat.views.edit.UserInputEditText;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.NotificationUtils;

import java.util.LinkedList;
import java.util.List;

import org.parceler.Parcels;

public class NotificationPopupService extends Service
    implements View.OnClickListener
{
    public static final String CLASS_NAME = NotificationPopupService.class.getName();

    /**
     * Views looked up once in onCreate, package-private so this package's tasks and listeners can
     * use them.
     */
    View           backgroundDismisser;
    TextView       senderName;
    ImageView      senderImage;
    ListView       chatList;
    Button         callButton;
    ImageButton    replyButton;
    Button         openButton;
    UserInputEditText userInput;

    WindowManager.LayoutParams layoutParams;
    /**
     * The keyguard lock is made once in onCreate, disabled only when the popup is attached over a
     * locked screen, and re-enabled by dismiss and onDestroy.
     */
    KeyguardManager            keyguardManager;
    KeyguardManager.KeyguardLock keyguardLock;

    NotificationReceiver refresher;

    private WindowManager windowManager;
    /**
     * The popup view has a window token only while attached, which serves as the shown flag.
     */
    private View          popupView   = null;

    /**
     * chatAdapter and user are set by ChatLoadTask, thread by onStartCommand; dismiss clears
     * thread and user when it removes the window.
     */
    ChatAdapter        chatAdapter = null;
    UserDescriptor     user;
    private ThreadDescriptor thread      = null;
    MessageDescriptor   message;

    PreviewDescriptor preview = null;

    public static void start()
    {
        // Gets the service created, which runs onCreate and registers its receiver; a popup is
        // only shown for createPopupNotificationAction.
        Intent intent = new Intent(InviApplication.getInstance(), NotificationPopupService.class).setAction(IntentConsts.ignoreAction);
        InviApplication.getInstance().startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        this.keyguardManager = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
        this.keyguardLock = keyguardManager.newKeyguardLock(CLASS_NAME);

        this.popupView = inflater.inflate(R.layout.notification_popup, null);

        ImageButton close = (ImageButton) this.popupView.findViewById(R.id.close_notification_button);
        close.setOnClickListener(this);

        this.backgroundDismisser = this.popupView.findViewById(R.id.background_dismisser);

        this.senderName = (TextView) this.popupView.findViewById(R.id.sender_name);
        this.senderImage = (ImageView) this.popupView.findViewById(R.id.sender_image);

        this.chatList = (ListView) this.popupView.findViewById(R.id.chat_list_view);

        this.callButton = (Button) this.popupView.findViewById(R.id.call_button);

        this.replyButton = (ImageButton) this.popupView.findViewById(R.id.reply_button);

        this.openButton = (Button) this.popupView.findViewById(R.id.open_button);

        this.userInput = (UserInputEditText) this.popupView.findViewById(R.id.user_input);

        this.backgroundDismisser.setOnClickListener(new DismissClickListener(this));

        // A full-screen system alert window, which needs the overlay permission, that turns the
        // screen on, keeps it on and shows over the lock screen.
        this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        // The window resizes for the soft keyboard, which starts hidden until onStartCommand
        // forces it open.
        this.layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        this.refresher = new NotificationReceiver(this);
        UIEvents.registerReceiver(this.refresher, 999);
    }

    /**
     * Returns START_STICKY, so the system may restart the service with a null intent, which the
     * null check covers; only the popup action with both a thread and a message shows anything.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        if (intent != null)
        {
            String action = intent.getAction();
            if (IntentConsts.createPopupNotificationAction.equals(action))
            {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    // The thread comes wrapped with Parceler; the message is a plain parcelable
                    // written straight into the field the tasks read.
                    ThreadDescriptor thread = Parcels.unwrap(extras.getParcelable(".EXTRA_NOTIFICATION_THREAD"));
                    message = extras.getParcelable(".EXTRA_NOTIFICATION_MESSAGE");
                    boolean muteStatus = extras.getBoolean(".EXTRA_NOTIFICATION_MUTE_STATUS");

                    if (thread != null && message != null)
                    {
                        // A held preview with the same message id becomes the message's only
                        // preview.
                        if (preview != null && preview.getMessage().getId() == message.getId())
                        {
                            message.setPreviews(new PreviewDescriptor[] {preview});
                        }

                        if (message.getPreviews() != null && message.getPreviews().length > 0)
                        {
                            for(PreviewDescriptor previewDescriptor : message.getPreviews())
                            {
                                previewDescriptor.setMessage(message);
                            }
                        }

                        // Same thread shown with its adapter built: the message is only appended,
                        // leaving view, tasks and window alone. A matching thread whose
                        // ChatLoadTask hasn't finished has a null adapter and takes the full
                        // reset.
                        if (this.thread != null && thread.getId() == this.thread.getId() && this.chatAdapter != null)
                        {
                            chatAdapter.addMessage(message);
                        }
                        else
                        {
                            // Clearing user first keeps the reply button from sending to the
                            // previous sender until ChatLoadTask finds the new one.
                            this.user = null;
                            this.thread = thread;

                            this.userInput.setText("");
                            // The picture task and then the chat task run one at a time on the
                            // serial executor, each reading this.message when it runs.
                            this.senderName.setText(thread.getTitleOrGroupName());

                            (new SenderImageTask(this)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                            this.userInput.setRawInputType(AppModel.inputType);

                            (new ChatLoadTask(this)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                            this.callButton.setOnClickListener(this);
                            this.openButton.setOnClickListener(this);

                            View.OnKeyListener keyListener = BackKeyListener.create(this);

                            this.backgroundDismisser.setOnKeyListener(keyListener);
                            this.popupView.setOnKeyListener(keyListener);
                            this.userInput.setOnKeyListener(keyListener);

                            // Synchronized with dismiss so adding and removing the window don't
                            // interleave; the null token check keeps a repeated start from adding
                            // the view twice.
                            synchronized (this)
                            {
                                if (this.popupView.getWindowToken() == null)
                                {
                                    // The wake lock only turns the screen on and is released right
                                    // after the view is added; FLAG_KEEP_SCREEN_ON on the window
                                    // then holds the screen.
                                    PowerManager powerManager = (PowerManager) this.getApplicationContext().getSystemService(POWER_SERVICE);
                                    @SuppressWarnings ("deprecation")
                                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, CLASS_NAME);
                                    if (this.keyguardManager.inKeyguardRestrictedInputMode() && this.keyguardLock != null)
                                    {
                                        this.keyguardLock.disableKeyguard();
                                    }

                                    wakeLock.acquire();

                                    try
                                    {
                                        // Adding a system alert window can fail, for instance
                                        // without the overlay permission; the error is logged and
                                        // the service carries on with no popup.
                                        this.windowManager.addView(this.popupView, this.layoutParams);
                                        this.userInput.requestFocus();
                                        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                                        if (inputMethodManager != null)
                                        {
                                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                                        }
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger.logException("Couldn't add the view to the window", exception);
                                    }

                                    wakeLock.release();
                                }
                            }
                        }

                        // A missing mute extra reads as false, so the sound plays, for appended
                        // and new messages alike.
                        if (!muteStatus)
                        {
                            NotificationUtils.playNotificationSound();
                        }
                    }
                }
            }
        }

        return START_STICKY;
    }


    /**
     * Only the back key, on both its down and up events, dismisses and is reported as consumed.
     */
    final boolean onBackKey(int key)
    {
        boolean consumed = false;
        if (key == KeyEvent.KEYCODE_BACK)
        {
            this.dismiss();
            consumed = true;
        }

        return consumed;
    }

    @SuppressWarnings ("deprecation")
    final void dismiss()
    {
        // The window is removed and thread and user cleared only when attached, so the next start
        // for any thread does a full reset; the keyguard is re-enabled on every call.
        synchronized (this)
        {
            if (this.popupView.getWindowToken() != null)
            {
                this.windowManager.removeView(this.popupView);
                this.thread = null;
                this.user = null;
            }
        }

        if (this.keyguardLock != null)
        {
            this.keyguardLock.reenableKeyguard();
        }
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.close_notification_button:
                this.dismiss();
                break;
            case R.id.reply_button:
                // With empty text or no sender found yet the tap does nothing and the popup stays.
                if (this.userInput.getText() != null && this.userInput.getText().length() > 0 && this.user != null)
                {
                    try
                    {
                        // A new text message stamped with the current milliseconds as its local
                        // transient id goes to the one sender through a multi-message forward on
                        // the app's service.
                        MessageDescriptor replyMessage = MessageFactory.newTextMessage(null, this.userInput.getText().toString(), null);
                        replyMessage.setMimeType(null);
                        replyMessage.setLocalTransientId(System.currentTimeMillis());
                        replyMessage.setType(MessageDescriptor.MessageType.NewMessage);
                        MultiMessage multiMessage = new MultiMessage();
                        multiMessage.messageDescriptor = replyMessage;
                        List<Recipient> recipients = new LinkedList<>();
                        recipients.add(new Recipient(this.user));
                        multiMessage.recipients = recipients;
                        (new ForwardMultiMessageTask(InviApplication.getInstance().inviService)).execute(multiMessage);

                        // The thread is saved and the popup closed only after the send task
                        // starts; an exception is printed and leaves the popup open.
                        new ThreadSaveTask().execute(this.thread);

                        this.dismiss();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
                break;
            case R.id.call_button:
                // Broadcasts a chat settings request with the Parceler-wrapped thread and option
                // value 1, then closes the popup.
                InviApplication.getInstance().sendBroadcast((new Intent(".ACTION_CHAT_SETTINGS")).putExtra(".EXTRA_CHAT_SETTINGS_THREAD", Parcels.wrap(this.thread)).putExtra(".EXTRA_CHAT_SETTING_OPTION", 1));
                this.dismiss();
                break;
            case R.id.open_button:
                openChat();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Re-enables the keyguard even when dismiss never ran, and releases the UI-events receiver
        // registered in onCreate.
        if (this.keyguardLock != null)
        {
            this.keyguardLock.reenableKeyguard();
        }

        UIEvents.unregisterReceiver(this.refresher);
    }

    final void openChat()
    {
        try
        {
            // A non-empty draft is set on the thread and passed to updateThreadReadState before
            // the thread's pending intent is sent; a failure is printed and the popup is dismissed
            // regardless.
            String draft = null;
            if (this.userInput.getText() != null)
            {
                draft = this.userInput.getText().toString();
            }

            if (draft != null && draft.length() > 0)
            {
                thread.setDraft(draft);
                InviDatabaseHelper.getInstance().updateThreadReadState(thread);
            }

            NotificationUtils.createThreadPendingIntent(InviApplication.getInstance(), thread).send();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        this.dismiss();
    }
}
