package com.gallerex.messenger.chat.views.edit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The field a message is typed in. Pasted text comes in plain (its styles are dropped, so only the
 * emoji spans the chat adds are kept), and the back key that hides the keyboard also takes the
 * focus away from the field.
 */
public class UserInputEditText extends EditText {

    public UserInputEditText(Context context) {
        super(context);
    }

    public UserInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
                final ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                final CharSequence text = item.coerceToText(getContext());
                if (text != null) {
                    final int start = Math.max(0, getSelectionStart());
                    final int end = Math.max(0, getSelectionEnd());
                    getText().replace(Math.min(start, end), Math.max(start, end), text.toString());
                    return true;
                }
            }
        }
        return super.onTextContextMenuItem(id);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
