/*
 * Tests the batch-list tab after sign-in: its rows, photos, paging, section index, search and
 * stock remark. rij waits until the row whose id equals its position is laid out and shows its
 * item, and tekst reads a TextView in that row.
 */
package welvavia.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import welvavia.shopping.adapter.ImageCache;

/** The batch list of the chosen stock. */
public class ShopAppActivityTest extends Harness {

	static String tekst(View rij, int id) {
		return ((TextView) rij.findViewById(id)).getText().toString();
	}

	static View rij(ShopAppActivity lijst, int index) {
		View[] rij = new View[1];
		// The row must also show its description, because a row that is still loading shows
		// another view in its place.
		wacht(() -> (rij[0] = lijst.list.findViewById(index)) != null && rij[0].findViewById(R.id.omschrijving).isShown());
		return rij[0];
	}

	@Test
	public void eerstePaginaToontRijenMetFotoEnVolgendePaginaBijScrollen() {
		MainActivity main = aanmelden("klant", "bloem123");
		ShopAppActivity lijst = main.mTabsAdapter.getListActivity();
		// The list counts 28 rows while only the first page is loaded. Later positions stay empty
		// in the session until they are scrolled to.
		assertEquals(28, lijst.list.getAdapter().getCount());
		View rij = rij(lijst, 1);
		assertEquals("Chrysant Baltica wit", tekst(rij, R.id.omschrijving));
		assertEquals("EUR 0.40", tekst(rij, R.id.prijs));
		assertEquals("Chrysantenteelt Oost", tekst(rij, R.id.valueLang));
		assertEquals("Lengte", tekst(rij, R.id.kenmerk5));
		assertEquals("70", tekst(rij, R.id.value5));
		assertEquals("20", tekst(rij, R.id.value1));
		assertEquals(View.INVISIBLE, rij.findViewById(R.id.layoutGekocht).getVisibility());
		View aanbieding = rij(lijst, 0);
		// Row 0 is an offer, so its description gets the offer colour.
		assertEquals(main.getResources().getColor(R.color.aanbieding), ((TextView) aanbieding.findViewById(R.id.omschrijving)).getCurrentTextColor());

		// The row photo arrives in the background. Once it is cached, the row's ImageView holds
		// that very bitmap.
		wacht(() -> ImageCache.getCache().get("P1201_3.jpg") != null);
		ImageView foto = (ImageView) rij(lijst, 1).findViewById(R.id.imageView1);
		assertSame(ImageCache.getCache().get("P1201_3.jpg"), ((BitmapDrawable) foto.getDrawable()).getBitmap());

		// Position 25 is not loaded yet. Selecting it loads the next page, and the row then shows
		// a batch already bought as 2 x 10.
		assertEquals(null, Session.Instance.currentPartijen.get(25));
		lijst.list.setSelection(25);
		View gekocht = rij(lijst, 25);
		assertEquals("Tulp Strong Gold", tekst(gekocht, R.id.omschrijving));
		assertEquals("2 x 10", tekst(gekocht, R.id.aantal));
		assertEquals(View.VISIBLE, gekocht.findViewById(R.id.layoutGekocht).getVisibility());
		// Row 26 has no long value, so that field is hidden.
		assertEquals(View.INVISIBLE, rij(lijst, 26).findViewById(R.id.valueLang).getVisibility());
	}

	@Test
	public void sectieIndexVolgtDeProductgroepen() {
		ShopAppActivity lijst = aanmelden("klant", "bloem123").mTabsAdapter.getListActivity();
		SectionIndexer index = (SectionIndexer) lijst.list.getAdapter();
		// Sections are product groups in list order. Section 2 starts at 12, so position 11 is the
		// last of section 1, and 27, the last row, is in section 3.
		assertEquals("[Chrysanten, Gerbera, Rozen, Tulpen]", Arrays.toString(index.getSections()));
		assertEquals(12, index.getPositionForSection(2));
		assertEquals(0, index.getSectionForPosition(0));
		assertEquals(1, index.getSectionForPosition(11));
		assertEquals(2, index.getSectionForPosition(12));
		assertEquals(3, index.getSectionForPosition(27));
	}

	@Test
	public void zoekenFiltertEnWissenHerstelt() {
		MainActivity main = aanmelden("klant", "bloem123");
		ShopAppActivity lijst = main.mTabsAdapter.getListActivity();
		lijst.searchBtn.performClick();
		assertEquals(View.VISIBLE, lijst.search.getVisibility());
		// The list filters as the text changes: eight rows match. The search button then shows the
		// query, and reset is enabled.
		lijst.search.setText("tulp");
		assertEquals(8, lijst.list.getAdapter().getCount());
		assertEquals("tulp", lijst.searchBtn.getText().toString());
		assertTrue(lijst.searchReset.isEnabled());

		lijst.searchReset.performClick();
		assertEquals(28, lijst.list.getAdapter().getCount());
		assertEquals(main.getString(R.string.Zoeken), lijst.searchBtn.getText().toString());
		assertFalse(lijst.searchReset.isEnabled());

		lijst.searchBtn.performClick();
		// This query leads straight to a DetailActivity instead of only filtering the list.
		lijst.search.setText("strong");
		assertEquals(DetailActivity.class.getName(), volgende(main).getComponent().getClassName());
	}

	@Test
	public void opmerkingVanDeVoorraadInEenDialoog() {
		MainActivity main = aanmelden("klant", "bloem123");
		// Activating a stock that has a remark shows the remark in a dialog, here for AAN___ with
		// a null celcod.
		main.activeerVoorraad("AAN___", null, 0, true);
		AlertDialog dialoog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialoog);
		assertEquals("Aanbiedingen gelden zolang de voorraad strekt", shadowOf(dialoog).getMessage().toString());
	}
}
