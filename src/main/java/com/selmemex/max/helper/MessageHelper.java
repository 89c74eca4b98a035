package com.selmemex.max.helper;

import android.content.Intent;
import android.telephony.SmsMessage;

public class MessageHelper {

	/** The messages of an SMS_RECEIVED intent, one for each PDU in its extras. */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
		// One byte[] per PDU; a long SMS arrives as several PDUs and so several messages.
		Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
		// The format extra tells createFromPdu which PDU encoding to parse.
		String format = intent.getStringExtra("format");
		// A missing extra gives an empty array, never null.
		if (pdus == null) {
			return new SmsMessage[0];
		}
		SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
		}
		return messages;
	}
}
