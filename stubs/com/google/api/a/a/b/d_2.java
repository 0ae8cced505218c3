// Stand-in for the obfuscated google-api-client GoogleJsonResponseException
// (com.google.api.client.googleapis.json.GoogleJsonResponseException), whose error details the code
// reads as fields: a.a is the code, a.b the message.
package com.google.api.a.a.b;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;

public class d_2 extends GoogleJsonResponseException {

    /** getDetails() */
    public final Details a;

    public d_2(HttpResponseException.Builder builder, GoogleJsonError details) {
        super(builder, details);
        a = new Details(details);
    }

    /** GoogleJsonError: a = getCode(), b = getMessage(). */
    public static final class Details {
        public final int a;
        public final String b;

        Details(GoogleJsonError error) {
            a = error == null ? 0 : error.getCode();
            b = error == null ? null : error.getMessage();
        }
    }
}
