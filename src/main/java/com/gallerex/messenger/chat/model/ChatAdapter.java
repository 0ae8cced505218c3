/*
 * List adapter for the chat screen, whose rows are messages, link previews and day separators.
 * Rows can only be added through `addMessageToFeed` or `addAllMessages`, because the generic add
 * and insert methods throw. A map from lookup key to row position drives duplicate checks, lookups
 * and in-place replacement, and it is rebuilt whenever rows shift. Text messages from the same
 * sender that arrive within two minutes of each other merge into one row. View types come from one
 * factory per model class, each given its own block of type numbers.
 */
package com.gallerex.messenger.chat.model;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.previews.PreviewViewFactory;
import com.gallerex.messenger.chat.views.ChatItemViewFactory;
import com.gallerex.messenger.chat.views.MessageItemViewFactory;
import com.gallerex.messenger.chat.views.TimeItemViewFactory;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.TimeDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.JSON.messages.TextMessage;
import com.gallerex.messenger.utils.TimeUtils;
import com.gallerex.messenger.utils.media.ContentType;
import com.gallerex.messenger.view.widgets.catalog.CatalogAdapter;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;
import com.gallerex.messenger.view.widgets.catalog.CatalogViewHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

public class ChatAdapter extends CatalogAdapter {

	
    /**
     * Looked up by each item's exact runtime class, so only the three registered classes can be
     * shown.
     */
    private final HashMap<Class<? extends AbsChatItemModel>, ChatItemViewFactory<? extends AbsChatItemModel>> viewFactories = new HashMap<Class<? extends AbsChatItemModel>, ChatItemViewFactory<? extends AbsChatItemModel>>();
    /**
     * First view type number of each class's block; if the factories reported 2, 3 and 1 types,
     * the offsets would be 0, 2 and 5 and the total 6.
     */
    private final HashMap<Class<? extends AbsChatItemModel>, Integer> viewTypeOffsets = new HashMap<Class<? extends AbsChatItemModel>, Integer>();
    private String lastSenderAddress;

    /**
     * Lookup key to row index; merged messages map to the row that absorbed them, and entries go
     * stale whenever rows are inserted above them until `rebuildLookupIndex` runs.
     */
    private HashMap<String, Integer> positionByLookupKey = new HashMap<String, Integer>();
    private int viewTypeCount = 0;
    public boolean scrollToNew;

    /**
     * Creation time of the previous message, used both for the day-separator check and for the
     * two-minute merge window.
     */
    public long lastMessageTime = 0;
    /**
     * Text row that still accepts merged text; null means the next text message starts a new row.
     */
    private MessageDescriptor lastTextMessage = null;

    /**
     * Next slot for rows that are not appended; it increases after each insert, so a page keeps
     * its own order at the top.
     */
    private int insertPosition = 0;
    /**
     * Set once, to the last message of the first non-empty page.
     */
    public MessageDescriptor lastLoadedMessage = null;

    @Override
    protected CatalogViewHolder createViewHolder(Context context, CatalogItem item) {
        AbsChatItemModel chatItemModel = (AbsChatItemModel) item;
        return ((ChatItemViewFactory) viewFactories.get(chatItemModel.getClass())).createView(context, chatItemModel);
    }

    @Override
    public final void setItems(CatalogItem[] items) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(Object item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addAll(Object[] array) { throw new UnsupportedOperationException(); }
    @Override
    public void addAll(Collection collection) { throw new UnsupportedOperationException(); }
    @Override
    public void insert(Object object, int i) { throw new UnsupportedOperationException(); }

    @Override
    public void remove(Object item) {
        // Routed through `removeModel` so that the index is corrected.
        removeModel((AbsChatItemModel) item);
    }

    public ChatAdapter(Context context, UserDescriptor current) {
        super(context);
        currentUser = current;
        // Registration order fixes the view type numbers, so reordering these calls renumbers
        // them.
        registerViewFactory(PreviewDescriptor.class, new PreviewViewFactory());
        registerViewFactory(MessageDescriptor.class, new MessageItemViewFactory());
        registerViewFactory(TimeDescriptor.class, new TimeItemViewFactory());
    }

    private <T extends AbsChatItemModel> void registerViewFactory(Class<T> clazz, ChatItemViewFactory<T> factory) {
        viewFactories.put(clazz, factory);
        viewTypeOffsets.put(clazz, viewTypeCount);
        viewTypeCount += factory.getViewTypeCount();
    }

    public final void addMessage(MessageDescriptor message) {
        addMessageToFeed(message, true, true, false);
    }

    public final synchronized void addMessageToFeed(MessageDescriptor message, boolean needNotify, boolean addToEnd, boolean needSeparator) {
        // A message whose uuid is already a key in the index is skipped entirely, which keeps
        // reloads and repeated delivery from adding duplicate rows.
        if (indexOfLookupKey(message.getMessageUuid()) == -1) {
            if (needNotify) {
                // Automatic notification is turned off so that the single `notifyDataSetChanged`
                // at the end refreshes the list once.
                setNotifyOnChange(false);
            }

            long messageTime = message.getCreationTime();
            String newAddress = message.getAddress();
            // A null address never counts as a change of sender.
            boolean newSender = newAddress != null && ! newAddress.equals(lastSenderAddress);
            // Separators are added only when the caller asks, which page loads do. The previous
            // message time is compared, so a message on a new day gets a separator row first.
            if (needSeparator && ! TimeUtils.isSameDay(messageTime, lastMessageTime)) {
                TimeDescriptor timeItem = new TimeDescriptor(message, messageTime);

                lastSenderAddress = newAddress;
                if (addToEnd) {
                    super.add(timeItem);
                }
                else {
                    super.insert(timeItem, insertPosition++);
                }
                lastTextMessage = null;
            }
            // The window is 120000 ms, two minutes: a gap of 90000 ms can still merge, while
            // 150000 ms, or a new sender, starts a new row.
            if (messageTime - this.lastMessageTime > 120000 || newSender) {
                lastTextMessage = null;
            }
            lastSenderAddress = newAddress;

            this.lastMessageTime = messageTime;
            PreviewDescriptor[] previews = message.getPreviews();
            boolean hasPreviews = previews != null && previews.length > 0;
            if (message.getAbstractMessage() instanceof TextMessage) {
                String text = message.getText();
                ContentType mime = message.getMimeType();
                // A text message with null or empty text adds no row and leaves the merge state as
                // it is.
                if (text != null && text.length() > 0) {
                    if (hasPreviews) {
                        Matcher matcher = Patterns.WEB_URL.matcher(text);
                        boolean justLink = matcher.matches();
                        // With previews present, the text row is dropped when the whole text is
                        // one URL, or when the type is `YOUTUBE` or `GAME` and `find` locates no
                        // URL, so that only the previews show.
                        if (! justLink && ! (mime != null && (mime.equals(ContentType.YOUTUBE) || mime.equals(ContentType.GAME)) && ! matcher.find())) {
                            addModel(message, addToEnd);
                        }
                    }
                    else {
                        // Merging needs the same non-null sender username on both messages; the
                        // merged message gets no row, and its key points at the absorbing row,
                        // which is the last appended row or the last inserted one.
                        if (lastTextMessage != null && lastTextMessage.getSenderUsername() != null && message.getSenderUsername() != null &&
                                lastTextMessage.getSenderUsername().equals(message.getSenderUsername())) {
                            lastTextMessage.addSpannableText(message.getSpannableText(false));
                            lastTextMessage.forceSetDeliveryStatus(message.getDeliveryStatus());
                            if (message.getLookupKey() == null) {
                                throw new IllegalStateException("null lookup key for message: " + message);
                            }
                            lastTextMessage.addLinkedMessageUuid(message);
                            positionByLookupKey.put(message.getLookupKey(), addToEnd ? getCount() - 1 : insertPosition - 1);
                        }
                        else {
                            addModel(message, addToEnd);
                            lastTextMessage = message;
                        }
                    }
                }
            }
            else {
                // Non-text messages always get their own row and end any merging.
                addModel(message, addToEnd);
                lastTextMessage = null;
            }
            // Previews follow their message as separate rows and end merging, so later text cannot
            // merge across them.
            if (previews != null) {
                for (PreviewDescriptor preview : previews) {
                    addModel(preview, addToEnd);
                }
                lastTextMessage = null;
            }

            if (needNotify) {
                notifyDataSetChanged();
            }
        }
    }

    private void addModel(AbsChatItemModel itemModel, boolean addToEnd) {
        String lookupKey = itemModel.getLookupKey();
        if (lookupKey == null) {
            throw new IllegalStateException("null lookup key for preview: " + itemModel);
        }
        if (addToEnd) {
            // Appended rows take the old count as their index, for example 7 when 7 rows already
            // exist.
            positionByLookupKey.put(lookupKey, getCount());
            super.add(itemModel);
        }
        else {
            positionByLookupKey.put(lookupKey, insertPosition);
            super.insert(itemModel, insertPosition++);
        }
    }

    public final synchronized void addAllMessages(List<MessageDescriptor> messages) {
        insertPosition = 0;      // a loaded page is inserted from the top of the list
        lastSenderAddress = null;
        lastTextMessage = null;
        // Saved and restored so that live messages arriving after the page still compare against
        // the newest message. Zeroing it makes the page's first message compare against time 0.
        long lastTime = lastMessageTime;
        lastMessageTime = 0;

        setNotifyOnChange(false);
        if (lastLoadedMessage == null && messages.size() > 0) {
            lastLoadedMessage = messages.get(messages.size() - 1);
        }
        for (MessageDescriptor message : messages) {
            addMessageToFeed(message, false, false, true);
        }
        lastTextMessage = null;
        insertPosition = 0;      // reset for further filling with send or received
        lastMessageTime = lastTime;
        // The page was inserted above the existing rows, shifting them; with 10 rows and a 5-row
        // page, old row 0 is now row 5, so stored positions must be recomputed.
        rebuildLookupIndex();
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Rows with a null key are left out. The keys of the messages merged into a text row point at
     * that row again.
     */
    public final void rebuildLookupIndex() {
        // Recreated if null, then refilled from scratch by scanning every row in order.
        if (positionByLookupKey == null) {
            positionByLookupKey = new HashMap<String, Integer>();
        }
        positionByLookupKey.clear();
        for (int i = 0, count = getCount(); i < count; i++) {
            AbsChatItemModel model = (AbsChatItemModel) getItem(i);
            String key = model.getLookupKey();
            if (key != null) {
                positionByLookupKey.put(key, i);
            }
            // Merged messages have no row of their own, so their uuids are pointed at the row that
            // absorbed them.
            if (model instanceof MessageDescriptor && ((MessageDescriptor) model).getLinkedMessageUuids() != null) {
                for (String linkedKey : ((MessageDescriptor) model).getLinkedMessageUuids()) {
                    positionByLookupKey.put(linkedKey, i);
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        AbsChatItemModel item = (AbsChatItemModel) getItem(position);
        // Runs only on a row's first display, so new-message animations never repeat when views
        // are recycled.
        if (! item.isConsumed()) {
            // mark as consumed so the animation runs only once per item
            item.setConsumed(true);
            if (item.isNewMessage()) {
                item.setNewMessage(false);
                view.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        item.isIncoming() ? R.anim.receive_animation : R.anim.send_animation));
            }
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        AbsChatItemModel item = (AbsChatItemModel) getItem(position);
        return item.isEnabled();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Rows differ, so each position is checked through the model's own `isEnabled`.
        return false;
    }

    public final int indexOfLookupKey(String key) {
        Integer index = positionByLookupKey.get(key);
        return index == null ? -1 : index;
    }

    public final AbsChatItemModel findByLookupKey(String key) {
        int idx = indexOfLookupKey(key);
        // The bounds check guards against an index entry that outlived a row change.
        if (idx < 0 || getCount() <= idx) {
            return null;
        }
        return (AbsChatItemModel) getItem(idx);
    }

    public final void removeModel(AbsChatItemModel itemView) {
        // Every later row moved up one place, so a full rebuild is needed after removing this key.
        positionByLookupKey.remove(itemView.getLookupKey());
        super.remove(itemView);
        // The later rows moved up by one.
        rebuildLookupIndex();
    }

    @Override
    public synchronized void clear() {
        positionByLookupKey.clear();
        // Time 0 means the next message with a separator request starts a new day.
        lastMessageTime = 0;      // cause adding time separator for any next message
        super.clear();
    }

    @Override
    public int getItemViewType(int position) {
        AbsChatItemModel itemModel = (AbsChatItemModel) getItem(position);
        Class<? extends AbsChatItemModel> clazz = itemModel.getClass();
        int offset = viewTypeOffsets.get(clazz);
        // Global type is the class offset plus the factory's local type; with offset 2 and local
        // type 1 the result is 3.
        return offset + ((ChatItemViewFactory) viewFactories.get(clazz)).getViewType(itemModel);
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    /**
     * Returns false, changing nothing, when the preview's key is not in the index.
     */
    public final boolean replacePreview(PreviewDescriptor incoming) {
        String lookupKey = incoming.getLookupKey();
        Integer index = positionByLookupKey.get(lookupKey);
        boolean retval = false;
        if (index != null) {
            AbsChatItemModel old = (AbsChatItemModel) getItem(index);
            // carry the sender name over from the replaced item
            incoming.getMessage().setSenderDisplayName(old.getMessage().getSenderDisplayName());
            super.remove(old);
            super.insert(incoming, index);
            rebuildLookupIndex();
            retval = true;
        }
        return retval;
    }


    /**
     * Replaces the row found by the message's lookup key at the same position, or returns false
     * when the key is unknown.
     */
    public final boolean replaceMessage(MessageDescriptor newMessage) {
        Integer index = positionByLookupKey.get(newMessage.getLookupKey());
        boolean retval = false;
        if (index != null) {
            AbsChatItemModel old = (AbsChatItemModel) getItem(index);
            super.remove(old);
            super.insert(newMessage, index);
            rebuildLookupIndex();
            retval = true;
        }
        return retval;
    }

    /**
     * Linear scan over every row, stopping at the first row whose `getMessage()` has this id.
     */
    public final boolean containsMessageId(long id) {
        boolean contains = false;
        for (int i = 0; i < getCount(); i++) {
            AbsChatItemModel itemView = (AbsChatItemModel) getItem(i);
            if (itemView.getMessage().getId() == id) {
                contains = true;
                break;
            }
        }
        return contains;
    }

}
