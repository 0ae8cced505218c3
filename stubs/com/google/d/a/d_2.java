// Stand-in for the obfuscated libphonenumber PhoneNumberUtil (com.google.i18n.phonenumbers.PhoneNumberUtil),
// only the member the code calls; it hands on to libphonenumber.
package com.google.d.a;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public final class d_2 {
    private static d_2 instance;

    final PhoneNumberUtil util;

    private d_2(PhoneNumberUtil util) {
        this.util = util;
    }

    /** PhoneNumberUtil.getInstance() */
    public static synchronized d_2 a() {
        if (instance == null) {
            instance = new d_2(PhoneNumberUtil.getInstance());
        }
        return instance;
    }
}
