/*
 * Tests sign-in on SplashActivity against the webshop that Harness starts. It covers a successful
 * sign-in and remembered credentials, refusals, and the repeat-password dialog for a session open
 * elsewhere. It also covers the version check, choosing a departure order and the test mode. Each
 * test fills the form with vulIn and then waits for the background request to come back, through a
 * toast, a dialog or a started activity.
 */
package welvavia.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** Signing in through SplashActivity against the webshop stand-in. */
public class SplashActivityTest extends Harness {

	SplashActivity splash() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	String tekst(SplashActivity s, int id) {
		return ((EditText) s.findViewById(id)).getText().toString();
	}

	void wachtOpToast() {
		wacht(() -> ShadowToast.getLatestToast() != null);
	}

	AlertDialog herhaalVraag(SplashActivity s, AlertDialog vorige) {
		// The dialog must differ from the previous one, because a dismissed dialog stays the
		// latest until another is shown.
		wacht(() -> ShadowAlertDialog.getLatestAlertDialog() != vorige && s.getString(R.string.HerhaalWachtwoord)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void geldigeLoginBewaartGegevensEnOpentHoofdscherm() {
		// DEMOLOGIN fills in the user name on a first start. After a sign-in, the stored name and
		// password are filled in instead.
		Config.DEMOLOGIN = "demo";
		SplashActivity eerste = splash();
		assertEquals("demo", tekst(eerste, R.id.username));

		vulIn(eerste, "klant", "bloem123");
		assertEquals(MainActivity.class.getName(), volgende(eerste).getComponent().getClassName());
		assertTrue(webshop.heeftSessie("klant"));
		assertTrue(Session.Instance.isAuthenticated);

		SplashActivity tweede = splash();
		assertEquals("klant", tekst(tweede, R.id.username));
		assertEquals("bloem123", tekst(tweede, R.id.password));
	}

	@Test
	public void foutWachtwoordOfLegeGebruikerGeeftGeenToegang() {
		SplashActivity s = splash();
		vulIn(s, "klant", "fout");
		wachtOpToast();
		assertEquals(s.getString(R.string.LoginMislukt), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s).getNextStartedActivity());

		webshop.verzoeken.clear();
		// An empty user name sends no request at all and puts focus back on that field.
		vulIn(s, "", "bloem123");
		ShadowLooper.idleMainLooper();
		assertTrue(webshop.verzoeken.isEmpty());
		assertTrue(s.findViewById(R.id.username).hasFocus());
	}

	@Test
	public void dubbeleLoginVraagtWachtwoordOpnieuw() throws Exception {
		// Characters that a query string reserves reach the server as typed.
		String wachtwoord = "bl&em#12+3%";
		// The account's password in the webshop data is replaced, and loginElders gives the user a
		// session elsewhere, which makes sign-in ask for the password again.
		webshop.data.getJSONArray("accounts").getJSONObject(0).put("pass", wachtwoord);
		webshop.loginElders("klant");
		SplashActivity s = splash();
		vulIn(s, "klant", wachtwoord);
		AlertDialog vraag = herhaalVraag(s, null);
		// Declining ends as a failed sign-in.
		vraag.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		wachtOpToast();
		assertEquals(s.getString(R.string.LoginMislukt), ShadowToast.getTextOfLatestToast());

		vulIn(s, "klant", wachtwoord);
		AlertDialog opnieuw = herhaalVraag(s, vraag);
		((EditText) shadowOf(opnieuw).getView()).setText(wachtwoord);
		opnieuw.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), volgende(s).getComponent().getClassName());
		// The last request carries the repeated password URL-encoded as pass2, so &, #, + and %
		// arrive as typed.
		assertTrue(webshop.verzoeken.get(webshop.verzoeken.size() - 1).contains("pass2=" + URLEncoder.encode(wachtwoord, "UTF-8")));
	}

	@Test
	public void oudeAppVersieWordtGeweigerd() {
		// An app version of 0.9 is answered with the old-version message, and no activity starts.
		Config.APPVERSION = "0.9";
		SplashActivity s = splash();
		vulIn(s, "klant", "bloem123");
		wachtOpToast();
		assertEquals(s.getString(R.string.OudeAppVersie), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void vertrekdagKiezenVoorHetHoofdscherm() {
		// Sign-in waits for a departure-day choice before it starts MainActivity. Item 1 sets the
		// session's order number to the second day's order.
		Config.OrdnrBijOpstartenKiezen = true;
		SplashActivity s = splash();
		vulIn(s, "klant", "bloem123");
		wacht(() -> ShadowAlertDialog.getLatestAlertDialog() != null && s.getString(R.string.vertrekdag)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertNull(shadowOf(s).getNextStartedActivity());
		ShadowAlertDialog keuze = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("di 22-12", keuze.getItems()[1].toString());
		keuze.clickOnItem(1);
		assertEquals("20261222", Session.Instance.ordnr);
		assertEquals(MainActivity.class.getName(), volgende(s).getComponent().getClassName());
	}

	@Test
	public void schuineStreepMeldtAanInTestmodus() {
		SplashActivity s = splash();
		// A user name that starts with a slash switches Config.Test on and signs in with the name
		// after the slash.
		vulIn(s, "/klant", "bloem123");
		assertEquals(MainActivity.class.getName(), volgende(s).getComponent().getClassName());
		assertTrue(Config.Test);
		assertTrue(webshop.heeftSessie("klant"));
	}
}
