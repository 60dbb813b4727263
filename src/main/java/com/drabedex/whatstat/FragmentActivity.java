/*
 * Serves as the main statistics screen, after first checking the newest file in the
 * external-storage backup folder and root access, and sending the user to a thank-you screen or a
 * first-run loading screen when needed. Otherwise init builds a navigation drawer, a ViewPager
 * whose pages are kept as a stack of type-and-arguments records in the inner adapter, and, if no
 * "user" file exists, asynchronous in-app billing. The chosen time period (mTimeperiod and
 * mTimeperiodName) is shared state: update() saves it to preferences, writes it into every page's
 * arguments and shows its name as the action bar subtitle. Drawer entries and fragment callbacks
 * go through onInteraction, which drops the pages after the current one and appends a new page.
 * The billing inventory result switches premium mode, which removes or adds a bottom ad view.
 */
package com.drabedex.whatstat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.drabedex.whatstat.cache.ObjectFetcher;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.util.IabHelper;
import com.drabedex.whatstat.util.IabResult;
import com.drabedex.whatstat.util.Inventory;
import com.drabedex.whatstat.util.Purchase;
import com.drabedex.whatstat.view.BottomAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FragmentActivity extends ObjectFetcherActivity implements BaseFragment.OnInteractionListener, View.OnClickListener, CustomTimeperiodDialogFragment.CustomTimeperiodDialogListener {
	
	/**
	 * Created only in init, so onResume, update and onInteraction rely on init having run first.
	 */
	CardsFragmentPagerAdapter adapter;
	/**
	 * Period key such as "AllTime", "Yesterday", "LastWeek", "LastMonth" or "LastYear", or a
	 * custom value from the dialog; any other string makes the custom menu entry the checked one.
	 */
	String mTimeperiod;
	/**
	 * Text shown as the action bar subtitle; it is null for "AllTime", which clears the subtitle.
	 */
	String mTimeperiodName;
	/**
	 * Set in onCreateOptionsMenu to the custom-period item and checked by onDialogPositiveClick,
	 * so the options menu must be built before a custom period is confirmed.
	 */
	MenuItem mLastItem;
	ViewPager pager;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Holds the bottom ad only while it is attached to the content view; null means no ad is
	 * shown.
	 */
	View mAd = null;
	ObjectFetcher mObjectFetcher;

	// Request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	// In-app billing helper; stays null when the user file exists
	IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the suffix of the newest file's path is examined, not its contents.
		String file = Database.getInstance(this).getNewestFileInDir(Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Databases").toString();
		// True only when the name matches none of the six suffixes: a name ending ".crypt5" gives
		// false, while one ending ".crypt6" gives true.
		boolean unreadableBackup = !file.endsWith(".crypt") 
			&& !file.endsWith(".crypt1") 
			&& !file.endsWith(".crypt2") 
			&& !file.endsWith(".crypt3") 
			&& !file.endsWith(".crypt4") 
			&& !file.endsWith(".crypt5");
		
		// The screen is left only when both the suffix test fails and no root is available;
		// finish() closes this activity so Back does not return to it, since init never ran.
		if (unreadableBackup && !RootTools.isRootAvailable()) {
			Intent intent = new Intent(this, ThankYouActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			SharedPreferences prefs = getSharedPreferences("Global", Context.MODE_PRIVATE);
			int version = prefs.getInt("Version", 0);	
		
			// A missing "Version" key reads as 0, so a first launch goes to LoadingActivity; init
			// runs only for a nonzero version.
			if (version == 0) {
				// First time? Start up LoadingActivity
				Intent intent = new Intent(this, LoadingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				init(savedInstanceState);
			}
		}
	}
	
	public void init(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView below, because the
		// framework rejects feature requests once content has been set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
		setContentView(R.layout.activity_cards);
		
		getSharedPreferences("Global", Context.MODE_PRIVATE);
		SharedPreferences settings = getSharedPreferences("FragmentActivity", Context.MODE_PRIVATE);
		// "AllTime" is the default period and a null name means no subtitle; both are read back
		// from the values that update() saves.
		mTimeperiod = settings.getString("timeperiod", "AllTime");
		mTimeperiodName = settings.getString("timeperiodName", null);
		
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		// Opening the drawer shows the app name with no subtitle, and closing it restores the page
		// title and period name; both invalidate the menu so onCreateOptionsMenu runs again and
		// rechecks the reload entry.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(adapter.getPageTitle(pager.getCurrentItem()));
				getSupportActionBar().setSubtitle(mTimeperiodName);
				supportInvalidateOptionsMenu();
			}
			
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
				getSupportActionBar().setSubtitle(null);
				supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		pager = (ViewPager)findViewById(R.id.pager);
		// The adapter constructor copies mTimeperiod into the first page's arguments, so it has to
		// come after the preferences are read above.
		adapter = new CardsFragmentPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		
		// Alarm set?
		mObjectFetcher = getObjectFetcher();
		mObjectFetcher.setAlarm();
		
    	pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// On each page change the current page and its neighbours are refreshed and the
				// title follows the selected page.
				mObjectFetcher.setMinCreationTime();
				
				adapter.updateFragments();
				getSupportActionBar().setTitle(adapter.getPageTitle(position));
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
    	});
    	
    	View b;
    	b = findViewById(R.id.mnuOverview);
    	b.setOnClickListener(this);
    	b = findViewById(R.id.mnuTotals);
    	b.setOnClickListener(this);
    	b = findViewById(R.id.mnuFindUser);
    	b.setOnClickListener(this);
    	b = findViewById(R.id.mnuFindGroup);
    	b.setOnClickListener(this);
    	b = findViewById(R.id.mnuRemoveAds);
    	b.setOnClickListener(this);
    	b = findViewById(R.id.mnuShareApp);
    	b.setOnClickListener(this);
    	b = findViewById(R.id.mnuAbout);
    	b.setOnClickListener(this);

    	// The tag becomes the start of the analytics label built in onClick; for example, the
    	// third click sends "Menu, kliks: 3".
    	findViewById(R.id.mnuRemoveAds).setTag("Menu");
    	
    	getSupportActionBar().setTitle(R.string.mnuOverview);
    	
    	// Setup in-app
		File userFile = new File(getApplicationInfo().dataDir + "/user");
		// Billing is set up only when the "user" file is absent; otherwise mHelper stays null,
		// setPremium is never called and no ad view is added.
		if(!userFile.exists()) {
			// Create the helper, passing it our context and the public key to verify signatures with
			mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
			
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// The null check covers onDestroy having disposed the helper before the
					// asynchronous setup finished.
					if (result.isSuccess() && mHelper != null) {
						mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
					}
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_fragments, menu);
		
		MenuItem mi = menu.findItem(R.id.mnuReload);
		// The reload entry is visible only while the database reports a newer backup; this is
		// recomputed on every menu invalidation.
		mi.setVisible(Database.getInstance(this).hasNewerBackup());

		mLastItem = menu.findItem(R.id.mnuCustom);
		
		// The comparisons ignore case; a custom period string matches none of them and falls
		// through to the custom entry.
		if ("Yesterday".equalsIgnoreCase(mTimeperiod)) {
			menu.findItem(R.id.mnuYesterday).setChecked(true);
		} else if ("LastWeek".equalsIgnoreCase(mTimeperiod)) {
			menu.findItem(R.id.mnuLastWeek).setChecked(true);
		} else if ("LastMonth".equalsIgnoreCase(mTimeperiod)) {
			menu.findItem(R.id.mnuLastMonth).setChecked(true);
		} else if ("LastYear".equalsIgnoreCase(mTimeperiod)) {
			menu.findItem(R.id.mnuLastYear).setChecked(true);
		} else if ("AllTime".equalsIgnoreCase(mTimeperiod)) {
			menu.findItem(R.id.mnuAllTime).setChecked(true);
		} else {
			menu.findItem(R.id.mnuCustom).setChecked(true);			
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Results go to the billing helper first and reach the superclass only when the helper is
	 * present but does not claim them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Can be called repeatedly: the mAd null checks mean the ad is added at most once and removed
	 * only if present, and the remove-ads entry is hidden exactly while premium.
	 */
	public void setPremium(boolean premium) {
		if (premium) {
			if (mAd != null) {
				ViewGroup group = (ViewGroup)findViewById(R.id.content);				
				group.removeView(mAd);
				mAd = null;
			}
			findViewById(R.id.mnuRemoveAds).setVisibility(View.GONE);
		} else {
			findViewById(R.id.mnuRemoveAds).setVisibility(View.VISIBLE);
			if (mAd == null) {
				ViewGroup group = (ViewGroup)findViewById(R.id.content);
				mAd = new BottomAd(this);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mAd.setLayoutParams(params);
				
				group.addView(mAd);
			}
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after state restoration so the drawer indicator matches whether the drawer is
		// open.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		mDrawerToggle.onConfigurationChanged(config);
	}
		
	@Override
	public void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The title is null when the pager has not yet created a fragment at the current position,
		// for example on a first resume, so the overview title is used instead.
		if (adapter.getPageTitle(pager.getCurrentItem()) == null) {
			getSupportActionBar().setTitle(R.string.mnuOverview);
		} else {
			getSupportActionBar().setTitle(adapter.getPageTitle(pager.getCurrentItem()));
		}
		getSupportActionBar().setSubtitle(mTimeperiodName);
		supportInvalidateOptionsMenu();
		
		if (mObjectFetcher != null) {
			mObjectFetcher.setExitTasksEarly(false);
		}
		// Running update on every resume saves the period again and refreshes the visible pages
		// with it.
		update();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Update session timestamp
		SharedPreferences prefs = getSharedPreferences("Global", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Records the time the screen was left in the shared "Global" preferences; commit writes
		// it synchronously before the pause completes.
		editor.putLong("maxSessionTimestamp", System.currentTimeMillis());
		editor.commit();
		
		if (mObjectFetcher != null) {
			// Set while paused and reset to false in onResume, so object-fetcher tasks exit early
			// only while the screen is not in the foreground.
			mObjectFetcher.setExitTasksEarly(true);
		}
		flushObjectFetcher();
	}
	    
	@Override
	protected void onDestroy() {
		destroyObjectFetcher();

		// Disposing and then nulling the helper makes any billing callback that arrives later
		// return at its null check.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}
				break;
			case R.id.mnuReload:
				{
					item.setVisible(false);
					// Reopens the fetcher so that update() below reloads the pages from it; the
					// item stays hidden until the next menu rebuild rechecks for a newer backup.
					getObjectFetcher().reopen();
					update();
				}
				break;
			case R.id.mnuAllTime:
				// Each fixed-period entry acts only if it differs from the current period, so
				// selecting the active period again skips update().
				if (!mTimeperiod.equalsIgnoreCase("AllTime")) {
					mTimeperiod = "AllTime";
					mTimeperiodName = null;
					item.setChecked(true);
					update();
				}
				break;
			case R.id.mnuYesterday:
				if (!mTimeperiod.equalsIgnoreCase("Yesterday")) {
					mTimeperiod = "Yesterday";
					mTimeperiodName = getResources().getString(R.string.txtYesterday);
					item.setChecked(true);
					update();
				}
				break;
			case R.id.mnuLastWeek:
				if (!mTimeperiod.equalsIgnoreCase("LastWeek")) {
					mTimeperiod = "LastWeek";
					mTimeperiodName = getResources().getString(R.string.txtLastWeek);
					item.setChecked(true);
					update();
				}
				break;
			case R.id.mnuLastMonth:
				if (!mTimeperiod.equalsIgnoreCase("LastMonth")) {
					mTimeperiod = "LastMonth";
					mTimeperiodName = getResources().getString(R.string.txtLastMonth);
					item.setChecked(true);
					update();
				}
				break;
			case R.id.mnuLastYear:
				if (!mTimeperiod.equalsIgnoreCase("LastYear")) {
					mTimeperiod = "LastYear";
					mTimeperiodName = getResources().getString(R.string.txtLastYear);
					item.setChecked(true);
					update();
				}
				break;
			case R.id.mnuCustom:
				// The dialog reports its choice through onDialogPositiveClick, which then checks
				// the custom item stored in mLastItem.
				DialogFragment df = new CustomTimeperiodDialogFragment();
				df.show(getSupportFragmentManager(), "CustomDate");
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onDialogPositiveClick(String timeperiod, String name) {
		mTimeperiod = timeperiod;
		mTimeperiodName = name;
		mLastItem.setChecked(true);
		update();
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		switch (keyCode) {
			// The hardware menu key toggles the drawer instead of opening the options menu, and is
			// always reported as handled.
			case KeyEvent.KEYCODE_MENU:
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else {
			        mDrawerLayout.openDrawer(GravityCompat.START);
				}
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then steps the pager back one page; only on page 0
		// with the drawer closed does the activity handle Back normally.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
	        mDrawerLayout.closeDrawer(GravityCompat.START);
	        return;
		} else if (pager.getCurrentItem() > 0) {
			pager.setCurrentItem(pager.getCurrentItem() - 1);
			return;
		}
		super.onBackPressed();
	}
	
	/**
	 * Pages are described by mFragmentInfo, one record per page, and fragments are built from
	 * these records only when the pager asks getItem; mFragments, from the superclass, holds the
	 * fragments currently created.
	 */
	public class CardsFragmentPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Set by addFragment and cleared by getItemPosition the first time it answers
		 * POSITION_NONE.
		 */
		boolean update = false;
		
		class FragmentInfo {
			int fragmentType;
			Bundle bundle;
		}
		private ArrayList<FragmentInfo> mFragmentInfo = new ArrayList<FragmentInfo>();

		public CardsFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			
			FragmentInfo info = new FragmentInfo();
			Bundle bundle = new Bundle();
			bundle.putString("timeperiod", mTimeperiod);
			info.bundle = bundle;
			
			if (Database.getInstance(getApplicationContext()).hasGoodDatabase()) {
				// Type 0 is the cards page, 1 the contacts page and -1 a placeholder shown when
				// the database is not usable.
				info.fragmentType = 0;
			} else {
				info.fragmentType = -1;
			}
			mFragmentInfo.add(info);
		}
		
		public int getCurrentPosition() {
			return pager != null ? pager.getCurrentItem() : 0;
		}
		
		@Override
		public int getCount() {
			return mFragmentInfo.size();
		}
		
		@Override
		public Parcelable saveState() {
			// The superclass state is extended with the page records; for example, two pages add
			// "FragmentInfo.size"=2 and the keys fit0, fib0, fit1 and fib1.
			Bundle b = (Bundle)super.saveState();

			if (b != null) {
				b.putInt("FragmentInfo.size", mFragmentInfo.size());
				for (int i = 0; i < mFragmentInfo.size(); i++) {
					b.putInt("fit" + i, mFragmentInfo.get(i).fragmentType);
					b.putBundle("fib" + i, mFragmentInfo.get(i).bundle);
				}
			}
			
			return b;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			if (state != null) {
				Bundle bundle = (Bundle)state;
				// Setting the class loader lets the nested argument bundles be read back; the
				// records are rebuilt before the superclass sees the state.
				mFragmentInfo.clear();
				bundle.setClassLoader(FragmentActivity.this.getClassLoader());
				int size = bundle.getInt("FragmentInfo.size", 0);
				bundle.remove("FragmentInfo.size");
				for (int i = 0; i < size; i++) {
					FragmentInfo info = new FragmentInfo();
					info.fragmentType = bundle.getInt("fit" + i);
					info.bundle = bundle.getBundle("fib" + i);
					mFragmentInfo.add(info);
				}
				
				Iterator<String> iterator = bundle.keySet().iterator();
				ArrayList<String> removeIt = new ArrayList<String>();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Every key starting with "fi", which covers all "fit" and "fib" entries, is
					// removed so that only the superclass's own keys are left for it to restore.
					if (key.startsWith("fi"))
						removeIt.add(key);
				}
				for (String key : removeIt)
					bundle.remove(key);
				
				// Notifying before super.restoreState makes the page count match the restored
				// records.
				notifyDataSetChanged();
				
				super.restoreState(bundle, loader);
			}
		}
		
		@Override
		public BaseFragment getItem(int position) {
			BaseFragment b = null;
			
			// Maps the stored type to a fragment class; each new fragment gets its record's bundle
			// as arguments, so a period written to the bundle is seen when the page is created.
			switch (mFragmentInfo.get(position).fragmentType) {
				case 0:
					b = new CardsFragment();
					break;
				case 1:
					b = new ContactsFragment();
					break;
				case -1:
					b = new NoDatabaseFragment();
					break;
			}
			
			b.setArguments(mFragmentInfo.get(position).bundle);
			
			return b;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			BaseFragment fragment = null;

			// Like getPageSubtitle, this reads the fragment at the pager's current item rather
			// than at position, and returns null when that fragment has not been created yet.
			if (mFragments.size() > 0 && getCurrentPosition() < mFragments.size()) {
				fragment = (BaseFragment) mFragments.get(getCurrentPosition());
			}
			return (fragment != null) ? fragment.getTitle() : null;
		}
		
		/**
		 * Fetch the subtitle of the fragment at the current position
		 * @param position ignored
		 * @return fragment's subtitle
		 */
		public CharSequence getPageSubtitle(int position) {
			BaseFragment fragment = null;

			if (mFragments.size() > 0 && getCurrentPosition() < mFragments.size()) {
				fragment = (BaseFragment) mFragments.get(getCurrentPosition());
			}
			return (fragment != null) ? fragment.getSubtitle() : null;
		}
		
		@Override
		public int getItemPosition(Object object) {
			int result = POSITION_UNCHANGED;
			
			int index = mFragments.indexOf(object);
			// Only fragments after the current page can be reported as POSITION_NONE, and only
			// while the flag set by addFragment is still on; the flag is cleared on that first
			// answer.
			if (update && index > getCurrentPosition()) {
				result = POSITION_NONE;
				update = false;
			} 
				
			return result;
		}
		
		public void addFragment(int type, Bundle bundle) {
			// Example: with 4 pages and page 1 current, cur is 2, so records 2 and 3 are removed,
			// the pager is notified, and the new record is appended as page 2, giving 3 pages.
			int cur = getCurrentPosition() + 1;

			if (mFragmentInfo.size() > cur) {
				// Toss all fragments on and after new position
				do {
					mFragmentInfo.remove(cur);
				} while (mFragmentInfo.size() > cur);
			}
			
			// Update before adding!
			notifyDataSetChanged();
			
			// The earlier notifyDataSetChanged runs before the new record exists so the pager
			// drops the removed pages first; the flag then lets the following notify replace the
			// stale fragment after the current page.
			update = true;
			FragmentInfo info = new FragmentInfo();
			info.fragmentType = type;
			info.bundle = bundle;
			mFragmentInfo.add(info);
			
			notifyDataSetChanged();
		}
		
		public void updateTimeperiod(String timeperiod) {
			for (FragmentInfo fi : mFragmentInfo) {
				// The new period goes both into every stored record and into the arguments of live
				// fragments, so pages created or recreated later start with it.
				fi.bundle.putString("timeperiod", timeperiod);
			}
			for (Fragment f : mFragments) {
				if (f != null) {
					((BaseFragment)f).setTimeperiod(timeperiod);

					Bundle b = f.getArguments();
					if (b != null) b.putString("timeperiod", timeperiod);
				}
			}
			updateFragments();
		}
		
		public void updateFragments() {
			// Current page first, then its neighbours
			int[] delta = { 0, -1, 1 };
			for (int i = 0; i < delta.length; i++) {
				int pos = getCurrentPosition() + delta[i];
				// Skips neighbour positions outside the created fragments, such as -1 on the first
				// page.
				if (pos >= 0 && pos < mFragments.size()) {
					BaseFragment fragment = (BaseFragment) mFragments.get(pos);
					if (fragment != null) {
						fragment.update();
					}
				}
			}
		}
	}

	/**
	 * Saves the period and its name first, then pushes the period to every page and sets the
	 * subtitle; it runs after each period change, reload, dialog confirmation and resume.
	 */
	public void update() {
		SharedPreferences settings = getSharedPreferences("FragmentActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("timeperiod", mTimeperiod);
		editor.putString("timeperiodName", mTimeperiodName);
		editor.commit();
		
		adapter.updateTimeperiod(mTimeperiod);
		getSupportActionBar().setSubtitle(mTimeperiodName);
	}
	
	@Override
	public void onInteraction(int type, Bundle bundle) {
		// A period from the caller's bundle is kept; only a missing one is filled with the current
		// period.
		if (bundle == null) bundle = new Bundle();
		if (!bundle.containsKey("timeperiod")) {
			bundle.putString("timeperiod", mTimeperiod);
		}
		adapter.addFragment(type, bundle);
		// After addFragment the new page is always the last one, so this jumps to it.
		pager.setCurrentItem(adapter.getCount() - 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mnuRemoveAds:
				// The purchase flow starts only while the helper is not busy with another
				// asynchronous operation; each such click increments the stored "Clicks" count.
				if (!mHelper.mAsyncInProgress) {
					SharedPreferences settings = getSharedPreferences("CallToDonate", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					int clicks = settings.getInt("Clicks", 0) + 1;
					editor.putInt("Clicks", clicks);
					editor.commit();
					
					mCallToActionText = v.getTag() + ", kliks: " + Integer.toString(clicks);
					EasyTracker easyTracker = EasyTracker.getInstance(this);
					easyTracker.send(MapBuilder
						      .createEvent("Call to donate",
						                   "Klik",
						                   mCallToActionText,
						                   null)
						      .build()
					);
					
					// The product id passed here is the same string as SKU_PREMIUM, which the
					// purchase listener compares against.
					String premiumPurchase = "premium";
		    		mHelper.launchPurchaseFlow(this, premiumPurchase, RC_REQUEST, mPurchaseFinishedListener, null);
				}
				break;
			case R.id.mnuOverview:
				// Overview opens a cards page with no id, while Totals passes "#All"; the user and
				// group searches open contacts pages (type 1) with "#Users" or "#Groups".
				onInteraction(0, null);
				break;
			case R.id.mnuTotals:
				{
					Bundle bundle = new Bundle();
					bundle.putString("id", "#All");
					onInteraction(0, bundle);
				}
				break;
			case R.id.mnuFindUser:
				{
					Bundle bundle = new Bundle();
					bundle.putString("id", "#Users");
					bundle.putBoolean("show_all_contacts", true);
					onInteraction(1, bundle);
				}
				break;
			case R.id.mnuFindGroup:
				{
					Bundle bundle = new Bundle();
					bundle.putString("id", "#Groups");
					bundle.putBoolean("show_all_contacts", true);
					onInteraction(1, bundle);
				}
				break;
			case R.id.mnuShareApp:
				{
			    	String shareBody = "Interested in your WhatsApp Top 5? Download WhatStat now: https://play.google.com/store/apps/details?id=com.drabedex.whatstat";
			    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			    	sharingIntent.setType("text/plain");
			    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			    	startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.txtShare)));
				}   
				break;
			case R.id.mnuAbout:
				startActivity(new Intent(this, AboutActivity.class));
				break;
		}
	
		// The drawer is closed after any click, including ids the switch does not handle.
		mDrawerLayout.closeDrawers();		
	}
	
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // Returns early when the helper was disposed or the query failed, so premium state is then
        // left unchanged.
        @Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
           	if (mHelper == null || result.isFailure()) return;

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            // Premium is decided only by whether the inventory holds a purchase for SKU_PREMIUM;
            // without one, setPremium(false) shows the ad and the remove-ads entry.
            boolean isPremium = (premiumPurchase != null);
            setPremium(isPremium);
        }
    };
    
    // Label of the last call to action, sent along with the analytics events
    String mCallToActionText;
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
           	// On a failed or cancelled purchase nothing changes; only the premium SKU switches to
           	// premium mode and sends an event labelled with the last call-to-action text.
           	if (mHelper == null || result.isFailure()) return;
           
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // bought the premium upgrade!
                setPremium(true);

    			EasyTracker easyTracker = EasyTracker.getInstance(FragmentActivity.this.getApplicationContext());
    			easyTracker.send(MapBuilder
    				      .createEvent("Call to donate",
    				                   "Donatie",
    				                   mCallToActionText,
    				                   null)
    				      .build()
    			);    			
            }
        }
    };
    
    // SKU of the premium upgrade
    static final String SKU_PREMIUM = "premium";
}
