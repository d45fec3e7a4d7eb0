/*
 * Drives one sign-in from SplashActivity and prints what the app then shows. Only a started
 * activity leads on: its intent is built into a MainActivity. After that, the stocks come from
 * Session.Instance, and the list and batch lines come from the list tab and
 * Session.Instance.currentPartijen.
 */
package welvavia.shopping;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric against the webshop stand-in, signs in with the
 * account given as -Dgebruiker=... -Dwachtwoord=... (by default the stand-in's first account) and
 * prints the screen that it reaches. Not a test: run it as mvn test -Dtest=Start.
 */
public class Start extends Harness {

	@Test
	public void start() throws Exception {
		// getJSONObject(0) throws when the data holds no accounts, and the account only supplies
		// defaults for the two properties.
		JSONObject account = webshop.data.getJSONArray("accounts").getJSONObject(0);
		String user = System.getProperty("gebruiker", account.getString("user"));
		String pass = System.getProperty("wachtwoord", account.getString("pass"));
		System.out.println("Webshop stand-in op " + Config.BASEURL);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("SplashActivity: aanmelden als " + user);
		vulIn(splash, user, pass);
		// A one-element array lets the lambda store the intent, since a captured local must be
		// effectively final.
		Intent[] volgende = new Intent[1];
		// getNextStartedActivity hands each started intent out once, so it is kept the moment it
		// is non-null.
		wacht(() -> (volgende[0] = shadowOf(splash).getNextStartedActivity()) != null
				|| ShadowToast.getLatestToast() != null);
		if (volgende[0] == null) {
			System.out.println("Melding: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		System.out.println("Gestart: " + volgende[0].getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, volgende[0]).setup().get();
		System.out.println("Tab: " + main.mTabHost.getCurrentTabTag());
		System.out.println("Navigatie:");
		for (Voorraad v : Session.Instance.getVoorraden(main, false).Items) {
			System.out.println("  " + v.Omschrijving + " (" + v.Code + "): " + v.Productgroepen);
		}
		ShopAppActivity lijst = main.mTabsAdapter.getListActivity();
		System.out.println("Partijen van " + lijst.voorcod + "/" + lijst.celcod + ", order " + lijst.ordnr + " ("
				+ lijst.list.getAdapter().getCount() + "):");
		// Null entries are skipped.
		for (int i = 0; i < Session.Instance.currentPartijen.size(); i++) {
			Partij p = Session.Instance.currentPartijen.get(i);
			if (p != null) {
				System.out.println(String.format("  %-32s %s %6.2f  %4d st.  %s%s", p.Omschrijving, p.Valcod, p.Prijs, p.Stuks,
						p.Kweker, p.Koop == null ? "" : "  gekocht " + p.Koop.Aantal + " x " + p.Koop.Eenheid));
			}
		}
	}
}
