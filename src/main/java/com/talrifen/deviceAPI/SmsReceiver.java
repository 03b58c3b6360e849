package com.talrifen.deviceAPI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Turns the system's received-SMS broadcast into "{package}.SMS_RECEIVED", with the sender as
 * "phonenumber" and the text as "mmsg", which SmsHandler listens for after recvStart.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0) {
			return;
		}
		// a long message arrives in parts
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			body.append(message.getMessageBody());
		}
		Intent received = new Intent(context.getPackageName() + ".SMS_RECEIVED");
		received.setPackage(context.getPackageName());
		received.putExtra("phonenumber", messages[0].getOriginatingAddress());
		received.putExtra("mmsg", body.toString());
		context.sendBroadcast(received);
	}
}
