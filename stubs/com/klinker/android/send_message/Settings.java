// Stand-in for the SMS/MMS sending library's settings (com.klinker.android.send_message.Settings): the
// carrier's MMS centre, proxy and port. Empty values leave the platform's own MMS settings in use.
package com.klinker.android.send_message;

public class Settings {
    private String mmsc = "";
    private String proxy = "";
    private String port = "";

    /** The one call the code makes under no readable name; it leaves the platform's defaults. */
    public void a() {
        mmsc = "";
        proxy = "";
        port = "";
    }

    public void setMmsc(String mmsc) {
        this.mmsc = mmsc != null ? mmsc : "";
    }

    public void setProxy(String proxy) {
        this.proxy = proxy != null ? proxy : "";
    }

    public void setPort(String port) {
        this.port = port != null ? port : "";
    }

    public String getMmsc() {
        return mmsc;
    }
}
