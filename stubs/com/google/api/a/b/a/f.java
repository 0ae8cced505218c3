// Stand-in for the obfuscated google-http-client transport (com.google.api.client.http.javanet
// .NetHttpTransport); it hands on to google-http-client's NetHttpTransport.
package com.google.api.a.b.a;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

public final class f {

    /** The transport that does the work (NetHttpTransport is final, so it is held, not extended). */
    public final HttpTransport transport = new NetHttpTransport();
}
