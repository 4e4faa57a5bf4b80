/*
 * Sends and receives SMS for the script runtime and reports results as script-call strings through
 * IEvent. On its first call, sendSms registers receivers for sent and delivered statuses, then
 * sends the message in one or several parts. Each status is reported as the configured prefix
 * followed by a quoted text, so a prefix of OnSms gives OnSms(\"Message sent\"). setReceiveEvent
 * registers or unregisters the incoming-message receiver, which joins a message's parts and
 * reports its sender and text.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.util.ArrayList;

public class SmsController implements IBase {
	public Context context;
	public String sendStatusPrefix;
	public String receiveEventName;
	public IEvent event;
	/**
	 * Ensures the two status receivers are registered only once per controller, however many
	 * messages are sent.
	 */
	private boolean statusReceiversRegistered;
	private boolean smsReceiverRegistered;

	public SmsController(Context context, IEvent activity) {
		this.context = context;
		event = activity;
	}

	@Override
	public void SetId(String id) {}

	public void sendSms(String smsNumber, String message, String flags) {
		Intent intent = new Intent("SMS_SENT");
		// Request code 0 and a fixed action mean every send reuses the same broadcast, so all
		// messages report through the same two receivers.
		PendingIntent sentPI = PendingIntent.getBroadcast(this.context, 0, intent, 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(this.context, 0, new Intent("SMS_DELIVERED"), 0);
		if (!statusReceiversRegistered) {
		statusReceiversRegistered = true;
		this.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent receivedIntent) {
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						// With no prefix set, statuses are dropped. The field is read when the
						// broadcast arrives, so setSendEvent may be called before or after a send.
						if (sendStatusPrefix == null) return;
						event.OnEvent(sendStatusPrefix + "(\\\"Message sent\\\")");
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						if (sendStatusPrefix == null) return;
						event.OnEvent(sendStatusPrefix + "(\\\"Generic failure\\\")");
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						if (sendStatusPrefix == null) return;
						event.OnEvent(sendStatusPrefix + "(\\\"No service\\\")");
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						if (sendStatusPrefix == null) return;
						event.OnEvent(sendStatusPrefix + "(\\\"Null PDU\\\")");
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						if (sendStatusPrefix == null) return;
						event.OnEvent(sendStatusPrefix + "(\\\"Radio off\\\")");
						break;
					// Any other result code is ignored.
					default:
				}
			}
		}, new IntentFilter("SMS_SENT"));
		this.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent receivedIntent) {
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						if (sendStatusPrefix == null) return;
						event.OnEvent(sendStatusPrefix + "(\\\"SMS delivered\\\")");
						break;
					case Activity.RESULT_CANCELED:
						if (sendStatusPrefix == null) return;
						event.OnEvent(sendStatusPrefix + "(\\\"SMS not delivered\\\")");
						break;
				}
			}
		}, new IntentFilter("SMS_DELIVERED"));
		}
		SmsManager sms = SmsManager.getDefault();
		// flags must be non-null. For example, a 200-character message, or any message whose flags
		// contain "multipart" in any case, is split by divideMessage.
		if (message.length() > 160 || flags.toLowerCase().contains("multipart")) {
			ArrayList<PendingIntent> sentIntents = new ArrayList<>(), deliverIntents = new ArrayList<>();
			ArrayList<String> messages = sms.divideMessage(message);
			for (int i = 0; i < messages.size(); i++) {
				// Every part shares the same sent and delivered intents, so a multi-part message
				// produces one status event per part.
				sentIntents.add(i, sentPI);
				deliverIntents.add(i, deliveredPI);
			}
			sms.sendMultipartTextMessage(smsNumber, null, messages, sentIntents, deliverIntents);
		} else sms.sendTextMessage(smsNumber, null, message, sentPI, deliveredPI);
	}

	public void setSendEvent(String eventName) {
		sendStatusPrefix = eventName;
	}

	public void setReceiveEvent(String name) {
		receiveEventName = name;
		// The literal "null" or an empty name turns receiving off. Unregistering happens only when
		// registered, because unregistering an unknown receiver throws IllegalArgumentException.
		if (name.compareTo("null") == 0 || name.compareTo("") == 0) {
			if (smsReceiverRegistered) context.unregisterReceiver(smsReceiver);
			smsReceiverRegistered = false;
		} else {
			IntentFilter smsIntentFilter = new IntentFilter();
			smsIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
			// Only broadcasters holding BROADCAST_SMS can deliver to this receiver.
			context.registerReceiver(smsReceiver, smsIntentFilter, android.Manifest.permission.BROADCAST_SMS, null);
			smsReceiverRegistered = true;
		}
	}

	public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Each pdus entry is one raw part of a possibly multi-part message, and the parts
				// are decoded and joined in order.
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] messages = new SmsMessage[pdus.length];
				String strMessage = "";
				String sender = null;
				for (int i = 0; i < messages.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					sender = messages[i].getOriginatingAddress();
					// The sender of the last part is kept. After ByteCodec.escape, each backslash
					// in it becomes three.
					if (sender != null) sender = ByteCodec.escape(sender).replace("\\", "\\\\\\");
					strMessage += messages[i].getMessageBody().toString();
				}
				// With no event name, messages are decoded but not reported. A name OnRx with
				// sender S and text T gives OnRx(\"S\",\"T\"), and a null sender appears as null.
				if (receiveEventName != null) {
					strMessage = ByteCodec.escape(strMessage).replace("\\", "\\\\\\");
					event.OnEvent(receiveEventName + "(\\\"" + sender + "\\\",\\\"" + strMessage + "\\\")");
				}
			}
		}
	};
}
