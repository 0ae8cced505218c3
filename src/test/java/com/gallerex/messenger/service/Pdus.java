package com.gallerex.messenger.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** PDUs as the radio and the carrier's MMS centre hand them to the phone (3GPP, WAP). */
final class Pdus
{
    private final ByteArrayOutputStream pdu = new ByteArrayOutputStream();

    private Pdus bytes(int... values)
    {
        for (int value : values)
        {
            pdu.write(value);
        }
        return this;
    }

    private Pdus text(String value)
    {
        pdu.writeBytes(value.getBytes());
        return bytes(0);
    }

    /** A number as semi-octets, international. */
    private Pdus number(String number)
    {
        String digits = number.replaceAll("\\D", "");
        bytes(digits.length(), 0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
        {
            bytes(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        return this;
    }

    /** An SMS-DELIVER in the 7-bit alphabet (plain ASCII text). */
    static byte[] deliver(String from, String text)
    {
        Pdus sms = new Pdus().bytes(0x00, 0x04).number(from).bytes(0, 0, 0x42, 0x10, 0x51, 0x01, 0x03, 0, 0, text.length());
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int bit = 0; bit < text.length() * 7; bit++)
        {
            packed[bit / 8] |= (byte) ((text.charAt(bit / 7) >> (bit % 7) & 1) << (bit % 8));
        }
        sms.pdu.writeBytes(packed);
        return sms.pdu.toByteArray();
    }

    /** An SMS-STATUS-REPORT with the status (0: delivered). */
    static byte[] statusReport(String to, int status)
    {
        return new Pdus().bytes(0x00, 0x06, 0x01).number(to).bytes(0x42, 0x10, 0x51, 0x01, 0x03, 0, 0)
                .bytes(0x42, 0x10, 0x51, 0x01, 0x03, 0, 0, status).pdu.toByteArray();
    }

    private Pdus from(String number)
    {
        byte[] address = (number + "/TYPE=PLMN").getBytes();
        bytes(0x89, address.length + 2, 0x80);
        pdu.writeBytes(address);
        return bytes(0);
    }

    /** An m-notification-ind: a day's expiry, class personal, 4 KB, the message at the location. */
    static byte[] mmsNotification(String from, String location)
    {
        return new Pdus().bytes(0x8C, 0x82, 0x98).text("T1").bytes(0x8D, 0x92).from(from).bytes(0x8A, 0x80, 0x8E, 0x02, 0x10, 0x00)
                .bytes(0x88, 0x05, 0x81, 0x03, 0x01, 0x51, 0x80, 0x83).text(location).pdu.toByteArray();
    }

    /** An m-retrieve-conf, multipart/mixed: a JPEG picture and a text. */
    static byte[] mmsRetrieved(String from, String text) throws IOException
    {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Pdus mms = new Pdus().bytes(0x8C, 0x84, 0x8D, 0x92, 0x85, 0x04, 0x65, 0x53, 0xF1, 0x00).from(from).bytes(0x84, 0xA3, 2);
        mms.part(0x9E, picture.toByteArray()).part(0x83, text.getBytes());
        return mms.pdu.toByteArray();
    }

    /** A part whose only header is its well-known content type; the data length as a uintvar. */
    private Pdus part(int type, byte[] data)
    {
        bytes(1);
        for (int shift = 28; shift > 0; shift -= 7)
        {
            if (data.length >> shift != 0)
            {
                bytes(0x80 | (data.length >> shift & 0x7F));
            }
        }
        bytes(data.length & 0x7F, type);
        pdu.writeBytes(data);
        return this;
    }
}
