/*
 * Tests DetailActivity by reaching it as a user does: a stock is activated, a list row is clicked,
 * and the intent that the click starts is built into a live activity. koop types an amount and
 * fires the keyboard's done action, which places, changes or cancels a purchase. It returns the
 * toast that answers the purchase. The tests then check the webshop's order lines and free stock,
 * together with the list rows, which must show the new amount. Config flags turn on the password
 * and delivery-date dialogs that can come between the purchase and the order.
 */
package welvavia.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import welvavia.shopping.adapter.ImageCache;

/** Batch detail and buying; the photo zoom. */
public class DetailActivityTest extends Harness {

	MainActivity rozen() {
		MainActivity main = aanmelden("klant", "bloem123");
		// Loads the VRD___ stock narrowed to ROZ___. The batches used below sit at fixed positions
		// of that list.
		main.activeerVoorraad("VRD___", "ROZ___", 0, true);
		return main;
	}

	static DetailActivity open(MainActivity main, int index) {
		return open(main, main.mTabsAdapter.getListActivity().list, index);
	}

	static DetailActivity open(Activity main, ListView list, int index) {
		View[] rij = new View[1];
		// setSelection brings the row into view. Rows carry an id equal to their position, and
		// that id exists only once the row is laid out, hence the wait.
		list.setSelection(index);
		wacht(() -> (rij[0] = list.findViewById(index)) != null);
		list.performItemClick(rij[0], index, index);
		// setup runs create, start and resume, so the detail's views are filled before they are
		// read.
		return Robolectric.buildActivity(DetailActivity.class, volgende(main)).setup().get();
	}

	static String koop(DetailActivity detail, String aantal) {
		// Reset so that an older toast is never taken for the reply to this purchase.
		ShadowToast.reset();
		detail.koopAantal.setText(aantal);
		detail.koopAantal.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void detailToontKenmerkenPrijzenEnEenheden() {
		DetailActivity d = open(rozen(), 1);
		assertEquals("Roos Avalanche 60cm", d.txtOmschrijving.getText().toString());
		assertEquals("ma 21-12", d.txtVertrekdag.getText().toString());
		assertEquals("20", d.valuesLinks[0].getText().toString());
		assertEquals(d.getString(R.string.StuksOpVoorraad), d.kenmerkenLinks[2].getText().toString());
		assertEquals("1000", d.valuesLinks[2].getText().toString());
		assertEquals("Kwekerij De Roos", d.valuesLang[0].getText().toString());
		assertEquals("Kleur", d.kenmerkenRechts[2].getText().toString());
		assertEquals(View.GONE, d.kenmerkenRechts[3].getVisibility());
		assertEquals("vanaf 200 st.", d.prijsVanaf[2].getText().toString());
		assertEquals("0.39", d.prijzen[2].getText().toString());
		assertEquals(View.GONE, d.prijsRegels[3].getVisibility());
		// Two purchase units are offered, and the box is preselected.
		assertEquals(2, d.koopEenheid.getCount());
		assertEquals("Doos", d.koopEenheid.getSelectedItem().toString());
		// Photos load in the background. The gallery has both photos only after they arrive, and
		// by then the progress indicator is hidden.
		wacht(() -> d.imagesGallery.getAdapter().getCount() == 2);
		assertEquals(View.INVISIBLE, d.fotoProgress.getVisibility());
	}

	@Test
	public void kopenWijzigenEnAnnulerenWerktLijstBij() {
		MainActivity main = rozen();
		ShopAppActivity lijst = main.mTabsAdapter.getListActivity();
		DetailActivity d = open(main, lijst.list, 1);
		// Two units of 50 are confirmed as 2x50. The webshop line then holds 2, free stock drops
		// from 1000 to 900 (2 x 50 taken), and the list row shows "2 x 50".
		assertEquals(d.getString(R.string.KoopBevestiging) + " 2x50", koop(d, "2"));
		assertEquals(2, webshop.regel("klant", "20261221", 1001).aantal);
		assertEquals(900, webshop.vrijeVoorraad(1001));
		assertEquals("2 x 50", ShopAppActivityTest.tekst(ShopAppActivityTest.rij(lijst, 1), R.id.aantal));

		// Choosing the first unit sends the same amount again with unit 10, with no new done
		// action, so the line becomes 2x10.
		d.koopEenheid.setSelection(0);
		wacht(() -> webshop.regel("klant", "20261221", 1001).eenheid == 10);
		assertEquals(d.getString(R.string.KoopBevestiging) + " 2x10", ShadowToast.getTextOfLatestToast());

		// An amount of 0 cancels the purchase: the line disappears, free stock goes back to 1000,
		// and the row's bought layout is hidden again.
		assertEquals(d.getString(R.string.KoopGeannuleerd), koop(d, "0"));
		assertNull(webshop.regel("klant", "20261221", 1001));
		assertEquals(1000, webshop.vrijeVoorraad(1001));
		assertEquals(View.INVISIBLE, ShopAppActivityTest.rij(lijst, 1).findViewById(R.id.layoutGekocht).getVisibility());
	}

	@Test
	public void geweigerdeKoopZetDeVeldenTerug() {
		// Batch 3 has only 90 pieces free, so 4 units are refused. The webshop's reason follows
		// the error text, and the amount field is emptied.
		DetailActivity d = open(rozen(), 3);
		String melding = koop(d, "4");
		assertEquals(d.getString(R.string.KoopFout) + " Niet genoeg voorraad, nog 90 stuks vrij", melding);
		assertEquals("", d.koopAantal.getText().toString());
		assertNull(webshop.regel("klant", "20261221", 1003));
	}

	@Test
	public void koopVanuitWinkelwagenWerktRegelKopEnVoorraadBij() {
		MainActivity main = aanmelden("klant", "bloem123");
		WinkelwagenFragment ww = WinkelwagenFragmentTest.winkelwagen(main);
		// The cart's first row is the batch that the session holds at index 25, bought before as 2
		// x 10. After this purchase, the cart row, the cart total and that session entry all
		// follow the new amount of 5.
		DetailActivity d = open(main, ww.list, 0);
		assertEquals(d.getString(R.string.KoopBevestiging) + " 5x10", koop(d, "5"));
		wacht(() -> "5 x 10".equals(ShopAppActivityTest.tekst(ww.list.findViewById(0), R.id.aantal)));
		assertEquals("11.00", ww.totaalBedrag.getText().toString());
		assertEquals(5, Session.Instance.currentPartijen.get(25).Koop.Aantal);
	}

	@Test
	public void koopWachtwoordWordtEenKeerGevraagd() {
		// The first purchase asks for the password again. The loop answers wrongly once, which
		// asks again and places nothing, and then correctly, which places the order. A second
		// purchase in the same detail asks no more.
		Config.KoopWachtwoord = true;
		DetailActivity d = open(rozen(), 1);
		koop(d, "1");
		for (String wachtwoord : new String[] {"fout", "bloem123"}) {
			AlertDialog vraag = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(d.getString(R.string.HerhaalWachtwoord), shadowOf(vraag).getTitle().toString());
			assertNull(webshop.regel("klant", "20261221", 1001));
			// Reset before answering, so that the next pass, and the final null check, see only a
			// dialog that this answer opened.
			ShadowAlertDialog.reset();
			((EditText) shadowOf(vraag).getView()).setText(wachtwoord);
			vraag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// A condition that is true at once still idles the looper a single time, which
			// delivers what the click posted.
			wacht(() -> true);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, webshop.regel("klant", "20261221", 1001).aantal);
		koop(d, "2");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, webshop.regel("klant", "20261221", 1001).aantal);
	}

	@Test
	public void leverdatumBevestigenStuurtEerstNaarDeVertrekdag() {
		// The first purchase asks to confirm the delivery date. Confirming closes the detail,
		// moves MainActivity to tab 0 and marks the order number as confirmed, and no order line
		// is placed.
		Config.LeverdatumBevestigen = true;
		MainActivity main = rozen();
		DetailActivity d = open(main, 1);
		koop(d, "1");
		AlertDialog vraag = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.LeverdatumBevestigen), shadowOf(vraag).getMessage().toString());
		vraag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		wacht(() -> d.isFinishing());
		assertEquals(0, main.mTabHost.getCurrentTab());
		assertTrue(Session.Instance.ordnrBevestigd);
		assertNull(webshop.regel("klant", "20261221", 1001));
	}

	@Test
	public void zoomToontDeGroteFotoEnSchuiftMee() {
		DetailActivity d = open(rozen(), 1);
		d.findViewById(R.id.zoomButton1).performClick();
		Intent intent = volgende(d);
		assertEquals(DetailZoomActivity.class.getName(), intent.getComponent().getClassName());
		DetailZoomActivity zoom = Robolectric.buildActivity(DetailZoomActivity.class, intent).setup().get();
		// The zoom loads the large photo, 1200 pixels wide, into the shared cache, and the bitmap
		// shown is that cached one.
		wacht(() -> zoom.imgFoto.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) zoom.imgFoto.getDrawable()).getBitmap().getWidth() == 1200);
		assertEquals(View.VISIBLE, zoom.imgFoto.getVisibility());
		assertEquals(ImageCache.getCache().get("P1001_2.jpg"), ((BitmapDrawable) zoom.imgFoto.getDrawable()).getBitmap());
		assertEquals(1200, ImageCache.getCache().get("P1001_2.jpg").getWidth());
		wacht(() -> true);

		// A drag from (200,300) to (150,260) moves the finger 50 left and 40 up. The picture
		// scrolls by the same amounts, 50 horizontally and 40 vertically.
		zoom.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
		zoom.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 260, 0));
		assertEquals(40, zoom.findViewById(R.id.vScroll).getScrollY());
		assertEquals(50, zoom.findViewById(R.id.hScroll).getScrollX());
	}
}
