/*
 * Drives the push path from start to end under Robolectric. geregistreerd signs in and checks the
 * REGISTER request that sign-in starts. It then answers with a REGISTRATION broadcast and waits
 * until the webshop holds the device id. ontvang turns a push that the webshop recorded into a
 * RECEIVE broadcast and returns the notification that the app posts. The test follows that
 * notification's content intent back into MainActivity and on to DetailActivity.
 * Config.NotificatieTest decides whether the menu item that asks the webshop for a test push is
 * shown.
 */
package welvavia.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Map;

/**
 * C2DM push. Google's service is a host service: the test sends the REGISTRATION and
 * RECEIVE broadcasts that it would send.
 */
public class C2DMTest extends Harness {

	Application app() {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcasts below are sent by the app itself, so the app needs this permission for
		// any receiver that demands it of the sender.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		return app;
	}

	MainActivity geregistreerd() {
		MainActivity main = aanmelden("klant", "bloem123");
		// The REGISTER request is the first service that sign-in starts, and getNextStartedService
		// consumes it.
		Intent register = shadowOf(app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(Config.NotificatieSenderEmail, register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));

		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app().getPackageName())
				.putExtra("registration_id", "apparaat-1"));
		// The id reaches the webshop only after the looper has run, so the test polls the
		// webshop's record for this user instead of checking at once.
		wacht(() -> "apparaat-1".equals(webshop.apparaten.get("klant")));
		assertEquals("apparaat-1", Session.Instance.registrationId);
		return main;
	}

	boolean testZichtbaar(MainActivity main) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.notificatieTest).isVisible();
	}

	@Test
	public void zonderNotificatieTestGeenMenuItem() {
		// Harness sets NotificatieTest to false before each test, so this covers the default.
		assertFalse(testZichtbaar(aanmelden("klant", "bloem123")));
	}

	@Test
	public void registratieTestpushEnNotificatieOpenenDiePartij() {
		Config.NotificatieTest = true;
		MainActivity main = geregistreerd();
		assertTrue(testZichtbaar(main));
		shadowOf(main).clickMenuItem(R.id.notificatieTest);
		// One click makes the webshop record exactly one push for the registered device.
		assertEquals(1, webshop.pushes.size());
		Map<String, String> push = webshop.pushes.get(0);

		Notification melding = ontvang(push);
		// getSavedIntent gives the Intent inside the PendingIntent, which is what a tap would
		// start.
		Intent tik = shadowOf(melding.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tik.getComponent().getClassName());

		// onNewIntent is called directly, as for an activity that is already running. The push
		// switches the list to AAN___ and then opens the detail of the batch it names.
		main.onNewIntent(tik);
		assertEquals("AAN___", main.mTabsAdapter.getListActivity().voorcod);
		Intent detail = volgende(main);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail's index points into currentPartijen, and the batch at that index must be the
		// one named in the push.
		assertEquals(Long.parseLong(push.get("partijnr")), Session.Instance.currentPartijen.get(detail.getIntExtra("index", -1)).Partijnr);

		// A later push of another offer: its notification opens that offer, not the first one.
		push.put("partijnr", "2002");
		assertEquals(2002L, shadowOf(ontvang(push).contentIntent).getSavedIntent().getLongExtra("partijnr", 0));
	}

	/** Delivers a push as the service would and gives the notification that it shows. */
	Notification ontvang(Map<String, String> push) {
		NotificationManager meldingen = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Old notifications are cleared first, so get(0) after the wait is the notification for
		// this push.
		meldingen.cancelAll();
		Intent ontvang = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
		// Each push field becomes a string extra, which is the form in which RECEIVE carries its
		// data.
		for (Map.Entry<String, String> e : push.entrySet()) ontvang.putExtra(e.getKey(), e.getValue());
		app().sendBroadcast(ontvang);
		wacht(() -> !shadowOf(meldingen).getAllNotifications().isEmpty());
		return shadowOf(meldingen).getAllNotifications().get(0);
	}
}
