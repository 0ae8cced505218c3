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
}
