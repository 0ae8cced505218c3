package com.gallerex.messenger.view.widgets;

/**
 * Told when the country of a CountryCodeSpinner changes; null when no country matches the code.
 */
public interface CountryCodeChangeListener {
    void onCountryCodeChanged(CountryInfo country);
}
