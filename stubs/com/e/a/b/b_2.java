// Stand-in for the obfuscated SMS/MMS sending library's message (text, recipient address and an
// optional picture, which makes it an MMS). service.SmsSender sends it through the platform's
// SmsManager.
package com.e.a.b;

import android.graphics.Bitmap;

public class b_2 {
    private final String text;
    private final String address;
    private final Bitmap image;
    private boolean save;

    public b_2(String text, String address) {
        this(text, address, null);
    }

    public b_2(String text, String address, Bitmap image) {
        this.text = text;
        this.address = address;
        this.image = image;
    }

    /** Asks for the message to be written to the system message store when it is sent. */
    public void a() {
        save = true;
    }

    public String getText() {
        return text;
    }

    public String getAddress() {
        return address;
    }

    /** The picture of an MMS, null for an SMS. */
    public Bitmap getImage() {
        return image;
    }

    public boolean isSaved() {
        return save;
    }
}
