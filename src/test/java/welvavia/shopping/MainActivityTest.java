/*
 * Checks MainActivity after sign-in. Its TabHost and ViewPager move together in both directions,
 * back returns to tab 0, and the start tab follows Config.StartUpTab. The list's voorcod and
 * celcod come from intent extras, a VIEW intent's query or defaults.
 */
package welvavia.shopping;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The main screen's tabs and the stock that it opens. */
public class MainActivityTest extends Harness {

	@Test
	public void tabsEnPagerBlijvenGelijkOpEnTerugGaatNaarNavigatie() {
		MainActivity main = aanmelden("klant", "bloem123");
		// With the default start tab PARTIJ, the main screen opens on index 1.
		assertEquals(1, main.mTabHost.getCurrentTab());
		assertEquals(1, main.mViewPager.getCurrentItem());
		main.mTabHost.setCurrentTab(2);
		assertEquals(2, main.mViewPager.getCurrentItem());
		main.mViewPager.setCurrentItem(1);
		assertEquals(1, main.mTabHost.getCurrentTab());
		// Back from tab 1 goes to tab 0, and the pager follows.
		main.onBackPressed();
		assertEquals(0, main.mTabHost.getCurrentTab());
		assertEquals(0, main.mViewPager.getCurrentItem());
	}

	@Test
	public void startTabVolgtConfig() {
		// VOORRAAD opens on index 0.
		Config.StartUpTab = Config.Tab.VOORRAAD;
		MainActivity main = aanmelden("klant", "bloem123");
		assertEquals(0, main.mTabHost.getCurrentTab());
		assertEquals(0, main.mViewPager.getCurrentItem());
	}

	@Test
	public void voorraadKomtUitExtrasUriOfStandaard() {
		MainActivity main = aanmelden("klant", "bloem123");
		ShopAppActivity lijst = main.mTabsAdapter.getListActivity();
		assertEquals("VRD___", lijst.voorcod);
		assertEquals("ALL___", lijst.celcod);

		// An intent with a partijnr switches the list to that stock and also opens the detail of
		// that batch.
		Intent push = new Intent(main, MainActivity.class).putExtra("voorcod", "VRD___").putExtra("celcod", "ROZ___")
				.putExtra("partijnr", 1003L);
		main.onNewIntent(push);
		assertEquals("ROZ___", lijst.celcod);
		Intent detail = volgende(main);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1003L, Session.Instance.currentPartijen.get(detail.getIntExtra("index", -1)).Partijnr);

		// A VIEW intent whose query has Functie=2 opens AAN___ with ALL___. Extras given later
		// replace both codes.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/?Functie=2"), main, MainActivity.class);
		MainActivity aanbieding = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		ShopAppActivity aanbiedingen = aanbieding.mTabsAdapter.getListActivity();
		assertEquals("AAN___", aanbiedingen.voorcod);
		assertEquals("ALL___", aanbiedingen.celcod);
		aanbieding.onNewIntent(new Intent(aanbieding, MainActivity.class).putExtra("voorcod", "PLT___").putExtra("celcod", "KMP___"));
		assertEquals("PLT___", aanbiedingen.voorcod);
		assertEquals("KMP___", aanbiedingen.celcod);
	}
}
