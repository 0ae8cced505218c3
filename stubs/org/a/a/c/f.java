// Stand-in for the obfuscated Apache Commons Lang 3 StringUtils (org.apache.commons.lang3.StringUtils),
// with only the members the code calls; each hands on to commons-lang3.
package org.a.a.c;

import org.apache.commons.lang3.StringUtils;

public final class f {

    private f() {
    }

    /** StringUtils.isEmpty */
    public static boolean a(CharSequence cs) {
        return StringUtils.isEmpty(cs);
    }

    /** StringUtils.isNotEmpty */
    public static boolean b(CharSequence cs) {
        return StringUtils.isNotEmpty(cs);
    }

    /** StringUtils.isBlank */
    public static boolean c(CharSequence cs) {
        return StringUtils.isBlank(cs);
    }

    /** StringUtils.isNotBlank */
    public static boolean d(CharSequence cs) {
        return StringUtils.isNotBlank(cs);
    }

    /** StringUtils.isNumeric */
    public static boolean e(CharSequence cs) {
        return StringUtils.isNumeric(cs);
    }

    /** StringUtils.isNumericSpace */
    public static boolean f(CharSequence cs) {
        return StringUtils.isNumericSpace(cs);
    }

    /** StringUtils.containsNone */
    public static boolean a(CharSequence cs, String invalidChars) {
        return StringUtils.containsNone(cs, invalidChars);
    }

    /** StringUtils.equals */
    public static boolean b(CharSequence cs1, CharSequence cs2) {
        return StringUtils.equals(cs1, cs2);
    }

    /** StringUtils.contains */
    public static boolean c(CharSequence seq, CharSequence searchSeq) {
        return StringUtils.contains(seq, searchSeq);
    }

    /** StringUtils.startsWith */
    public static boolean e(CharSequence str, CharSequence prefix) {
        return StringUtils.startsWith(str, prefix);
    }
}
