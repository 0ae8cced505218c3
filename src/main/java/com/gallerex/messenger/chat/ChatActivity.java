package com.gallerex.messenger.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.delivery.DeliveryResult;
import com.gallerex.messenger.chat.messages.MessagePageLoader;
import com.gallerex.messenger.chat.messages.MessageSendValidator;
import com.gallerex.messenger.chat.model.AbsChatItemModel;
import com.gallerex.messenger.chat.model.ChatAdapter;
import com.gallerex.messenger.chat.views.ChatPage;
import com.gallerex.messenger.chat.views.base.BaseMediaView;
import com.gallerex.messenger.chat.views.edit.UserInputEditText;
import com.gallerex.messenger.chat.views.emoji.EmojiListener;
import com.gallerex.messenger.chat.views.emoji.EmojiPopup;
import com.gallerex.messenger.chat.views.status.GroupStatusBar;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.tasks.ThreadSaveTask;
import com.gallerex.messenger.utils.JSON.messages.PresenceMessage;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.Status;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.paging.PagingState;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The conversation screen, a Fragment hosted by the main activity: the history of one chat (older
 * pages load on scrolling back), the text input with emoji, the media panel (ChatInputState), and
 * the live updates that arrive through UIEvents (new messages, delivery states, typing). The
 * arguments are the ones ThreadLoader reads: "user" or "thread".
 */
public final class ChatActivity extends Fragment implements LoaderManager.LoaderCallbacks<Object>,
        MediaPanelListener, EmojiListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

    public static final String TAG = "ChatActivity";
    private static final int THREAD_LOADER_ID = 300;
    /**
     * An incoming typing state that is not followed by "stopped typing" is dropped after this long.
     */
    private static final long TYPING_TIMEOUT = 30000L;

    /**
     * The chat shown; null until ThreadLoader delivers it.
     */
    public ThreadDescriptor thread;
    public UserInputEditText messageInput;
    /**
     * Set while TYPING has been sent and the text is not empty (TypingIndicator).
     */
    boolean typingReported;

    private ViewGroup rootView;
    private View contentView;
    private ListView listView;
    private TextView typingView;
    private GroupStatusBar groupStatusBar;
    private ChatAdapter adapter;
    ChatInputState inputState;
    private TypingIndicator typingIndicator;
    private MessageSendValidator validator;
    private MessagePageLoader pageLoader;
    private PagingState pagingState;
    private boolean pageLoading;
    private boolean firstPageShown;
    private EmojiPopup emojiPopup;
    private BroadcastReceiver chatReceiver;
    private final Handler handler = new Handler();
    private int contentTopPadding;
    private final Runnable typingTimeout = new Runnable() {
        @Override
        public void run() {
            showTyping(null, false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.chat_activity, container, false);
        contentView = rootView.findViewById(R.id.chat_content);
        contentTopPadding = contentView.getPaddingTop();
        listView = (ListView) rootView.findViewById(R.id.chat_list);
        typingView = (TextView) rootView.findViewById(R.id.typing_indicator);
        groupStatusBar = (GroupStatusBar) rootView.findViewById(R.id.group_status_bar);
        groupStatusBar.setToolTipRelativeLayout((ToolTipRelativeLayout) rootView.findViewById(R.id.chat_tooltip_layout));
        messageInput = (UserInputEditText) rootView.findViewById(R.id.message_input);

        final Bundle args = getArguments() == null ? new Bundle() : getArguments();
        final UserDescriptor peer = args.getParcelable("user");
        adapter = new ChatAdapter(getActivity(), peer);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);

        messageInput.addTextChangedListener(ChatTextWatcher.create(this));
        typingIndicator = new TypingIndicator(this);
        messageInput.addTextChangedListener(typingIndicator);
        messageInput.setOnFocusChangeListener(ChatFocusListener.create(this));

        rootView.findViewById(R.id.send_button).setOnClickListener(new ChatClickListener(this));
        rootView.findViewById(R.id.emoji_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiPicker();
            }
        });

        validator = new MessageSendValidator(this);
        inputState = new ChatInputState(this, rootView, messageInput, this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(THREAD_LOADER_ID, getArguments() == null ? new Bundle() : getArguments(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onChatEvent(intent);
            }
        };
        UIEvents.registerReceiver(chatReceiver, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (thread != null) {
            sendTypingStatus(this, Status.IN_CHAT);
            markRead();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (thread != null) {
            typingIndicator.cancelTypingTimer();
            sendTypingStatus(this, Status.NOT_IN_CHAT);
            saveDraft();
        }
        if (emojiPopup != null) {
            emojiPopup.popupWindow.dismiss();
        }
    }

    @Override
    public void onStop() {
        UIEvents.unregisterReceiver(chatReceiver);
        chatReceiver = null;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        inputState.release();
        super.onDestroyView();
    }

    // ---- thread loading and paging

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new ThreadLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (!(data instanceof ThreadDescriptor)) {
            return;
        }
        final boolean firstLoad = thread == null;
        thread = (ThreadDescriptor) data;
        if (getActivity() != null) {
            getActivity().setTitle(thread.getTitleOrGroupName());
        }
        if (firstLoad && thread.getDraft() != null) {
            typingIndicator.suppressed = true;
            messageInput.setText(thread.getDraft());
            messageInput.setSelection(messageInput.getText().length());
            typingIndicator.suppressed = false;
        }
        showGroupMembers();
        pageLoader = new MessagePageLoader(this, thread, null);
        reloadMessages(this);
        if (isResumed()) {
            if (firstLoad) {
                sendTypingStatus(this, Status.IN_CHAT);
            }
            markRead();
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    private void showGroupMembers() {
        groupStatusBar.setVisibility(thread.isGroup() ? View.VISIBLE : View.GONE);
        if (thread.isGroup() && thread.getGroupMembers() != null) {
            for (UserDescriptor member : thread.getGroupMembers()) {
                groupStatusBar.addUser(member.getAddress(), member.getDisplayName(), member);
            }
        }
    }

    /**
     * Empties the list and loads the newest page again.
     */
    static void reloadMessages(ChatActivity chat) {
        if (chat.pageLoader == null) {
            return;
        }
        chat.pageLoader.reset();
        chat.pageLoader.clearAdapter(chat.adapter);
        chat.pagingState = new PagingState();
        chat.pagingState.hasMore = true;
        chat.firstPageShown = false;
        chat.pageLoading = false;
        chat.loadNextPage();
    }

    /**
     * Loads the thread again (it may have changed: title, members), then its messages.
     */
    static void refreshChat(ChatActivity chat) {
        if (chat.isAdded()) {
            chat.getLoaderManager().restartLoader(THREAD_LOADER_ID, chat.getArguments() == null ? new Bundle()
                    : chat.getArguments(), chat);
        }
    }

    private void loadNextPage() {
        if (pageLoading || pagingState == null || !pagingState.hasMore) {
            return;
        }
        pageLoading = true;
        final MessagePageLoader loader = pageLoader;
        final PagingState state = pagingState;
        new AsyncTask<Void, Void, List<MessageDescriptor>>() {
            @Override
            protected List<MessageDescriptor> doInBackground(Void... params) {
                try {
                    return loader.loadNextPage(state);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    state.hasMore = false;
                    return new ArrayList<MessageDescriptor>();
                }
            }

            @Override
            protected void onPostExecute(List<MessageDescriptor> page) {
                if (loader != pageLoader || !isAdded()) {
                    return;
                }
                pageLoading = false;
                // Keeps the row that was on top in place while older rows are put above it.
                final int oldCount = adapter.getCount();
                final int firstVisible = listView.getFirstVisiblePosition();
                final View firstView = listView.getChildAt(0);
                final int offset = firstView == null ? 0 : firstView.getTop();
                final boolean olderPage = firstPageShown;
                loader.onPageLoaded(adapter, page);
                if (olderPage) {
                    listView.setSelectionFromTop(firstVisible + adapter.getCount() - oldCount, offset);
                }
                if (!state.hasMore) {
                    loader.onLoadFinished();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A page of messages reached the list; the first one scrolls the list to its end.
     */
    public void onMessagesLoaded() {
        if (!firstPageShown) {
            firstPageShown = true;
            if (adapter.getCount() > 0) {
                listView.setSelection(adapter.getCount() - 1);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scrolling back to the top row asks for the next older page.
        if (firstPageShown && firstVisibleItem == 0 && totalItemCount > 0 && visibleItemCount < totalItemCount) {
            loadNextPage();
        }
    }

    // ---- events from the rest of the app

    /**
     * The chat's conversation id: "group_" and the group id for a group, else the address.
     */
    private static String conversationId(ThreadDescriptor thread) {
        return thread.isGroup() ? MessageFactory.GROUP_PREFIX + thread.getGroupId() : thread.getAddress();
    }

    private boolean isOfThisChat(MessageDescriptor message) {
        return thread != null && message != null && message.getAddress() != null
                && message.getAddress().equals(conversationId(thread));
    }

    private void onChatEvent(Intent intent) {
        final String action = intent.getAction();
        if (IntentConsts.ACTION_MESSAGE_RECEIVED.equals(action)) {
            final MessageDescriptor message = intent.getParcelableExtra(IntentConsts.EXTRA_MESSAGE);
            if (isOfThisChat(message)) {
                onMessageArrived(message);
            }
        } else if (IntentConsts.ACTION_DELIVERY_STATUS.equals(action)) {
            final String uuid = intent.getStringExtra(IntentConsts.EXTRA_MESSAGE_UUID);
            final String status = intent.getStringExtra(IntentConsts.EXTRA_DELIVERY_STATUS);
            if (uuid != null && status != null) {
                updateDeliveryStatus(uuid, MessageDeliveryStatus.valueOf(status));
            }
        } else if (IntentConsts.ACTION_MESSAGE_UPDATE.equals(action)) {
            final MessageDescriptor message = intent.getParcelableExtra(IntentConsts.EXTRA_MESSAGE);
            if (isOfThisChat(message) && !adapter.replaceMessage(message)) {
                adapter.addMessage(message);
            }
        } else if (IntentConsts.ACTION_MESSAGE_READ.equals(action)) {
            final MessageDescriptor message = intent.getParcelableExtra(IntentConsts.EXTRA_MESSAGE);
            if (message != null) {
                updateDeliveryStatus(message.getMessageUuid(), MessageDeliveryStatus.READ);
            }
        } else if (IntentConsts.ACTION_PREVIEW.equals(action)) {
            final PreviewDescriptor preview = (PreviewDescriptor) intent.getSerializableExtra(IntentConsts.EXTRA_PREVIEW);
            if (preview != null && adapter.replacePreview(preview)) {
                adapter.notifyDataSetChanged();
            }
        } else if (IntentConsts.ACTION_CHAT_REFRESH.equals(action)) {
            handler.post(ChatRefreshRunnable.create(this));
        } else if (IntentConsts.ACTION_CHAT_RESET.equals(action)) {
            handler.post(ReloadRunnable.create(this));
        }
    }

    private void onMessageArrived(MessageDescriptor message) {
        final MessageType type = message.getType();
        if (type == MessageType.Presence || type == MessageType.GroupPresence
                || type == MessageType.PresenceEnd || type == MessageType.GroupPresenceEnd) {
            final Status status = ((PresenceMessage) message.getAbstractMessage()).getStatus();
            showTyping(message, status == Status.TYPING);
            if (thread.isGroup() && message.getSenderUsername() != null) {
                groupStatusBar.markUserActive(message.getSenderUsername());
                groupStatusBar.setTyping(message.getSenderUsername(), status == Status.TYPING);
            }
            return;
        }
        if (message.isIncoming()) {
            showTyping(null, false);
        }
        final boolean atEnd = listView.getLastVisiblePosition() >= adapter.getCount() - 1;
        adapter.addMessage(message);
        if (atEnd || !message.isIncoming()) {
            listView.setSelection(adapter.getCount() - 1);
        }
        if (message.isIncoming() && isResumed()) {
            thread.increaseUnreadMessageCount();
            markRead();
        }
    }

    private void showTyping(MessageDescriptor presence, boolean typing) {
        handler.removeCallbacks(typingTimeout);
        if (typing) {
            final String name = presence.getSenderDisplayName() != null ? presence.getSenderDisplayName()
                    : thread.getTitleOrGroupName();
            typingView.setText(getString(R.string.chat_typing, name));
            typingView.setVisibility(View.VISIBLE);
            handler.postDelayed(typingTimeout, TYPING_TIMEOUT);
        } else {
            typingView.setVisibility(View.GONE);
        }
    }

    private void updateDeliveryStatus(String uuid, MessageDeliveryStatus status) {
        final AbsChatItemModel item = adapter.findByLookupKey(uuid);
        if (item != null && item.getMessage() != null) {
            item.getMessage().setDeliveryStatus(status);
            adapter.notifyDataSetChanged();
        }
    }

    private void markRead() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new MarkReadRunnable(this));
    }

    // ---- sending

    /**
     * The send button: sends the preview page shown in the media panel, if any, and the typed
     * text.
     */
    static void handleChatClick(ChatActivity chat) {
        if (chat.thread == null) {
            return;
        }
        final BaseMediaView page = chat.inputState.getOpenPage();
        final MessageDescriptor media = page != null && page.isTransient() ? page.getMessage() : null;
        final String text = chat.messageInput.getText().toString().trim();
        if (media == null && text.length() == 0) {
            return;
        }
        if (media != null) {
            chat.sendMessage(media);
            chat.inputState.removePage(page);
        }
        if (text.length() > 0) {
            chat.sendMessage(MessageFactory.newTextMessage(null, text, conversationId(chat.thread)));
        }
        chat.typingIndicator.suppressed = true;
        chat.messageInput.setText("");
        chat.typingIndicator.suppressed = false;
        chat.typingIndicator.cancelTypingTimer();
        sendTypingStatus(chat, Status.NOT_TYPING);
        chat.thread.setDraft(null);
    }

    /**
     * Sends a message into this chat: it is addressed to the chat, shown at once, checked by the
     * validator and handed to the sender. A message that fails the check is shown as failed.
     */
    public void sendMessage(MessageDescriptor message) {
        if (thread == null || message == null) {
            return;
        }
        message.setAddress(conversationId(thread));
        message.setThreadId(thread.getId());
        message.setType(thread.isGroup() ? MessageType.NewGroupMessage : MessageType.NewMessage);
        message.setChannelType(thread.isSmsMmsForced() ? ChannelType.SMS : thread.getChannelType());
        message.setNewMessage(true);
        message.createPreviews();
        adapter.addMessage(message);
        listView.setSelection(adapter.getCount() - 1);
        deliver(message);
    }

    private void deliver(MessageDescriptor message) {
        // an SMS or MMS goes to the chat's phone number, also in an app user's chat
        if (message.isSmsOrMms() && StringUtils.isNotBlank(thread.getUnNormalizedPhone())) {
            message.setAddress(thread.getUnNormalizedPhone());
        }
        final DeliveryResult result = validator.deliver(message);
        if (result.isSuccess()) {
            message.forceSetDeliveryStatus(MessageDeliveryStatus.NOT_SENT);
            adapter.notifyDataSetChanged();
            validator.finish(message);
        } else {
            message.setDeliveryStatus(MessageDeliveryStatus.SEND_FAILED);
            adapter.notifyDataSetChanged();
            new AlertDialog.Builder(getActivity())
                    .setTitle(result.titleResId)
                    .setMessage(result.errorCode)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Sends the message again, on the given channel when one is given.
     */
    public static void handleChannelAction(ChatActivity chat, MessageDescriptor message, ChannelType channelType) {
        if (channelType != null) {
            message.setChannelType(channelType);
        }
        chat.deliver(message);
    }

    static void sendTypingStatus(ChatActivity chat, Status status) {
        final ThreadDescriptor thread = chat.thread;
        if (thread == null || thread.getChannelType() != ChannelType.INVI || thread.isSmsMmsForced()
                || chat.getActivity() == null) {
            return;
        }
        try {
            chat.validator.finish(MessageFactory.newPresenceMessage(status, null, conversationId(thread), thread.isGroup()));
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
        }
    }

    // ---- input

    static void handleFocusChange(ChatActivity chat, boolean hasFocus) {
        if (hasFocus) {
            chat.inputState.closeMediaCenter();
            if (chat.thread != null) {
                chat.markRead();
            }
        } else {
            chat.saveDraft();
        }
    }

    private void saveDraft() {
        if (thread == null) {
            return;
        }
        final String text = messageInput.getText().toString();
        final String draft = text.trim().length() == 0 ? null : text;
        final String old = thread.getDraft();
        if (draft == null ? old != null : !draft.equals(old)) {
            thread.setDraft(draft);
            if (thread.getId() > 0) {
                new ThreadSaveTask().execute(thread);
            }
        }
    }

    private void toggleEmojiPicker() {
        if (emojiPopup == null) {
            emojiPopup = new EmojiPopup(getActivity());
            emojiPopup.contentView.setListener(this);
            emojiPopup.popupWindow.setOutsideTouchable(true);
        }
        if (emojiPopup.popupWindow.isShowing()) {
            emojiPopup.popupWindow.dismiss();
        } else {
            inputState.hideKeyboard();
            final View inputBar = rootView.findViewById(R.id.chat_input_bar);
            emojiPopup.popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, inputBar.getHeight());
        }
    }

    @Override
    public void onEmojiSelected(String emoji) {
        final Editable text = messageInput.getText();
        final int start = Math.max(0, messageInput.getSelectionStart());
        final int end = Math.max(0, messageInput.getSelectionEnd());
        text.replace(Math.min(start, end), Math.max(start, end), emoji);
    }

    /**
     * Back: closes the emoji picker or the media panel first. Returns false when the chat had
     * nothing to close.
     */
    public boolean onBackPressed() {
        if (emojiPopup != null && emojiPopup.popupWindow.isShowing()) {
            emojiPopup.popupWindow.dismiss();
            return true;
        }
        return inputState != null && inputState.onBackPressed();
    }

    // ---- media panel

    @Override
    public void onHeightChanged(int pixelDelta) {
        contentView.setPadding(contentView.getPaddingLeft(), contentTopPadding + Math.max(0, pixelDelta),
                contentView.getPaddingRight(), contentView.getPaddingBottom());
    }

    @Override
    public void onStateChanged(boolean expanded) {
        contentView.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
    }

    // ---- message actions

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AbsChatItemModel item = (AbsChatItemModel) adapter.getItem(position);
        if (item.getMessage() != null) {
            handler.post(MessageActionRunnable.create(this, item.getMessage()));
        }
    }

    /**
     * A tap on a message: a failed one offers to be sent again; one with media or a preview opens
     * in the media panel.
     */
    static void handleMessageAction(final ChatActivity chat, final MessageDescriptor message) {
        if (message.isOutgoing() && message.getDeliveryStatus() == MessageDeliveryStatus.SEND_FAILED) {
            chat.showResendDialog(message);
            return;
        }
        final ChatPage page = MediaViewFactory.createPreviewView(message);
        if (page != null) {
            chat.inputState.showPage(page);
        }
    }

    private void showResendDialog(final MessageDescriptor message) {
        final List<String> labels = new ArrayList<String>();
        final List<ChannelType> channels = new ArrayList<ChannelType>();
        labels.add(getString(R.string.chat_action_resend));
        channels.add(null);
        if (message.getChannelType() == ChannelType.INVI && thread.getNormalizedPhone() != null) {
            labels.add(getString(R.string.chat_action_resend_sms));
            channels.add(ChannelType.SMS);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_cant_be_sent_title)
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.post(ChannelActionRunnable.create(ChatActivity.this, message, channels.get(which)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final AbsChatItemModel item = (AbsChatItemModel) adapter.getItem(position);
        final MessageDescriptor message = item.getMessage();
        if (message == null) {
            return false;
        }
        final List<String> labels = new ArrayList<String>();
        final List<Integer> actions = new ArrayList<Integer>();
        if (message.getText() != null && message.getText().length() > 0) {
            labels.add(getString(R.string.chat_action_copy));
            actions.add(R.string.chat_action_copy);
        }
        labels.add(getString(R.string.chat_action_forward));
        actions.add(R.string.chat_action_forward);
        labels.add(getString(R.string.chat_action_delete));
        actions.add(R.string.chat_action_delete);
        if (message.isOutgoing() && message.getDeliveryStatus() == MessageDeliveryStatus.SEND_FAILED) {
            labels.add(getString(R.string.chat_action_resend));
            actions.add(R.string.chat_action_resend);
        }
        new AlertDialog.Builder(getActivity())
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final int action = actions.get(which);
                        if (action == R.string.chat_action_copy) {
                            copyText(message);
                        } else if (action == R.string.chat_action_forward) {
                            startActivity(new Intent(getActivity(), com.gallerex.messenger.activities.MultiShareActivity.class)
                                    .putExtra("EXTRA_MESSAGE", message));
                        } else if (action == R.string.chat_action_delete) {
                            handler.post(MessageRemoveRunnable.create(ChatActivity.this, message));
                        } else {
                            handler.post(ChannelActionRunnable.create(ChatActivity.this, message, null));
                        }
                    }
                })
                .show();
        return true;
    }

    private void copyText(MessageDescriptor message) {
        final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, message.getText()));
        Toast.makeText(getActivity(), R.string.chat_text_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the message and its preview rows off the list and deletes it from the database.
     */
    static void removeMessage(ChatActivity chat, final MessageDescriptor message) {
        final ChatAdapter adapter = chat.adapter;
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            final AbsChatItemModel item = (AbsChatItemModel) adapter.getItem(i);
            if (item == message || (item instanceof PreviewDescriptor && item.getMessage() == message)) {
                adapter.removeModel(item);
            }
        }
        adapter.rebuildLookupIndex();
        adapter.notifyDataSetChanged();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                InviDatabaseHelper.getInstance().deleteMessage(message);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                UIEvents.sendMessageReceived();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
