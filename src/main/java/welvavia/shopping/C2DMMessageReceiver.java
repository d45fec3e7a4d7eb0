/*
 * Turns an incoming C2DM push broadcast into a status-bar notification that reopens MainActivity.
 * onReceive reads the voorcod, celcod and partijnr extras, converts partijnr from text to a long,
 * and passes them to createNotification, which can also be called directly. The tap intent carries
 * the same three values back to MainActivity as extras.
 */
package welvavia.shopping;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

public class C2DMMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			String voorcod = intent.getStringExtra("voorcod");
			String celcod = intent.getStringExtra("celcod");
			String pnr = intent.getStringExtra("partijnr");
			// A missing partijnr stays 0; "42" becomes 42L, and non-numeric text makes
			// Long.valueOf throw NumberFormatException.
			long partijnr = 0;
			if (pnr != null) {
				partijnr = Long.valueOf(pnr);
			}
			createNotification(context, voorcod, celcod, partijnr);
		}

	}

	public static void createNotification(Context context, String voorcod,
			String celcod, long partijnr) {

		Resources res = context.getResources();
		NotificationManager notMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification not = new Notification(R.drawable.ic_launcher,
				res.getString(R.string.NieuweAanbiedingNotificatie),
				System.currentTimeMillis());
		// Auto-cancel removes the notification once tapped; insistent repeats its sound until it
		// is cancelled or the notification window is opened.
		not.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT);
		not.defaults |= Notification.DEFAULT_ALL;

		// Start activity when user taps on notification
		Intent reqIntent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP with
		// SINGLE_TOP reuses a running MainActivity instead of stacking another.
		reqIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		reqIntent.putExtra("voorcod", voorcod);
		reqIntent.putExtra("celcod", celcod);
		reqIntent.putExtra("partijnr", partijnr);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call overwrite the extras of the
		// same pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				reqIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		not.setLatestEventInfo(context,
				res.getString(R.string.NieuweAanbiedingNotificatieHeader),
				res.getString(R.string.NieuweAanbiedingNotificatie),
				pendingIntent);

		// The fixed id 0 makes each new notification replace the previous one.
		notMgr.notify(0, not);
	}

}
