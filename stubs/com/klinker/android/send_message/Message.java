// Stand-in for the SMS/MMS sending library's message (com.klinker.android.send_message.Message): text,
// recipient address and an optional picture, which makes it an MMS. service.SmsSender sends it
// through the platform's SmsManager.
package com.klinker.android.send_message;

import android.graphics.Bitmap;

public class Message {
    private final String text;
    private final String address;
    private final Bitmap image;
    private boolean save;

    public Message(String text, String address) {
        this(text, address, null);
    }

    public Message(String text, String address, Bitmap image) {
        this.text = text;
        this.address = address;
        this.image = image;
    }

    /** Whether the message is written to the system message store when it is sent. */
    public void setSave(boolean save) {
        this.save = save;
    }

    public String getText() {
        return text;
    }

    public String[] getAddresses() {
        return new String[] { address };
    }

    /** The picture of an MMS, none for an SMS. */
    public Bitmap[] getImages() {
        return image == null ? new Bitmap[0] : new Bitmap[] { image };
    }

    public boolean getSave() {
        return save;
    }
}
