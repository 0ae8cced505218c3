package com.gallerex.messenger.utils;

import android.database.DatabaseUtils;

import java.util.List;

/**
 * Helpers for building SQL text.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * The values as SQL string literals separated by commas, for an IN (...) clause: each value is
     * quoted and its quotes escaped, so ["a", "b'c"] gives 'a','b''c'.
     */
    public static String joinForInClause(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            DatabaseUtils.appendEscapedSQLString(sb, value);
        }
        return sb.toString();
    }
}
