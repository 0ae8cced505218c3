package com.gallerex.messenger.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.TelephonyManager;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.utils.contacts.model.ContactEntry;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the device's phone contacts and gives phone numbers the normalized form the contacts and
 * threads tables are keyed by.
 */
public final class ContactsHelper {

    private ContactsHelper() {
    }

    /**
     * The normalized form of a phone number: its international (E.164) digits without the leading
     * "+", with numbers written without a country code read in the device's country. For example,
     * "+1 (555) 010-2000" and, on a US device, "555-010-2000" both give "15550102000". A number
     * that cannot be parsed keeps only its digits; a sender name without any digits is returned
     * trimmed. Null gives null.
     */
    public static String normalizePhone(String phone) {
        if (phone == null) {
            return null;
        }
        String trimmed = phone.trim();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(trimmed, getDefaultRegion());
            if (util.isPossibleNumber(number)) {
                return util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
            }
        } catch (NumberParseException e) {
            // Short codes and sender names fall through to the digits below.
        }
        String digits = trimmed.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? trimmed : digits;
    }

    /**
     * The device's country as an ISO 3166 code: the SIM's, else the network's, else the locale's.
     */
    static String getDefaultRegion() {
        String region = null;
        Context context = InviApplication.getInstance();
        if (context != null) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                region = telephony.getSimCountryIso();
                if (region == null || region.isEmpty()) {
                    region = telephony.getNetworkCountryIso();
                }
            }
        }
        if (region == null || region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        return region == null || region.isEmpty() ? "US" : region.toUpperCase(Locale.US);
    }

    /**
     * Every phone number of the device's contacts, one entry per contact and number, sorted by
     * display name. Needs READ_CONTACTS; runs off the main thread.
     */
    public static List<ContactEntry> loadDeviceContacts() {
        Set<ContactEntry> contacts = new LinkedHashSet<>();
        String[] projection = {CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.DISPLAY_NAME,
                CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
        Cursor cursor = InviApplication.getInstance().getContentResolver()
                .query(CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                int photoIndex = cursor.getColumnIndex(CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
                while (cursor.moveToNext()) {
                    String number = cursor.getString(numberIndex);
                    if (number == null || number.trim().isEmpty()) {
                        continue;
                    }
                    String name = cursor.getString(nameIndex);
                    contacts.add(new ContactEntry(cursor.getLong(idIndex), name != null ? name : number, number,
                            cursor.getString(photoIndex)));
                }
            } finally {
                cursor.close();
            }
        }
        List<ContactEntry> result = new ArrayList<>(contacts);
        Collections.sort(result, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry a, ContactEntry b) {
                return a.displayName.compareToIgnoreCase(b.displayName);
            }
        });
        return result;
    }
}
