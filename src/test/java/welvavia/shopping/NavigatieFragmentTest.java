/*
 * Tests MainActivity's navigation fragment, which it reaches through its navigatieActivity field.
 * klik waits until a position of the expandable list is laid out, clicks it and idles the looper
 * once. Clicking a group expands it and loads that group's stock into the list tab, and clicking a
 * product group narrows the list to that group. The order-number spinner reloads the list for the
 * chosen order. partij finds a batch by number among the loaded batches.
 */
package welvavia.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Stock navigation and the departure day. */
public class NavigatieFragmentTest extends Harness {

	static NavigatieFragment navigatie(MainActivity main) {
		return ReflectionHelpers.getField(main, "navigatieActivity");
	}

	static void klik(ExpandableListView list, int positie) {
		// Positions are flat, counting the groups and, once a group is expanded, its children. The
		// wait makes sure the row at that position exists.
		wacht(() -> list.getChildCount() > positie);
		list.performItemClick(list.getChildAt(positie), positie, list.getItemIdAtPosition(positie));
		wacht(() -> true);
	}

	static Partij partij(long nr) {
		// currentPartijen can hold null for batches whose page has not loaded yet, hence the
		// check.
		for (int i = 0; i < Session.Instance.currentPartijen.size(); i++) {
			Partij p = Session.Instance.currentPartijen.get(i);
			if (p != null && p.Partijnr == nr) return p;
		}
		return null;
	}

	@Test
	public void groepEnProductgroepLadenDeLijstEnEenGroepTegelijkOpen() {
		MainActivity main = aanmelden("klant", "bloem123");
		NavigatieFragment nav = navigatie(main);
		ShopAppActivity lijst = main.mTabsAdapter.getListActivity();
		assertEquals(3, nav.list.getExpandableListAdapter().getGroupCount());

		// Starting from tab 0, a group click brings the main screen back to tab 1.
		main.mTabHost.setCurrentTab(0);
		klik(nav.list, 2);
		assertEquals("PLT___", lijst.voorcod);
		assertEquals("ORC___", lijst.celcod);
		assertEquals(1, main.mTabHost.getCurrentTab());
		assertTrue(nav.list.isGroupExpanded(2));

		// Expanding group 0 collapses group 2, so one group is open at a time. With group 0 open,
		// position 3 is its third child.
		klik(nav.list, 0);
		assertTrue(nav.list.isGroupExpanded(0));
		assertFalse(nav.list.isGroupExpanded(2));
		klik(nav.list, 3);
		assertEquals("VRD___", lijst.voorcod);
		assertEquals("ROZ___", lijst.celcod);
		assertEquals(8, Session.Instance.currentPartijen.size());
		assertEquals("Roos Akito 50cm", Session.Instance.currentPartijen.get(0).Omschrijving);
	}

	@Test
	public void vertrekdagHerlaadtDeLijstVoorDieOrder() {
		MainActivity main = aanmelden("klant", "bloem123");
		NavigatieFragment nav = navigatie(main);
		assertEquals(View.VISIBLE, nav.orderKeuze.getVisibility());
		main.activeerVoorraad("VRD___", "TUL___", 0, true);
		// Batch 1101 is bought on the first order. After the switch to the second order it has no
		// purchase, and the order number counts as confirmed.
		assertEquals(2, partij(1101).Koop.Aantal);

		nav.ordernummer.setSelection(1);
		wacht(() -> "20261222".equals(Session.Instance.ordnr));
		assertEquals("20261222", main.mTabsAdapter.getListActivity().ordnr);
		assertNull(partij(1101).Koop);
		assertTrue(Session.Instance.ordnrBevestigd);
	}

	@Test
	public void zonderOrdernummersGeenVertrekdag() {
		// An account without order numbers hides the order choice.
		NavigatieFragment nav = navigatie(aanmelden("gast", "gast"));
		assertEquals(View.GONE, nav.orderKeuze.getVisibility());
	}

	@Test
	public void metVoortgangLaadtEenAndereVoorraadOpDeAchtergrond() {
		// With ShowProgress, loading shows a ProgressDialog. Once it closes, the new stock's first
		// batch is in the session.
		Config.ShowProgress = true;
		MainActivity main = aanmelden("klant", "bloem123");
		NavigatieFragment nav = navigatie(main);
		klik(nav.list, 2);
		ProgressDialog voortgang = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertNotNull(voortgang);
		wacht(() -> !voortgang.isShowing());
		assertEquals("Phalaenopsis 2 tak wit", Session.Instance.currentPartijen.get(0).Omschrijving);
	}
}
