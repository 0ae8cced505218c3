/*
 * Draws one chat message row from the chat_list_item layout and mirrors it for outgoing and
 * incoming messages. The constructor reads all dimensions and colors once and finds the child
 * views. bind then rewrites backgrounds, colors, margins and visibility on every call, because the
 * same view is bound to different messages in turn. Subclasses put their own content into the
 * messageContainer stub through inflateStub. For a failed or long-pending MMS, bind shows a
 * tooltip over the row, and clicking it opens showMmsDialog, which offers a resend over SMS or a
 * route to the default-app or MMS settings; the tooltipShown flag is shared by bind, showTooltip
 * and the tooltip's click handler.
 */
package com.gallerex.messenger.chat.model.previews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.provider.Telephony;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.model.AbsChatItemModel;
import com.gallerex.messenger.transformations.ChatPhotoTransformation;
import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.DeviceUtils;
import com.gallerex.messenger.utils.DialogUtils;
import com.gallerex.messenger.utils.JSON.messages.TextMessage;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
public abstract class AbstractMessagePreview<T extends AbsChatItemModel> extends AbsChatItemView {

    /**
     * Gap in pixels between the timestamp text and the delivery status icon drawn at its end.
     */
    private final int deliveryStatusPadding;
    /**
     * Text and timestamp margins; both bind branches set the same values from these two fields.
     */
    private final int textLargeMargin;
    private final int textSmallMargin;
    /**
     * Content margins swap sides with direction: outgoing content gets the small margin on the
     * left and the large one on the right, and incoming content gets the reverse.
     */
    private final int contentLargeMargin;
    private final int contentSmallMargin;
    /**
     * Top margin for the content stub; only outgoing messages use it, and incoming rows set it to
     * 0.
     */
    private final int contentTopMargin;
    /**
     * Timestamp and SMS label colors: outgoing rows pick one by channel, and incoming rows use a
     * single color.
     */
    protected final int timeOutgoingInviColor;
    protected final int timeOutgoingSmsColor;
    protected final int timeIncomingColor;
    /**
     * Message text and link colors for each direction, set on messageText in bind.
     */
    public final int chatTextOutgoingColor;
    public final int chatTextIncomingColor;
    protected final int autoLinkIncomingColor;
    protected final int autoLinkOutgoingColor;

    /**
     * Used to start activities, and cast to Activity in the tooltip layout listener and the
     * dialog's negative button, so this view must be created with an Activity context.
     */
    final Context context;

    protected final ViewGroup itemContainer;
    protected final ViewGroup bubbleContainer;
    protected final ImageView senderImage;
    public final TextView messageText;
    /**
     * Holds the subclass content and is filled by inflateStub; a ViewStub can be inflated only
     * once.
     */
    protected final ViewStub messageContainer;
    protected final TextView timestamp;
    /**
     * Label that reads SMS or mms for carrier messages and is hidden for other messages.
     */
    protected final TextView smsIndicator;

    public AbstractMessagePreview(final Context context) {
        super(context);

        // Resources are resolved once here and not on each bind, since bind can run many times for
        // the same view.
        deliveryStatusPadding = getResources().getDimensionPixelSize(R.dimen.delivery_status_drawable_padding);
        textLargeMargin = getResources().getDimensionPixelSize(R.dimen.message_text_large_margin);
        textSmallMargin = getResources().getDimensionPixelSize(R.dimen.message_text_small_margin);
        contentLargeMargin = getResources().getDimensionPixelSize(R.dimen.message_content_large_margin);
        contentSmallMargin = getResources().getDimensionPixelSize(R.dimen.message_content_small_margin);
        contentTopMargin = getResources().getDimensionPixelSize(R.dimen.message_content_top_margin);
        timeOutgoingInviColor = getContext().getResources().getColor(R.color.time_view_text_color_outgoing_invi);
        timeOutgoingSmsColor = getContext().getResources().getColor(R.color.time_view_text_color_outgoing_sms);
        timeIncomingColor = getContext().getResources().getColor(R.color.time_view_text_color_incoming);
        chatTextOutgoingColor = getContext().getResources().getColor(R.color.chat_text_color_outgoing);
        chatTextIncomingColor = getContext().getResources().getColor(R.color.chat_text_color_incoming);
        autoLinkIncomingColor = getContext().getResources().getColor(R.color.auto_link_text_color_incoming);
        autoLinkOutgoingColor = getContext().getResources().getColor(R.color.auto_link_text_color_outgoing);

        this.context = context;
        // attachToRoot is true, so the layout's children are added to this view and container is
        // this view itself; the lookups below search it.
        final View container = LayoutInflater.from(context).inflate(R.layout.chat_list_item, this, true);
        itemContainer = (ViewGroup) container.findViewById(R.id.chat_item_container);
        bubbleContainer = (ViewGroup) container.findViewById(R.id.bubble_container);
        senderImage = (ImageView) container.findViewById(R.id.sender_image);
        messageText = (TextView) container.findViewById(R.id.text);
        messageContainer = (ViewStub) container.findViewById(R.id.message_container);
        timestamp = (TextView) container.findViewById(R.id.timestamp);
        smsIndicator = (TextView) container.findViewById(R.id.sms_indicator);
    }

    @Override
    public void bind(final CatalogItem item, final int layoutPosition, final UserDescriptor user) {
        // The raw superclass type makes bind accept any CatalogItem, so callers must pass an
        // AbsChatItemModel or this cast fails.
        final AbsChatItemModel chatItemModel = (AbsChatItemModel) item;
        // These casts assume the parent types in chat_list_item: a FrameLayout around
        // itemContainer and LinearLayouts around the rest. The params are changed in place and set
        // back on their views near the end of bind.
        final FrameLayout.LayoutParams itemLayoutParams = (FrameLayout.LayoutParams) itemContainer.getLayoutParams();
        final LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) messageText.getLayoutParams();
        final LinearLayout.LayoutParams timestampLayoutParams = (LinearLayout.LayoutParams) timestamp.getLayoutParams();
        final LinearLayout.LayoutParams smsLayoutParams = (LinearLayout.LayoutParams) smsIndicator.getLayoutParams();
        LinearLayout.LayoutParams messageContainerLayoutParams = (LinearLayout.LayoutParams) messageContainer.getLayoutParams();

        MessageDescriptor message = chatItemModel.getMessage();

        // Clears text left from a previous bind; for incoming messages, setSenderName then writes
        // the sender prefix or empty text.
        messageText.setText("");

        if (message.isOutgoing()) {
            // Carrier messages get the green bubble and all other messages get the blue one.
            bubbleContainer.setBackgroundResource(message.isSmsOrMms() ? R.drawable.green_out_bubble : R.drawable.blue_bubble);
            senderImage.setVisibility(GONE);

            // Text shows only for a TextMessage with no MIME type; other content is expected in
            // the stub.
            messageText.setVisibility(message.getAbstractMessage() instanceof TextMessage && message.getMimeType() == null ? VISIBLE : GONE);
            messageText.setTextColor(chatTextOutgoingColor);
            messageText.setLinkTextColor(autoLinkOutgoingColor);

            itemLayoutParams.gravity = Gravity.END;
            // The large left margin and small right margin, together with END gravity, push the
            // outgoing bubble toward the end side of the row.
            itemLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.chat_item_margin_large);
            itemLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.chat_item_margin_small);
            textLayoutParams.leftMargin = textLargeMargin;
            timestampLayoutParams.leftMargin = textSmallMargin;
            textLayoutParams.rightMargin = textLargeMargin;
            timestampLayoutParams.rightMargin = textLargeMargin;
            smsLayoutParams.leftMargin = textLargeMargin;
            messageContainerLayoutParams.leftMargin = contentSmallMargin;
            messageContainerLayoutParams.rightMargin = contentLargeMargin;
            messageContainerLayoutParams.topMargin = contentTopMargin;

            // Puts the delivery status icon at the timestamp's end side.
            setMessageDeliveryStatus(message.getDeliveryStatus());
            timestamp.setCompoundDrawablePadding(deliveryStatusPadding);
            int timeColor = message.isSmsOrMms() ? timeOutgoingSmsColor : timeOutgoingInviColor;
            smsIndicator.setTextColor(timeColor);
            timestamp.setTextColor(timeColor);
            // Outgoing time and label are dimmed to 60% opacity; the incoming branch restores full
            // opacity because the view may have shown an outgoing message before.
            smsIndicator.setAlpha(0.6f);
            timestamp.setAlpha(0.6f);
        } else {
            bubbleContainer.setBackgroundResource(R.drawable.gray_bubble);
            senderImage.setVisibility(VISIBLE);
            setSenderName(message);

            // Photo order: own thumbnail for my messages, then the user's chat photo when the user
            // is present and it is not blank, then an avatar from the sender username.
            String photoUri;
            if (message.isMe()) {
                photoUri = Const.Files.thumbPhotoUri;
            } else if (user != null && StringUtils.isNotBlank(user.getChatPhotoUri())) {
                photoUri = user.getChatPhotoUri();
            } else {
                photoUri = AvatarUtils.getUserChatPhotoUri(message.getSenderUsername());
            }
            // The load is skipped when photoUri is blank. ic_default_dark_chat_photo is the
            // placeholder.
            if (senderImage != null && !StringUtils.isBlank(photoUri)) {
                Picasso.with(getContext()).load(photoUri).transform(new ChatPhotoTransformation()).fit()
                        .centerCrop().placeholder(R.drawable.ic_default_dark_chat_photo).into(senderImage, null);
            }
            // Group messages always keep the text visible because it carries the sender name
            // prefix; otherwise the same TextMessage rule as for outgoing messages applies.
            messageText.setVisibility(message.isGroupMessage() ? VISIBLE : message.getAbstractMessage() instanceof TextMessage && message.getMimeType() == null ? VISIBLE : GONE);
            messageText.setTextColor(chatTextIncomingColor);
            messageText.setLinkTextColor(autoLinkIncomingColor);

            // Mirror of the outgoing layout: START gravity, a small left margin and a large right
            // margin, so the bubble sits at the start side.
            itemLayoutParams.gravity = Gravity.START;
            itemLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.chat_item_margin_large);
            itemLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.chat_item_margin_small);
            textLayoutParams.leftMargin = textLargeMargin;
            timestampLayoutParams.leftMargin = textSmallMargin;
            textLayoutParams.rightMargin = textLargeMargin;
            timestampLayoutParams.rightMargin = textLargeMargin;
            smsLayoutParams.leftMargin = textLargeMargin;
            messageContainerLayoutParams.leftMargin = contentLargeMargin;
            messageContainerLayoutParams.rightMargin = contentSmallMargin;
            messageContainerLayoutParams.topMargin = 0;
            // Removes any delivery icon left from an earlier outgoing bind, because incoming
            // messages show none.
            timestamp.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            smsIndicator.setTextColor(timeIncomingColor);
            timestamp.setTextColor(timeIncomingColor);
            smsIndicator.setAlpha(1.0f);
            timestamp.setAlpha(1.0f);
        }

        // Overrides the visibility set in both branches: the photo shows only for incoming group
        // messages, so an incoming one-to-one row hides it even after its photo load has started.
        senderImage.setVisibility(message.isGroupMessage() && !message.isOutgoing() ? VISIBLE : GONE);

        // Records whether this bind showed an MMS warning tooltip, for the hide check below.
        boolean showSmsWantIndicator = false;
        if (message.isSmsOrMms()) {
            if (message.isMms()) {
                smsIndicator.setText("mms");
                // A failed MMS gets a tooltip at once. Its dialog passes false, so choosing
                // set-as-default leaves the stored status unchanged.
                if (message.getDeliveryStatus() == MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) {
                    showSmsWantIndicator = true;
                    showTooltip(R.string.mms_sending_failed_tooltip, view -> showMmsDialog(message, R.string.mms_sending_failed_dialog_title, R.string.mms_sending_failed_dialog_content_is_default, R.string.mms_sending_failed_dialog_content_is_not_default, false));
                } else if (message.getCreationTime() < System.currentTimeMillis() - 60_000 && message.getDeliveryStatus() == MessageDescriptor.MessageDeliveryStatus.NOT_SENT) {
                    showSmsWantIndicator = true;
                    showTooltip(R.string.mms_still_sending_tooltip, view -> showMmsDialog(message, R.string.mms_still_sending_dialog_title, R.string.mms_still_sending_dialog_content_is_default, R.string.mms_still_sending_dialog_content_is_not_default, true));
                }
            } else {
                smsIndicator.setText("SMS");
            }
            smsIndicator.setVisibility(VISIBLE);
        } else {
            smsIndicator.setVisibility(GONE);
        }
        // Right after showTooltip, tooltipShown is true, so both conditions are false and the
        // tooltip stays. Any bind that shows no warning clears the shared tooltip layout.
        if (!showSmsWantIndicator || !tooltipShown) {
            hideTooltip();
        }

        // Setting the params back applies the margins and gravity changed above in a new layout
        // pass.
        itemContainer.setLayoutParams(itemLayoutParams);
        messageText.setLayoutParams(textLayoutParams);
        timestamp.setLayoutParams(timestampLayoutParams);
        smsIndicator.setLayoutParams(smsLayoutParams);
        messageContainer.setLayoutParams(messageContainerLayoutParams);

        // Shows only a short time in the default locale, built from the creation time in
        // milliseconds; the date is not shown.
        timestamp.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.getCreationTime())));
    }

    /**
     * Dialog for a stuck or failed MMS. The positive button turns on smart SMS and resends over SMS.
     * The negative button either asks to become the default SMS app or shows the MMS settings.
     */
    final void showMmsDialog(final MessageDescriptor message, @StringRes int title, @StringRes int contentDefault, @StringRes int contentNotDefault, final boolean markSendFailedOnAlmostResult) {
        // Only the title is fixed; the content and the negative button text depend on whether this
        // app is the default SMS app.
        final MaterialDialog.Builder builder =
                new MaterialDialog.Builder(context)
                        .title(title);
        // This one flag picks both the body and button text and the action taken by the negative button.
        final boolean isSmsDefault = DeviceUtils.isDefaultSmsApp(context);
        if (isSmsDefault) {
            builder
                    .content(contentDefault)
                    .negativeText(R.string.adjust_your_mms_settings);
        } else {
            builder
                    .content(contentNotDefault)
                    .negativeText(R.string.set_as_default);
        }
        // Positive turns on the smart SMS setting and resends over the SMS channel. There is no
        // onNeutral override here.
        builder
                .positiveText(R.string.use_smart_sms)
                .neutralText(R.string.nevermind)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        Settings.smartSmsEnabled.set(true);
                        // Depends on a live MainNavigationActivity instance reached through its
                        // static getter.
                        MainNavigationActivity.getInstance().resendMessage(message, MessageDescriptor.ChannelType.SMS);
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        // When this app is not the default, asks the system to make this package
                        // the default SMS app, with request code 10.
                        if (!isSmsDefault) {
                            final Intent setSmsAppIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            setSmsAppIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
                            ((Activity) context).startActivityForResult(setSmsAppIntent, 10);
                            // Only for the still-sending dialog: the message is stored as
                            // SEND_FAILED and the new status is sent as a UI event, so rows
                            // showing it can update.
                            if (markSendFailedOnAlmostResult) {
                                InviApplication.getInstance().dataManager.messageStorage.createSendFailedTask(message).execute();
                                UIEvents.sendDeliveryStatus(message.getMessageUuid(), MessageDescriptor.MessageDeliveryStatus.SEND_FAILED);
                            }
                        } else {
                            // When this app is already the default, shows the MMS settings dialog
                            // instead.
                            DialogUtils.showMmsSettingsDialog(context, new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(final MaterialDialog dialog) {
                                    // Resends with a null channel once the settings dialog's
                                    // positive button is pressed.
                                    MainNavigationActivity.getInstance().resendMessage(message, null);
                                }
                            });

                        }
                    }
                })
                .show();
    }

    /**
     * showTooltip sets this to true, and only a click on the tooltip sets it back to false; bind
     * reads it to decide whether to hide.
     */
    boolean tooltipShown = false;

    /**
     * Shows the tooltip in the message_tooltip_layout found next to itemContainer, pointing at
     * itemContainer. The flag is set before the lookup, so it is true even when no layout is
     * found.
     */
    private void showTooltip(@StringRes final int textRes, final View.OnClickListener onClickListener) {
        tooltipShown = true;
        final ToolTip tooltip = new ToolTip().withText(context.getString(textRes)).withColor(Color.BLACK).withoutShadow().withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW);
        final ViewGroup parent = (ViewGroup) itemContainer.getParent();
        final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) parent.findViewById(R.id.message_tooltip_layout);
        if (toolTipRelativeLayout != null) {
            boolean newTooltip = false;
            final ToolTipView tooltipView;
            // An existing tooltip view is reused with the new text, so at most one tooltip sits in
            // the layout.
            if (toolTipRelativeLayout.getChildCount() > 0) {
                tooltipView = (ToolTipView) toolTipRelativeLayout.getChildAt(0);
                tooltipView.setToolTip(tooltip, itemContainer);
            } else {
                tooltipView = toolTipRelativeLayout.showToolTipForView(tooltip, itemContainer);
                newTooltip = true;
            }
            // Only a newly created tooltip gets the listener, so the padding and scrolling run
            // once for each created view.
            if (newTooltip) {
                final ViewTreeObserver viewTreeObserver = tooltipView.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            // One-shot: the listener removes itself on the first layout pass,
                            // using the method name available on the running API level.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                tooltipView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                tooltipView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            // Top padding equal to the parent's height pushes the tooltip content
                            // down by that amount; for example, a 120 px parent gives 120 px of
                            // padding.
                            int height = parent.getHeight();
                            tooltipView.setPadding(0, height, 0, 0);

                            // Looks up the chat list through the activity's window and calls
                            // setSelection with the last visible position, which places that row
                            // at the top of the list.
                            ListView chatListView = (ListView) ((Activity) context).getWindow().getDecorView().findViewById(R.id.chat_list_view);
                            if (chatListView != null) {
                                chatListView.setSelection(chatListView.getLastVisiblePosition());
                            }
                        }
                    });
                }
            }
            // A click removes the tooltip and clears the flag before running the caller's action,
            // which opens the MMS dialog.
            tooltipView.setOnClickListener(v -> {
                tooltipView.remove();
                tooltipShown = false;
                onClickListener.onClick(v);
            });
        }
    }

    /**
     * Clears every child of the shared tooltip layout, so any tooltip there is removed, not only
     * one for this message.
     */
    private void hideTooltip() {
        final ViewGroup parent = (ViewGroup) itemContainer.getParent();
        final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) parent.findViewById(R.id.message_tooltip_layout);
        toolTipRelativeLayout.removeAllViews();
    }

    /**
     * Maps each status to an icon; any status not listed keeps 0, which clears the end icon.
     */
    private void setMessageDeliveryStatus(final MessageDescriptor.MessageDeliveryStatus messageDeliveryStatus) {
        int statusDrawableId = 0;
        switch (messageDeliveryStatus) {
            case SENT:
                statusDrawableId = R.drawable.ic_sent;
                break;
            case DELIVERED:
                statusDrawableId = R.drawable.ic_delivered;
                break;
            case READ:
                statusDrawableId = R.drawable.ic_read;
                break;
            case NOT_SENT:
                statusDrawableId = R.drawable.message_sending_animation;
                break;
            case SEND_FAILED:
                statusDrawableId = R.drawable.ic_failed;
                break;
        }
        timestamp.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusDrawableId, 0);
        timestamp.setCompoundDrawablePadding(deliveryStatusPadding);
        // The NOT_SENT drawable is an animation and must be started to play; index 2 of
        // getCompoundDrawables is the end (right) slot set above.
        if (messageDeliveryStatus.equals(MessageDescriptor.MessageDeliveryStatus.NOT_SENT)) {
            ((AnimationDrawable) timestamp.getCompoundDrawables()[2]).start();
        }
    }

    /**
     * Sets the layout and inflates it in place of the stub, then returns the inflated view for the
     * subclass to fill.
     */
    public final View inflateStub(@LayoutRes final int resource) {
        messageContainer.setLayoutResource(resource);
        return messageContainer.inflate();
    }

    /**
     * For group messages, builds "Name: " with only the name in bold; for example, Ann gives "Ann:
     * " with bold over characters 0 to 3. A null first name gives ": " with an empty span, and
     * other messages get empty text.
     */
    private void setSenderName(final MessageDescriptor message) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        if (message.isGroupMessage()) {
            final String senderName = message.getSenderFirstName() == null ? "" : message.getSenderFirstName();
            final String colonText = String.format("%s: ", senderName);
            stringBuilder = new SpannableStringBuilder(colonText);
            // Exclusive-exclusive bounds keep text inserted at either edge, such as text appended
            // after the colon, out of the bold span.
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, senderName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        messageText.setText(stringBuilder);
    }
}
