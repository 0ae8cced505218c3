package com.gallerex.messenger.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the dial code field: the typed code selects its country in the spinner, which reports
 * the change (or null for an unknown code) back to the activity.
 */
final class CountryCodeTextWatcher implements TextWatcher {
    final RegistrationActivity activity;

    CountryCodeTextWatcher(final RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        if (activity.countrySpinner != null) {
            activity.countrySpinner.setCountryCode(s.toString().trim());
        }
        activity.validateInput();
    }
}
