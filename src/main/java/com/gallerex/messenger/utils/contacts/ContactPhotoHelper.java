package com.gallerex.messenger.utils.contacts;

import android.graphics.Bitmap;

import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.utils.FileUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone number forms, contact name parts and the signed-in user's own photos.
 */
public final class ContactPhotoHelper {

    private ContactPhotoHelper() {
    }

    /**
     * The normalized phone number the contacts and threads are keyed by (see
     * {@link ContactsHelper#normalizePhone(String)}).
     */
    public static String normalizePhoneNumber(String phone) {
        return ContactsHelper.normalizePhone(phone);
    }

    /**
     * The address an SMS or MMS is sent to: the international form with its "+" when the number
     * can be read as one, otherwise the number without separators. Null gives null.
     */
    public static String formatNumber(String phone) {
        if (phone == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phone.trim(), ContactsHelper.getDefaultRegion());
            if (util.isPossibleNumber(number)) {
                return util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            // Short codes and sender names are sent as written.
        }
        return android.telephony.PhoneNumberUtils.stripSeparators(phone);
    }

    /**
     * The first word of a display name ("john smith" gives "john").
     */
    public static String extractName(String displayName) {
        String trimmed = displayName.trim();
        int end = 0;
        while (end < trimmed.length() && !Character.isWhitespace(trimmed.charAt(end))) {
            end++;
        }
        return trimmed.substring(0, end);
    }

    /**
     * The text with its first letter in upper case.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * The signed-in user's cover photo, kept in {@link Const.Files#coverPhotoFile}; null when
     * there is none. The id is the user's own id, taken from the photo URL.
     */
    public static Bitmap loadContactCover(String id) {
        return FileUtils.loadBitmap(Const.Files.coverPhotoFile, false);
    }

    /**
     * The signed-in user's chat photo, kept in {@link Const.Files#thumbPhotoFile}; null when there
     * is none.
     */
    public static Bitmap loadContactThumb(String id) {
        return FileUtils.loadBitmap(Const.Files.thumbPhotoFile, false);
    }
}
