/*
 * Starts C2DM registration and handles the reply. registerC2dm asks the C2DM service for an id for
 * the configured sender. The service answers with a REGISTRATION broadcast, which onReceive
 * handles, so registerC2dm has to run first.
 */
package welvavia.shopping;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Asks Google's C2DM service for a registration id and takes its answer: the id is kept in the
 * session and sent to the webshop, which uses it to push offers to this device.
 */
public class C2DMRegistrationReceiver extends BroadcastReceiver {

	public static void registerC2dm(Context context) {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		// The PendingIntent wraps an empty Intent; the service uses it only as a token that names
		// this app.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", Config.NotificatieSenderEmail);
		context.startService(registrationIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			// A reply without a registration_id, such as one that carries only an error, leaves
			// the session and the webshop unchanged.
			if (registrationId != null) {
				Session.Instance.registrationId = registrationId;
				ClientComm.getInstance().SetDeviceInfo(registrationId);
			}
		}
	}
}
