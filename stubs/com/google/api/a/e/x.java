// Stand-in for the obfuscated google-http-client Joiner (com.google.api.client.util.Joiner), whose
// wrapped joiner the code reads as field a.
package com.google.api.a.e;

import com.google.api.a.d.a.a.a.a.a_2;

public final class x {

    /** The wrapped joiner. */
    public final a_2 a;

    public x(a_2 wrapped) {
        a = wrapped;
    }
}
