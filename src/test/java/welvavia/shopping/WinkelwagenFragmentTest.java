/*
 * Tests of the cart tab, each signing in as klant and checking the fragment's fields against the
 * webshop server's state for that account. They cover the header totals and lines, the INCLKK
 * header with costs, and the remark being sent on the done action and reloaded from the server.
 * They also cover ending shopping by button and by menu, and a session that expired at the server.
 */
package welvavia.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;

/** The cart tab and ending shopping; an expired session. */
public class WinkelwagenFragmentTest extends Harness {

	/**
	 * Tab index 2 is the cart. The poll waits until the fragment has its adapter and its list
	 * holds a view with id 0, which the tests use as the first cart line.
	 */
	static WinkelwagenFragment winkelwagen(MainActivity main) {
		main.mTabHost.setCurrentTab(2);
		WinkelwagenFragment ww = WinkelwagenFragment.Instance;
		wacht(() -> ww.adapter != null && ww.list.findViewById(0) != null);
		return ww;
	}

	@Test
	public void winkelwagenToontKopEnRegelsVanDeOrder() {
		MainActivity main = aanmelden("klant", "bloem123");
		WinkelwagenFragment ww = winkelwagen(main);
		// 4.40 is 2 x 10 at 0.22.
		assertEquals("4.40", ww.totaalBedrag.getText().toString());
		assertEquals("EUR", ww.valuta.getText().toString());
		assertEquals("0.40", ww.totaalVolume.getText().toString());
		assertEquals("Graag voor 7 uur leveren", ww.opmerking.getText().toString());
		assertEquals(View.GONE, ww.linearTotal.getVisibility());
		assertEquals(1, ww.list.getAdapter().getCount());
		View regel = ww.list.findViewById(0);
		assertEquals("Tulp Strong Gold", ShopAppActivityTest.tekst(regel, R.id.omschrijving));
		assertEquals("2 x 10", ShopAppActivityTest.tekst(regel, R.id.aantal));
		assertEquals("0.22", ShopAppActivityTest.tekst(regel, R.id.prijs));

		ww.list.performItemClick(regel, 0, 0);
		Intent detail = volgende(main);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("type", -1));
	}

	@Test
	public void inclusiefKostenToontEindtotaalBovenaan() {
		Config.WinkelwagenHeader = Config.WinkelWagenHeaderType.INCLKK;
		MainActivity main = aanmelden("klant", "bloem123");
		WinkelwagenFragment ww = winkelwagen(main);
		// 11.90 is the goods total of 4.40 plus 7.50 of costs.
		assertEquals("11.90", ww.totaalBedrag.getText().toString());
		assertEquals("4.40", ww.bedragTotal.getText().toString());
		assertEquals("7.50", ww.bedragKK.getText().toString());
		assertEquals(View.VISIBLE, ww.linearKK.getVisibility());

		// a buy from a cart line brings the totals and costs, and leaves a remark being typed
		ww.opmerking.setText("Achterdeur");
		// Buying 4 of the line's unit gives 4 x 10 x 0.22 = 8.80 for goods and 8.80 + 7.50 = 16.30
		// in all, while the costs stay 7.50.
		DetailActivityTest.koop(DetailActivityTest.open(main, ww.list, 0), "4");
		wacht(() -> "4 x 10".equals(ShopAppActivityTest.tekst(ww.list.findViewById(0), R.id.aantal)));
		assertEquals("16.30", ww.totaalBedrag.getText().toString());
		assertEquals("8.80", ww.bedragTotal.getText().toString());
		assertEquals("7.50", ww.bedragKK.getText().toString());
		assertEquals("Achterdeur", ww.opmerking.getText().toString());
	}

	@Test
	public void opmerkingWordtBewaardBijKlaar() {
		MainActivity main = aanmelden("klant", "bloem123");
		WinkelwagenFragment ww = winkelwagen(main);
		ww.opmerking.setText("Na 8 uur, achterdeur");
		ww.opmerking.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// This is read without a wait, so the remark must reach the server within onEditorAction.
		assertEquals("Na 8 uur, achterdeur", webshop.opmerking("klant", "20261221"));

		// Clearing the field and switching tabs away and back checks that the remark is reloaded
		// from the server, not kept in the view.
		ww.opmerking.setText("");
		main.mTabHost.setCurrentTab(1);
		main.mTabHost.setCurrentTab(2);
		wacht(() -> ww.opmerking.getText().length() > 0);
		assertEquals("Na 8 uur, achterdeur", ww.opmerking.getText().toString());
	}

	@Test
	public void klaarWinkelenSluitDeSessieMetKnopEnMenu() {
		MainActivity main = aanmelden("klant", "bloem123");
		winkelwagen(main).getView().findViewById(R.id.btnKlaarWinkelen).performClick();
		assertFalse(webshop.heeftSessie("klant"));
		assertEquals(SplashActivity.class.getName(), volgende(main).getComponent().getClassName());

		// A new sign-in is needed, as the button closed the first session.
		MainActivity opnieuw = aanmelden("klant", "bloem123");
		shadowOf(opnieuw).clickMenuItem(R.id.klaar);
		assertFalse(webshop.heeftSessie("klant"));
		assertEquals(SplashActivity.class.getName(), volgende(opnieuw).getComponent().getClassName());
	}

	@Test
	public void verlopenSessieToontAanmeldenEenKeerPer10Seconden() {
		MainActivity main = aanmelden("klant", "bloem123");
		// Only the server forgets the session, so the app's next data request gets the ReloadPage
		// answer.
		webshop.sessieVerlopen("klant");
		main.mTabHost.setCurrentTab(2);
		assertEquals(SplashActivity.class.getName(), volgende(main).getComponent().getClassName());
		assertFalse(Session.Instance.isAuthenticated);

		// A second request right after the first must start no further activity.
		main.activeerVoorraad("PLT___", null, 0, false);
		wacht(() -> true);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
