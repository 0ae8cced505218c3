// Stand-in for the obfuscated Apache Commons Lang 3 ExceptionUtils
// (org.apache.commons.lang3.exception.ExceptionUtils), only the member the code calls.
package org.a.a.c.a;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class a_2 {

    private a_2() {
    }

    /** ExceptionUtils.getStackTrace */
    public static String a(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }
}
