/*
 * Wraps the emoji picker in a PopupWindow that uses the dialog animation. When the
 * emoji-below-input setting is off, the picker is compact and the popup wraps its height.
 * Otherwise both the picker and the popup fill the parent's height.
 */
package com.gallerex.messenger.chat.views.emoji;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.gallerex.messenger.model.Settings;

public final class EmojiPopup {

	public boolean compact = false;
	public final PopupWindow popupWindow;
	public final EmojiPickerView contentView;

	public EmojiPopup(Context context) {
		compact = !Settings.emojiBelowInput.get();
		contentView = new EmojiPickerView(context, compact);
		popupWindow = new PopupWindow(contentView);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT, compact ? ViewGroup.LayoutParams.WRAP_CONTENT
				: ViewGroup.LayoutParams.FILL_PARENT);
	}

}
