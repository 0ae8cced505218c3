package com.gallerex.messenger.view.widgets;

import java.util.Locale;

/**
 * One country of the country code spinner: its region code (e.g. "GB") and dial code (e.g. "+44").
 */
public final class CountryInfo {
    public final String regionCode;
    public final String dialCode;
    public final String name;

    public CountryInfo(String regionCode, int countryCode) {
        this.regionCode = regionCode;
        this.dialCode = "+" + countryCode;
        this.name = new Locale("", regionCode).getDisplayCountry();
    }

    @Override
    public String toString() {
        return name + " (" + dialCode + ")";
    }
}
