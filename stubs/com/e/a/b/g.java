// Stand-in for the obfuscated SMS/MMS sending library's settings: the carrier's MMS centre, proxy
// and port. Empty values leave the platform's own MMS settings in use.
package com.e.a.b;

public class g {
    private String mmsc = "";
    private String proxy = "";
    private String port = "";

    /** Back to the platform's defaults. */
    public void a() {
        mmsc = "";
        proxy = "";
        port = "";
    }

    /** The MMS centre URL. */
    public void a(String mmsc) {
        this.mmsc = mmsc != null ? mmsc : "";
    }

    /** The MMS proxy host. */
    public void b(String proxy) {
        this.proxy = proxy != null ? proxy : "";
    }

    /** The MMS proxy port. */
    public void c(String port) {
        this.port = port != null ? port : "";
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getProxy() {
        return proxy;
    }

    public String getPort() {
        return port;
    }
}
