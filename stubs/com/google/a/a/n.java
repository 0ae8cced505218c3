// Stand-in for the obfuscated Guava string helper (com.google.common.base.Strings /
// Preconditions' "%s" formatter), only the member the code calls; it hands on to Guava.
package com.google.a.a;

import com.google.common.base.Strings;

public final class n {

    private n() {
    }

    /** Strings.lenientFormat(template, args): each "%s" takes the next argument. */
    public static String a(String template, Object[] args) {
        return Strings.lenientFormat(template, args);
    }
}
