// Stand-in for the obfuscated Material Dialogs builder (com.afollestad.materialdialogs.MaterialDialog.Builder):
// title a, content b, positive button c, negative button d, neutral button e, button callback a(g), show g().
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;

public class f {

    private final Context context;
    private int title, content, positive, negative, neutral;
    private g callback;

    public f(Context context) {
        this.context = context;
    }

    public f a(int titleRes) {
        title = titleRes;
        return this;
    }

    public f b(int contentRes) {
        content = contentRes;
        return this;
    }

    public f c(int positiveRes) {
        positive = positiveRes;
        return this;
    }

    public f d(int negativeRes) {
        negative = negativeRes;
        return this;
    }

    public f e(int neutralRes) {
        neutral = neutralRes;
        return this;
    }

    public f a(g buttonCallback) {
        callback = buttonCallback;
        return this;
    }

    /** Builds and shows the dialog; the positive button calls a(), the neutral one b(). */
    public e g() {
        final e dialog = new e(context);
        if (title != 0) dialog.setTitle(title);
        if (content != 0) dialog.setMessage(context.getString(content));
        if (positive != 0) dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(positive), (d, which) -> {
            if (callback != null) callback.a(dialog);
        });
        if (negative != 0) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(negative), (d, which) -> { });
        if (neutral != 0) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(neutral), (d, which) -> {
            if (callback != null) callback.b(dialog);
        });
        dialog.show();
        return dialog;
    }
}
