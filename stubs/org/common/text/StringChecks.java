// Stand-in for an outside string-check helper (org.common.text.StringChecks), with only the
// members the code calls; each hands on to commons-lang3's StringUtils.
package org.common.text;

import org.apache.commons.lang3.StringUtils;

public final class StringChecks {

    private StringChecks() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    /** True for a string of at least one character. */
    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }
}
