/*
 * Reads the text of each incoming SMS and, when a body mentions "invi" and has a colon, puts the
 * text after the colon into the parent activity's code field. Only the SMS-received action is
 * handled, and each PDU is parsed and checked on its own, so a later match in the same broadcast
 * overwrites an earlier one.
 */
package com.gallerex.messenger.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Locale;

/**
 * Listens for incoming sms messages and picks the registration code out of them.
 *
 */
final class RegistrationSmsReceiver extends BroadcastReceiver {
	/** Parent activity. */
	final RegistrationConfirmationActivity activity;
	
	/** Constructor. */
	RegistrationSmsReceiver(final RegistrationConfirmationActivity activity) {
		this.activity = activity;
	}

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent != null && intent.getExtras() != null
                && Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            final Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
            final SmsMessage[] messages = new SmsMessage[pduArray.length];
                
            for (int i = 0, n = messages.length; i < n; ++i) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);

                final String message = messages[i].getDisplayMessageBody().toLowerCase(Locale.ROOT);
                if (message.contains("invi") && message.indexOf(':') != -1) {
                    // For "Invi code: 4821" the lowercased body splits into "invi code" and "
                    // 4821", giving "4821"; a body ending in the colon yields one part, because
                    // split drops trailing empty strings, and is skipped.
                    final String[] bodyParts = message.split(":");
                    if (bodyParts.length > 1) {
                        final String code = bodyParts[1].trim();
                        activity.codeInput.setText(code);

                        abortBroadcast();
                    }
                }
            }
        }
    }

}
