// Stand-in for the obfuscated repackaged Guava Joiner of google-http-client
// (com.google.common.base.Joiner); it hands on to Guava's Joiner.
package com.google.api.a.d.a.a.a.a;

import com.google.common.base.Joiner;

import java.util.Iterator;

public final class a_2 {

    private final Joiner joiner;

    /** Joiner.on(separator) */
    public a_2(String separator) {
        joiner = Joiner.on(separator);
    }

    /** Joiner.appendTo(StringBuilder, Iterator): appends the parts with the separator between them. */
    public StringBuilder a(StringBuilder builder, Iterator<?> parts) {
        return joiner.appendTo(builder, parts);
    }
}
