package com.gallerex.messenger.service;

import java.io.ByteArrayOutputStream;

/** GSM (3GPP) PDUs as the radio hands them to the phone. */
final class Pdus
{
    private Pdus()
    {
    }

    /** An SMS-DELIVER from an international number, in the 7-bit alphabet (plain ASCII text). */
    static byte[] deliver(String from, String text)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);            // no service centre
        pdu.write(0x04);            // SMS-DELIVER, no more messages
        address(pdu, from);
        pdu.write(0x00);            // protocol
        pdu.write(0x00);            // 7-bit default alphabet
        pdu.writeBytes(new byte[] {0x42, 0x10, 0x51, 0x01, 0x03, 0x00, 0x00}); // 24-01-15 10:30:00
        pdu.write(text.length());
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int c = 0, bit = 0; c < text.length(); c++)
        {
            for (int i = 0; i < 7; i++, bit++)
            {
                if ((text.charAt(c) >> i & 1) != 0)
                {
                    packed[bit / 8] |= (byte) (1 << (bit % 8));
                }
            }
        }
        pdu.writeBytes(packed);
        return pdu.toByteArray();
    }

    /** An SMS-STATUS-REPORT for a message to the number, with the given status (0: delivered). */
    static byte[] statusReport(String to, int status)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x06);            // SMS-STATUS-REPORT
        pdu.write(0x01);            // message reference
        address(pdu, to);
        byte[] time = {0x42, 0x10, 0x51, 0x01, 0x03, 0x00, 0x00};
        pdu.writeBytes(time);
        pdu.writeBytes(time);
        pdu.write(status);
        return pdu.toByteArray();
    }

    private static void address(ByteArrayOutputStream pdu, String number)
    {
        String digits = number.replaceAll("\\D", "");
        pdu.write(digits.length());
        pdu.write(0x91);            // international
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
        {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
    }

    /** An MMS notification (m-notification-ind) from the number, for the message at the location. */
    static byte[] mmsNotification(String from, String location)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[] {(byte) 0x8C, (byte) 0x82});            // message type
        text(pdu, 0x98, "T1");                                            // transaction id
        pdu.writeBytes(new byte[] {(byte) 0x8D, (byte) 0x92});            // version 1.2
        from(pdu, from);
        pdu.writeBytes(new byte[] {(byte) 0x8A, (byte) 0x80});            // class: personal
        pdu.writeBytes(new byte[] {(byte) 0x8E, 0x02, 0x10, 0x00});       // size
        pdu.writeBytes(new byte[] {(byte) 0x88, 0x05, (byte) 0x81, 0x03, 0x01, 0x51, (byte) 0x80}); // expiry: a day
        text(pdu, 0x83, location);                                        // content location
        return pdu.toByteArray();
    }

    /** A downloaded MMS (m-retrieve-conf) from the number: a JPEG picture and a text. */
    static byte[] mmsRetrieved(String from, String text) throws java.io.IOException
    {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[] {(byte) 0x8C, (byte) 0x84});            // message type
        pdu.writeBytes(new byte[] {(byte) 0x8D, (byte) 0x92});
        pdu.writeBytes(new byte[] {(byte) 0x85, 0x04, 0x65, 0x53, (byte) 0xF1, 0x00}); // date
        from(pdu, from);
        pdu.writeBytes(new byte[] {(byte) 0x84, (byte) 0xA3});            // multipart/mixed
        pdu.write(2);
        part(pdu, 0x9E, picture.toByteArray());                           // image/jpeg
        part(pdu, 0x83, text.getBytes());                                 // text/plain
        return pdu.toByteArray();
    }

    private static void text(ByteArrayOutputStream pdu, int header, String value)
    {
        pdu.write(header);
        pdu.writeBytes(value.getBytes());
        pdu.write(0);
    }

    private static void from(ByteArrayOutputStream pdu, String number)
    {
        byte[] address = (number + "/TYPE=PLMN").getBytes();
        pdu.write(0x89);
        pdu.write(address.length + 2);
        pdu.write(0x80);                                                  // address present
        pdu.writeBytes(address);
        pdu.write(0);
    }

    private static void part(ByteArrayOutputStream pdu, int type, byte[] data)
    {
        pdu.write(1);                                                     // headers: the content type
        uintvar(pdu, data.length);
        pdu.write(type);
        pdu.writeBytes(data);
    }

    private static void uintvar(ByteArrayOutputStream pdu, int value)
    {
        if (value >= 128)
        {
            uintvar7(pdu, value >> 7);
        }
        pdu.write(value & 0x7F);
    }

    private static void uintvar7(ByteArrayOutputStream pdu, int value)
    {
        if (value >= 128)
        {
            uintvar7(pdu, value >> 7);
        }
        pdu.write(0x80 | (value & 0x7F));
    }
}
