package com.gallerex.messenger.utils;

import android.util.Patterns;

import com.gallerex.messenger.utils.contacts.ContactsHelper;

/**
 * Normalizes phone numbers typed by the user, and tells typed web addresses from other text.
 */
public final class PhoneNormalizer {

    private PhoneNormalizer() {
    }

    /**
     * The normalized form of a full phone number ("+44 7700 900123" gives "447700900123"), the
     * same form the contacts are keyed by.
     */
    public static String normalize(CharSequence phone) {
        return ContactsHelper.normalizePhone(phone == null ? null : phone.toString());
    }

    /**
     * True when the text is a web address (with or without its scheme).
     */
    public static boolean isWebUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url.trim()).matches();
    }
}
