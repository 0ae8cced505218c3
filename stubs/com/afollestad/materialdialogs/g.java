// Stand-in for the obfuscated Material Dialogs button callback (com.afollestad.materialdialogs.MaterialDialog
// .ButtonCallback): a() runs on the positive button, b() on the negative one; both do nothing unless
// overridden.
package com.afollestad.materialdialogs;

public abstract class g {

    /** onPositive(MaterialDialog) */
    public void a(final e dialog) {
    }

    /** onNegative(MaterialDialog) */
    public void b(final e dialog) {
    }
}
