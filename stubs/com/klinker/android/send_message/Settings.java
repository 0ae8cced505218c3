// Stand-in for the SMS/MMS sending library's settings (com.klinker.android.send_message.Settings): the
// carrier's MMS centre. An empty value leaves the platform's own MMS settings in use. The platform's
// SmsManager takes no MMS proxy or port, so those settings are accepted and not kept.
package com.klinker.android.send_message;

public class Settings {
    private String mmsc = "";

    /** The one call the code makes under no readable name; it leaves the platform's defaults. */
    public void a() {
        mmsc = "";
    }

    public void setMmsc(String mmsc) {
        this.mmsc = mmsc != null ? mmsc : "";
    }

    public void setProxy(String proxy) {
    }

    public void setPort(String port) {
    }

    public String getMmsc() {
        return mmsc;
    }
}
