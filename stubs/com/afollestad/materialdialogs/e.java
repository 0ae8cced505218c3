// Stand-in for the obfuscated Material Dialogs dialog (com.afollestad.materialdialogs.MaterialDialog): a plain
// platform AlertDialog that the builder f sets up.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;

public class e extends AlertDialog {

    e(Context context) {
        super(context);
    }
}
