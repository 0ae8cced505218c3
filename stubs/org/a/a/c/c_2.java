// Stand-in for the obfuscated Apache Commons Lang 3 StringEscapeUtils
// (org.apache.commons.lang3.StringEscapeUtils), only the member the code calls.
package org.a.a.c;

import org.apache.commons.lang3.StringEscapeUtils;

public final class c_2 {

    private c_2() {
    }

    /** StringEscapeUtils.escapeEcmaScript */
    @SuppressWarnings("deprecation")
    public static String a(String input) {
        return StringEscapeUtils.escapeEcmaScript(input);
    }
}
