package com.gallerex.messenger.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches one registration field: records it as the field being edited and checks the form again.
 */
final class FieldTextWatcher implements TextWatcher {
    final RegistrationActivity activity;
    final InputField field;

    FieldTextWatcher(final RegistrationActivity activity, final InputField field) {
        this.activity = activity;
        this.field = field;
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        activity.currentField = field;
        activity.validateInput();
    }
}
