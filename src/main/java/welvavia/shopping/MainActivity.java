/*
 * Main screen with three tabs: navigation, lot list and cart. A TabHost is kept in sync with a
 * ViewPager through TabsAdapter. onCreate registers the activity with the application and builds
 * the tabs. It then checks login: unauthenticated users are sent to SplashActivity, while
 * authenticated users get the stock (voorraad) chosen from the launching intent or the default.
 * The fragments pass themselves in through the set…Activity methods. The forwarding methods
 * (updatePartij…, updateWinkelwagenHeader, changeOrdernummer, gaNaarLeverdatumBevestigen) use
 * those references without null checks, so registration must happen first.
 */
package welvavia.shopping;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements TabHost.TabContentFactory {
	TabHost mTabHost;

    TabsAdapter mTabsAdapter;
    ViewPager mViewPager;

    private ShopAppActivity partijenActivity;
    private WinkelwagenFragment winkelwagenActivity;
    private NavigatieFragment navigatieActivity;
    
    @Override
    public void onBackPressed() {
        // Back never leaves the activity; it returns to the first tab.
        mTabHost.setCurrentTab(0);
    }

    @Override
	protected void onStart() {
		super.onStart();

		// Ends the splash phase and registers for push messages on every start, not only the
		// first.
		Session.Instance.endSplash();
		
		registerC2DM ();
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent reuses the same parsing and activation path as the launch intent, including
        // the login check in startUp.
        ShopIntent shopIntent = getShopIntent(intent);
        startUp(shopIntent);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		
		MenuItem item = menu.findItem(R.id.notificatieTest);
		// The test-notification item appears only when Config.NotificatieTest is set.
		item.setVisible(Config.NotificatieTest);
		
		return true;
	}
	
	/*
	 * onOptionsItemSelected bepaalt welke actie er uitgevoerd moet worden na het
	 * indrukken van een menu-item op het menu.
	 */
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Handel het indrukken van een menu-item af aan de hand van de id van
		// het ingedrukte item.
		switch (item.getItemId()) {
		case R.id.klaar:
			result = klaarMetWinkelen();
			break;
		case R.id.notificatieTest:
			testNotificatie ();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public boolean klaarMetWinkelen() {
		// The server is told to stop shopping and the session is cleared before the splash opens;
		// startSplash also finishes this activity.
		ClientComm.getInstance().StopWinkelen();
		Session.Instance.reset();

		startSplash();

    	return true;
    }
    
	private void testNotificatie() {
		// Nothing is sent until push registration has produced an id.
		if (Session.Instance.registrationId != null) {
			ClientComm.getInstance().TestNotificatie(Session.Instance.registrationId);
		}
	}

    private void registerC2DM() {
        C2DMRegistrationReceiver.registerC2dm(this);
    }

    public Boolean startAuthentication()
    {
    	startSplash();
    	// Returning false makes checkAuthentication false, so callers skip activating a stock
    	// while the splash takes over.
    	return false;
    }
    
    public void startSplash ()
    {
        Intent i = new Intent();
        // CLEAR_TOP plus finish() removes this activity. The splash receives the extras of
        // getIntent(), which stays the launching intent because setIntent is never called.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setClass(this, SplashActivity.class);
        // Pass on any extras of the current intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            i.putExtras(extras);
        }
        startActivity(i);
        finish();
    }

    ShopApplication getApp ()
    {
    	return (ShopApplication)getApplication();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Portrait is requested before super.onCreate; the layout is built for that orientation
		// only.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Sets the application's main reference before any fragment is created, so code that
		// reaches the activity through the application finds it.
		getApp().main = this;
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintabs);
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();
        
        mViewPager = (ViewPager)findViewById(R.id.pager);
        // A limit of 4 is more than the three tabs need, so the pager keeps every tab's fragment
        // alive instead of destroying it off-screen.
        mViewPager.setOffscreenPageLimit(4);

        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        mTabsAdapter.activity = this;
        
        // Order matters: TabsAdapter fetches the list fragment at index 1 and the cart at index 2,
        // and the StartUpTab switch below uses the same indices.
        mTabsAdapter.addTab(mTabHost.newTabSpec("navigatie").setIndicator(createTabView(R.drawable.random)),
                NavigatieFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("list").setIndicator(createTabView(R.drawable.list2)),
                ShopAppActivity.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("winkelwagen").setIndicator(createTabView(R.drawable.shopping_cart)),
                WinkelwagenFragment.class, null);
        
        // startup may switch to tab 1 through activeerVoorraad; the StartUpTab setting below then
        // overrides the choice, and its default case leaves it unchanged.
        startup();
        
        switch (Config.StartUpTab) {
		case VOORRAAD:
        	mTabHost.setCurrentTab(0);
			break;
		case PARTIJ:
        	mTabHost.setCurrentTab(1);
			break;
		case WINKELWAGEN:
        	mTabHost.setCurrentTab(2);
			break;
		default:
			break;
        }
    }

	private ShopIntent getShopIntent() {
		return getShopIntent(getIntent());
	}

	private ShopIntent getShopIntent(Intent intent) {
		ShopIntent s = new ShopIntent();
        s.voorcod = intent.getStringExtra("voorcod");
        s.celcod = intent.getStringExtra("celcod");
        // partijnr falls back to 0 when the extra is missing.
        s.partijnr = intent.getLongExtra("partijnr", 0);

		Uri uri = intent.getData();
		if (uri != null) {
			String functie = uri.getQueryParameter("Functie");
			// A data URI whose Functie parameter is "2" (in any case) replaces the stock and cell
			// codes with "AAN___" and "ALL___", but keeps partijnr.
			if ("2".equalsIgnoreCase(functie)) {
				s.voorcod = "AAN___";
				s.celcod = "ALL___";
			}
		}
		Voorraden voorraden = Session.Instance.getVoorraden(this, false);
		// The default stock is used only when no stock code came from extras or the URI. For
		// example, a bare launch with DefaultVoorcod set opens that stock with its default cell
		// and partijnr 0. With no default set, voorcod stays null and startUp does nothing.
		if (s.voorcod == null && voorraden.DefaultVoorcod != null) {
			Voorraad v = voorraden.get(voorraden.DefaultVoorcod);
			s.voorcod = v.Code;
			s.celcod = v.DefaultCelcod;
			s.partijnr = 0;
		}
		return s;
	}

	private void startup() {
		if (checkAuthentication()) {
			final ShopIntent s = getShopIntent();

			startUp(s);
		}
	}

	public Boolean checkAuthentication() {
		if (! Session.Instance.isAuthenticated.booleanValue()) {
			return startAuthentication ();
		}
		return true;
	}
    
    private void startUp (ShopIntent s)  {
    	// Checks login again because onNewIntent reaches this method without going through
    	// startup.
    	if (checkAuthentication() && s.voorcod != null) {
			activeerVoorraad(s.voorcod, s.celcod, s.partijnr, false);
		}
    }
    
    @Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Helper class that connects a ViewPager with the associated TabHost.
     * Each tab gets a dummy view as content; the adapter listens to changes
     * in tabs and pages and keeps the selected tab and page in sync.
     */
    static class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        
        ShopAppActivity listActivity;
        public MainActivity activity;
        
        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            // Tab content is an empty placeholder view; the real page content comes from the
            // pager's fragments.
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            // Tells the pager the page count changed after each added tab.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        public ShopAppActivity getListActivity() {
        	if (listActivity == null) {
                // Index 1 must be the lot-list tab. The instance is cached, so the pager and the
                // activity share one fragment.
                TabInfo info = mTabs.get(1);
        		listActivity = (ShopAppActivity)Fragment.instantiate(mContext, info.clss.getName(), info.args);
        	}
        	return listActivity;
        }
        
        public WinkelwagenFragment getWinkelwagen() {
        	// The cart fragment is held in WinkelwagenFragment's static Instance, so one cart
        	// instance is reused for as long as that field is set.
        	if (WinkelwagenFragment.Instance == null) {
                TabInfo info = mTabs.get(2);
        		WinkelwagenFragment.Instance = (WinkelwagenFragment)Fragment.instantiate(mContext, info.clss.getName(), info.args);
        	}
        	return WinkelwagenFragment.Instance;
        }
        
        @Override
        public Fragment getItem(int position) {
        	switch (position) {
        	case 1: return getListActivity();
        	case 2: return getWinkelwagen();
        	
        	default: break;
        	}

        	// Positions other than 1 and 2 get a new fragment on each call.
        	TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        public void onTabChanged(String tabId) {
            int position = mTabHost.getCurrentTab();
            // Only positions 0 to 2 have pages.
            if (position < 3)
            {
            	mViewPager.setCurrentItem(position);
            }
            
            // Selecting the cart tab activates the cart fragment on every switch, not only the
            // first.
            if (position == 2) {
            	getWinkelwagen().activeer();
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            // When TabHost changes the current tab, it also puts focus on it
            // when not in touch mode.
            // This hack tries to prevent this from pulling focus out of our
            // ViewPager.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            // Blocking descendant focus while the tab changes keeps the TabWidget from taking
            // focus from the pager; the old setting is restored right after.
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        public void onPageScrollStateChanged(int state) {
        }
    }
    
    @Override
	public View createTabContent(String tag) {
		// Supplies the layout's empty view as tab content when this activity is used as the
		// factory.
		return findViewById(R.id.empty);
	}

	private View createTabView(final int id) {
        // The inflated fltab view, with its icon set to the given drawable, becomes a tab's
        // indicator.
        final View view = LayoutInflater.from(this).inflate(R.layout.fltab, null);
        ImageView tv = (ImageView) view.findViewById(android.R.id.icon);
        tv.setImageResource(id);
        return view;
    }

	public void changeOrdernummer(String ordnr) {
		// Reloading happens only when the order number actually changes. Session.Instance.ordnr
		// must not be null, since equals is called on it.
		if (! Session.Instance.ordnr.equals(ordnr)) {
			Session.Instance.ordnr = ordnr;
			// Reloads the current stock and cell under the new order number, with partijnr 0 and
			// the filter kept.
			partijenActivity.activeer(partijenActivity.voorcod, partijenActivity.celcod, Session.Instance.ordnr, false, 0);
		}
	}

	public void activeerVoorraad (String code, String celcod, long partijnr, boolean resetFilter) {
		// A missing cell code becomes "ALL___".
		if (celcod == null)
			celcod = "ALL___";
		
		// The session fields and the tab switch are updated even if the list fragment has not
		// registered yet, so the selection is not lost.
		if (partijenActivity != null) {
			partijenActivity.activeer(code, celcod, Session.Instance.ordnr, resetFilter, partijnr);
		}
		Session.Instance.voorcod = code;
		Session.Instance.celcod = celcod;
		Session.Instance.partijnr = partijnr;
		mTabHost.setCurrentTab(1);
	}

	public void setShopActivity(ShopAppActivity shopAppActivity) {
		this.partijenActivity = shopAppActivity;
	}

	public void setWinkelwagenActivity(WinkelwagenFragment winkelwagen) {
		this.winkelwagenActivity = winkelwagen;
	}

	public void updatePartijVoorraad(Partij partij) {
		partijenActivity.updatePartij(partij);
	}

	public void updatePartijWinkelwagen(Partij partij) {
		winkelwagenActivity.updatePartij(partij);
	}

	public void updateWinkelwagenHeader(WinkelwagenHeader header)
	{
		winkelwagenActivity.updateHeader(header);
	}

	public void gaNaarLeverdatumBevestigen() {
		mTabHost.setCurrentTab(0);
		// Switches to the navigation tab, then simulates a tap on its order-number view before the
		// session marks the order number as confirmed.
		navigatieActivity.ordernummer.performClick();
		Session.Instance.ordnrBevestigd = true;
	}

	public void setNavigatieActivity(NavigatieFragment navigatieFragment) {
		navigatieActivity = navigatieFragment;
	}
}
