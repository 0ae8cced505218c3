package com.gallerex.messenger.activities;

import android.os.AsyncTask;

import com.gallerex.messenger.view.widgets.CountryInfo;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Checks the registration form off the UI thread: params are the selected CountryInfo, first
 * name, last name and phone. The Register button is enabled only for a phone number valid in the
 * selected country.
 */
final class PhoneValidationTask extends AsyncTask<Object, Void, Boolean> {
    final RegistrationActivity activity;

    PhoneValidationTask(final RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Boolean doInBackground(final Object... params) {
        final CountryInfo country = (CountryInfo) params[0];
        final String phone = (String) params[3];
        if (country == null || phone == null || phone.length() == 0) {
            return false;
        }
        try {
            final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            final Phonenumber.PhoneNumber number = util.parse(phone, country.regionCode);
            return util.isValidNumberForRegion(number, country.regionCode);
        } catch (NumberParseException e) {
            return false;
        }
    }

    @Override
    protected final void onPostExecute(final Boolean valid) {
        if (!isCancelled() && activity.registerButton != null) {
            activity.registerButton.setEnabled(valid);
        }
    }
}
