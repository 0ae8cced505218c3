package com.gallerex.messenger.view.widgets;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Spinner of the countries the phone number library knows, sorted by name. It starts on the
 * device's country and reports every change of country to its listener.
 */
public class CountryCodeSpinner extends Spinner implements AdapterView.OnItemSelectedListener {

    private final List<CountryInfo> countries = new ArrayList<CountryInfo>();
    private CountryCodeChangeListener listener;
    /** The country last reported to the listener; null when the typed code matched none. */
    private CountryInfo reported;
    private boolean hasReported;

    public CountryCodeSpinner(Context context) {
        super(context);
        init();
    }

    public CountryCodeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountryCodeSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String region : util.getSupportedRegions()) {
            countries.add(new CountryInfo(region, util.getCountryCodeForRegion(region)));
        }
        Collections.sort(countries, new Comparator<CountryInfo>() {
            @Override
            public int compare(CountryInfo a, CountryInfo b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        ArrayAdapter<CountryInfo> adapter = new ArrayAdapter<CountryInfo>(getContext(),
                android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        int position = indexOfRegion(deviceRegion());
        if (position >= 0) {
            setSelection(position);
        }
        super.setOnItemSelectedListener(this);
    }

    private String deviceRegion() {
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String region = telephony != null ? telephony.getSimCountryIso() : null;
        if (region == null || region.length() == 0) {
            region = Locale.getDefault().getCountry();
        }
        return region.toUpperCase(Locale.US);
    }

    private int indexOfRegion(String region) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).regionCode.equals(region)) {
                return i;
            }
        }
        return -1;
    }

    public void setOnCountryCodeChangeListener(CountryCodeChangeListener listener) {
        this.listener = listener;
    }

    public CountryInfo getSelectedCountry() {
        return hasReported ? reported : (CountryInfo) getSelectedItem();
    }

    /**
     * Selects the country of a dial code such as "+44" or "44". The selected country stays when it
     * already has that code; otherwise the code's main country is taken. A code of no country is
     * reported as null.
     */
    public void setCountryCode(String code) {
        String digits = code == null ? "" : code.replaceAll("[^0-9]", "");
        CountryInfo selected = (CountryInfo) getSelectedItem();
        if (selected != null && selected.dialCode.equals("+" + digits)) {
            if (!hasReported || reported != selected) {
                report(selected);
            }
            return;
        }
        int position = -1;
        if (digits.length() > 0 && digits.length() <= 3) {
            position = indexOfRegion(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(digits)));
        }
        if (position >= 0) {
            setSelection(position);
            report(countries.get(position));
        } else if (reported != null) {
            report(null);
        }
    }

    private void report(CountryInfo country) {
        reported = country;
        hasReported = true;
        if (listener != null) {
            listener.onCountryCodeChanged(country);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        CountryInfo country = countries.get(position);
        if (!hasReported || country != reported) {
            report(country);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
