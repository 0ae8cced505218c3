/*
 * Chat row for a group system event that fades in when shown and is never highlighted or enabled.
 * bind shows the descriptor's text and uses Picasso to load the avatar of the member user, or of
 * the acting user when no member is set.
 */
package com.gallerex.messenger.chat.model.messagetypes.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.previews.AbsChatItemView;
import com.gallerex.messenger.transformations.ChatPhotoTransformation;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.JSON.messages.GroupSystemMessage;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;

/** View of group system message. */
public class GroupSystemMessageView extends AbsChatItemView {
    @Override
	public final boolean isHighlighted() {
        return false;
    }

    private final TextView messageText;
    private final ImageView avatarView;

    public GroupSystemMessageView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.group_system_view, this);

        avatarView = (ImageView) findViewById(R.id.sender_image);
        messageText = (TextView) findViewById(R.id.message_text);

        // Fades from transparent to opaque over 800 ms, slowing toward the end; setAnimation
        // attaches it without starting it at once.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(800);

        // false lets the fade keep its own decelerate interpolator.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        setAnimation(animation);
    }

    @Override
	public final void bind(CatalogItem item, int layoutPosition, UserDescriptor user) {
        MessageDescriptor message = (MessageDescriptor) item;
        super.bind(message, layoutPosition, user);

        final GroupSystemMessage systemMessage = (GroupSystemMessage) message.getAbstractMessage();
        final UserDescriptor byUser = systemMessage.getByUser();
        final UserDescriptor memberUser = systemMessage.getMemberUser();


        messageText.setText(message.getText());

        // Precondition: byUser must be non-null whenever memberUser is null.
        String avatarKey = AvatarUtils.getUserChatPhotoUri((memberUser != null) ? memberUser.getUserName() : byUser.getUserName());

        // Shows the dark default chat photo until loading finishes, then the image scaled and
        // center-cropped to the view and passed through ChatPhotoTransformation.
        Picasso.with(getContext())
                .load(avatarKey)
                .transform(new ChatPhotoTransformation())
                .fit()
                .centerCrop().placeholder(R.drawable.ic_default_dark_chat_photo)
                .into(avatarView, null);
    }

    /**
     * Reports the row as disabled whatever its content.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }
}
