/*
 * Drives the main screen with the sample WhatsApp data loaded. It covers the overview cards, the
 * pages opened from tiles and lists, the drawer and menus, and the page history under back and
 * recreate. It also covers the chosen period, share mode, reload of a newer backup, ads and
 * purchases, and the daily preloader alarm. click settles the device and then animates, select
 * settles, and pressMenuKey only animates, so assertions see the drawer and pages in their final
 * state.
 */
package com.drabedex.whatstat;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drabedex.whatstat.baseview.ObjectView;
import com.drabedex.whatstat.cards.CardStack;
import com.drabedex.whatstat.cards.CatchUpRandomCard;
import com.drabedex.whatstat.cards.LoadingCard;
import com.drabedex.whatstat.cards.RefreshCard;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.util.IabHelper;
import com.drabedex.whatstat.view.BottomAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import host.Device;
import host.WhatsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {
	/**
	 * Returns the first card on the current page that is an instance of type, or null. The cast
	 * throws if the current page is not a CardsFragment.
	 */
	private static <T> T card(FragmentActivity activity, Class<T> type) {
		for (ObjectView card : ((CardsFragment) currentPage(activity)).mCards) {
			if (type.isInstance(card))
				return type.cast(card);
		}
		return null;
	}

	/**
	 * Settles before animating, so the click's work is done before the drawer is drawn through its
	 * slide.
	 */
	private static void click(FragmentActivity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		Device.settle();
		animate(activity);
	}

	/** Lets the drawer slide: it moves as its window is drawn, frame by frame. */
	private static void animate(FragmentActivity activity) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Forty steps of 16 ms move the main looper on by 640 ms, drawing the whole window after
		// each step.
		for (int frame = 0; frame < 40; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	private static void pressMenuKey(FragmentActivity activity) {
		// Calls onKeyDown directly rather than dispatching through the window. No settle follows,
		// only the frames that let the drawer open.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		animate(activity);
	}

	private static void select(FragmentActivity activity, int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		Device.settle();
	}

	@Test
	public void overviewShowsTheTagCardsAndACatchUp() throws Exception {
		FragmentActivity activity = startMainWithSample();
		List<String> texts = texts(activity);
		// The group and user cards each show a top entry with its count and a link giving the
		// total number of contacts: 6 groups and 7 users.
		assertTrue(texts.contains("Groups") && texts.contains("Family · 128 messages") && texts.contains("View all 6 groups"));
		assertTrue(texts.contains("Users") && texts.contains("987 messages") && texts.contains("View all 7 users"));
		// Bram sits exactly two strings after Anna's line, which pins their order in the card.
		assertEquals(texts.indexOf("Anna de Vries · 601 messages") + 2, texts.indexOf("Bram"));
		assertTrue(texts.contains("Daan Bakker") && texts.contains(app.getString(R.string.btnSendMessage)));
		assertTrue(texts.toString().contains("Your last message was on"));

		RefreshCard help = card(activity, RefreshCard.class);
		assertEquals(View.VISIBLE, help.getVisibility());
		// The OK button hides the card and stores "seen" under the RefreshCard preferences.
		help.findViewById(R.id.btnOK).performClick();
		assertEquals(View.GONE, help.getVisibility());
		assertTrue(app.getSharedPreferences("RefreshCard", 0).getBoolean("seen", false));
	}

	@Test
	public void theLoadingCardFollowsBroadcastsAfterBeingAddedAgain() throws Exception {
		FragmentActivity activity = startMainWithSample();
		LoadingCard loading = card(activity, LoadingCard.class);
		ViewGroup parent = (ViewGroup) loading.getParent();
		// Detaches and reattaches the card twice before the broadcast, so the check shows it still
		// receives broadcasts after being added again.
		for (int i = 0; i < 2; i++) {
			parent.removeView(loading);
			parent.addView(loading);
		}
		// Action 2 is the value that makes the card visible, as the assertion below expects.
		app.sendBroadcast(new Intent("com.drabedex.whatstat.loading").addCategory(Intent.CATEGORY_DEFAULT).putExtra("action", 2));
		Device.settle();
		assertEquals(View.VISIBLE, loading.getVisibility());
	}

	@Test
	public void aStackWithoutDataTakesNoRoom() throws Exception {
		// A stack built by hand has no data. Measured at exactly 540 px wide with unbounded
		// height, it must come out 0 px tall.
		CardStack stack = new CardStack(startMainWithSample(), 0);
		stack.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(0, stack.getMeasuredHeight());
	}

	@Test
	public void aTopTileOpensTheContactPage() throws Exception {
		FragmentActivity activity = startMainWithSample();
		// Child 1 is the stack's top card; its first top5 tile is the contact with the most
		// messages, Anna.
		ViewGroup top5 = (ViewGroup) ((ViewGroup) card(activity, CardStack.class).getChildAt(1)).findViewById(R.id.top5View);
		top5.getChildAt(0).performClick();
		Device.settle();

		// The contact page is added after the overview at index 0, so the pager moves to 1.
		assertEquals(1, activity.pager.getCurrentItem());
		assertEquals("31610000001@s.whatsapp.net", currentPage(activity).getContactId());
		assertEquals("Anna de Vries", activity.getSupportActionBar().getTitle());
		List<String> texts = texts(activity);
		assertTrue(texts.contains("601 messages"));
		assertTrue(texts.containsAll(java.util.Arrays.asList("Member of groups", "Family", "Book club", "Holiday")));
		assertTrue(texts.containsAll(java.util.Arrays.asList("Messages per weekday", "Messages", "Message history")));
	}

	@Test
	public void theCatchUpCardOpensAnOldContact() throws Exception {
		FragmentActivity activity = startMainWithSample();
		card(activity, CatchUpRandomCard.class).findViewById(R.id.btnViewContact).performClick();
		Device.settle();

		assertEquals("31610000004@s.whatsapp.net", currentPage(activity).getContactId());
		// The sample holds no photo for this contact, so the page shows the missing-photo text.
		assertTrue(texts(activity).contains(app.getString(R.string.txtPhotoMissing)));
		assertTrue(texts(activity).toString().contains("Your last message was on"));
	}

	@Test
	public void totalsPageAddsUsersAndGroups() throws Exception {
		FragmentActivity activity = startMainWithSample();
		click(activity, R.id.mnuTotals);
		// "#All" is the id of the totals page. Its 1304 messages sum the sample's users and
		// groups.
		assertEquals("#All", currentPage(activity).getContactId());
		assertEquals("Totals", activity.getSupportActionBar().getTitle());
		assertTrue(texts(activity).contains("1304 messages"));
	}

	private static ListView list(FragmentActivity activity) {
		// The ListView is the first child of the fragment's mDatasetListView.
		return (ListView) ((ContactsFragment) currentPage(activity)).mDatasetListView.getChildAt(0);
	}

	@Test
	public void viewAllListsTheUsersByCountThenByName() throws Exception {
		FragmentActivity activity = startMainWithSample();
		card(activity, CardStack.class).getChildAt(1).findViewById(R.id.btnViewTotalContacts).performClick();
		Device.settle();
		assertEquals(ContactsFragment.class, currentPage(activity).getClass());
		// Count order puts Anna, with 601 messages, first.
		assertEquals("Anna de Vries", ((Dataset) list(activity).getAdapter().getItem(0)).longlabel);
		assertEquals(7, list(activity).getAdapter().getCount());

		select(activity, R.id.mnuSort);
		// Name order puts the number label first, because '+' sorts before letters.
		assertEquals("+31610000007", ((Dataset) list(activity).getAdapter().getItem(0)).longlabel);
	}

	@Test
	public void findGroupListsAllGroupsAndOpensOne() throws Exception {
		FragmentActivity activity = startMainWithSample();
		click(activity, R.id.mnuFindGroup);
		ListView list = list(activity);
		// "Book club" is first among the groups: alphabetically it comes before Family and
		// Holiday.
		assertEquals("Book club", ((Dataset) list.getAdapter().getItem(0)).longlabel);
		// Clicks position 0 without a view, which opens the first group.
		list.performItemClick(null, 0, 0);
		Device.settle();
		assertEquals("31610000100-4@g.us", currentPage(activity).getContactId());
		assertTrue(texts(activity).contains("Group members"));
	}

	@Test
	public void thePeriodChangesThePagesAndSurvivesARestart() throws Exception {
		FragmentActivity activity = startMainWithSample();
		select(activity, R.id.mnuLastWeek);
		assertEquals("Last week", activity.getSupportActionBar().getSubtitle());
		// The all-time count of 987 no longer appears once the period is last week.
		assertFalse(texts(activity).contains("987 messages"));
		// Anna writes every day and you every other day; Femke, +7, Bram, Carla and Eva now and then.
		assertTrue(texts(activity).contains("Anna de Vries · 11 messages"));

		// A second activity instance has to read the chosen period back, so the period must have
		// been stored.
		FragmentActivity again = (FragmentActivity) Device.start(new Intent(app, FragmentActivity.class)).get();
		Device.settle();
		assertEquals("Last week", again.getSupportActionBar().getSubtitle());
		assertTrue(texts(again).contains("Anna de Vries · 11 messages"));
	}

	@Test
	public void drawerMenuKeyAndBackStepThroughThePages() throws Exception {
		FragmentActivity activity = startMainWithSample();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		pressMenuKey(activity);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));

		click(activity, R.id.mnuTotals);
		click(activity, R.id.mnuFindUser);
		// Totals and Find user pages follow the overview at 0, so Find user is at index 2.
		assertEquals(2, activity.pager.getCurrentItem());
		// Back moves the pager one page back without removing the later page.
		activity.onBackPressed();
		Device.settle();
		assertEquals(1, activity.pager.getCurrentItem());

		// A new page after stepping back replaces the pages after the current one.
		click(activity, R.id.mnuOverview);
		// Opening a page from index 1 drops Find user and appends a new overview, leaving
		// overview, totals, overview.
		assertEquals(3, activity.adapter.getCount());
		assertEquals(CardsFragment.class, currentPage(activity).getClass());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		animate(activity);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// With the drawer open, back closes it first and the pager stays at 2.
		activity.onBackPressed();
		animate(activity);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertEquals(2, activity.pager.getCurrentItem());
	}

	@Test
	public void thePageHistorySurvivesARecreate() throws Exception {
		WhatsApp.install(app);
		app.getSharedPreferences("Global", 0).edit().putInt("Version", 1).commit();
		// The controller is kept so that recreate rebuilds this same activity from its saved
		// state.
		org.robolectric.android.controller.ActivityController<? extends android.app.Activity> controller = Device.start(new Intent(app, FragmentActivity.class));
		Device.settle();
		click((FragmentActivity) controller.get(), R.id.mnuTotals);
		click((FragmentActivity) controller.get(), R.id.mnuFindGroup);

		FragmentActivity activity = (FragmentActivity) controller.recreate().get();
		Device.settle();
		// After recreate, the three pages and index 2 come back, and back still steps to the
		// totals page.
		assertEquals(3, activity.adapter.getCount());
		assertEquals(2, activity.pager.getCurrentItem());
		assertEquals("#Groups", currentPage(activity).getContactId());
		activity.onBackPressed();
		Device.settle();
		assertEquals("#All", currentPage(activity).getContactId());
	}

	@Test
	public void drawerSharesTheAppAndOpensAbout() throws Exception {
		FragmentActivity activity = startMainWithSample();
		click(activity, R.id.mnuShareApp);
		Intent chooser = Device.nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share app starts a chooser that wraps a text/plain send intent.
		assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		click(activity, R.id.mnuAbout);
		Intent about = Device.nextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// The About text is filled in with the app name and version "1.0".
		assertTrue(texts(Device.start(about).get()).contains(app.getString(R.string.txtAbout, app.getString(R.string.app_name), "1.0")));
	}

	@Test
	public void shareModeSharesAnImageOfTheTappedCard() throws Exception {
		FragmentActivity activity = startMainWithSample();
		select(activity, R.id.mnuShare);
		// In a stack a back card comes forward; the top card shares.
		CardStack stack = card(activity, CardStack.class);
		View back = stack.getChildAt(0);
		back.performClick();
		assertEquals(back, stack.getChildAt(1));
		assertNull(Device.nextStartedActivity());
		back.performClick();
		assertEquals(Intent.ACTION_CHOOSER, Device.nextStartedActivity().getAction());

		CatchUpRandomCard catchUp = card(activity, CatchUpRandomCard.class);
		catchUp.performClick();

		Intent chooser = Device.nextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		// The card is saved as a non-empty file and passed as a PNG through EXTRA_STREAM.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		((CardsFragment) currentPage(activity)).endShareMode();
		catchUp.performClick();
		assertNull(Device.nextStartedActivity());
	}

	@Test
	public void reloadIsOfferedForANewerBackupAndReadsIt() throws Exception {
		FragmentActivity activity = startMainWithSample();
		// A fresh RoboMenu for each check, so the item's visibility reflects the state at that
		// call.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.mnuReload).isVisible());

		// Writes a backup from the sample SQL with its WHERE condition narrowed, so after reload
		// the totals page shows only 5 messages.
		File backup = WhatsApp.writeBackup(app, WhatsApp.sample().replace("WHERE n < 400", "WHERE n < 1"), "msgstore.db.crypt.new");
		// One minute past the real time, since java.io uses the system clock, not the frozen Joda
		// clock, so the file counts as newer.
		backup.setLastModified(System.currentTimeMillis() + 60000);
		// The old backup is deleted first so that renaming the new file onto its name can succeed.
		new File(Environment.getExternalStorageDirectory(), "WhatsApp/Databases/msgstore.db.crypt").delete();
		assertTrue(backup.renameTo(new File(backup.getParent(), "msgstore.db.crypt")));
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.mnuReload).isVisible());

		select(activity, R.id.mnuReload);
		click(activity, R.id.mnuTotals);
		assertTrue(texts(activity).toString(), texts(activity).contains("5 messages"));
	}

	@Test
	public void theAdFailsToFillSoTheDonateButtonStartsThePurchase() throws Exception {
		FragmentActivity activity = startMainWithSample();
		// With the ad unfilled, the BottomAd's first child is a donate button carrying the
		// mnuRemoveAds id.
		assertTrue(activity.mAd instanceof BottomAd);
		View donate = ((ViewGroup) activity.mAd).getChildAt(0);
		assertEquals(R.id.mnuRemoveAds, donate.getId());
		// Before any purchase, the click logs a "Klik" hit and the ad stays.
		donate.performClick();
		Device.settle();
		assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("&ea=Klik"));
		assertTrue(activity.mAd != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mnuRemoveAds).getVisibility());

		// Once the purchase is recorded, the same click removes the ad and logs "Donatie".
		IabHelper.recordPurchase("premium");
		donate.performClick();
		Device.settle();
		assertNull(activity.mAd);
		assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("&ea=Donatie"));
	}

	@Test
	public void premiumHidesTheAdAndRemoveAds() throws Exception {
		// The purchase is recorded before the start, so the screen opens with no ad and a hidden
		// remove-ads item.
		IabHelper.recordPurchase("premium");
		FragmentActivity activity = startMainWithSample();
		assertNull(activity.mAd);
		assertEquals(View.GONE, activity.findViewById(R.id.mnuRemoveAds).getVisibility());
	}

	@Test
	public void theDailyPreloaderRefillsTheCacheAndRecordsTheVersion() throws Exception {
		startMainWithSample();
		// Starting the main screen schedules an alarm that repeats daily at 5 o'clock and targets
		// PreloaderService.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(5, new org.joda.time.DateTime(alarm.getTriggerAtMs()).getHourOfDay());
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PreloaderService.class.getName(), service.getComponent().getClassName());

		// Version is reset to 0 so that the service writing 1 can be seen.
		app.getSharedPreferences("Global", 0).edit().putInt("Version", 0).commit();
		PreloaderService preloader = Robolectric.buildService(PreloaderService.class, service).create().get();
		// buildService(...).create() only creates the service, so onStartCommand is called by
		// hand. The service is then expected to stop itself.
		preloader.onStartCommand(service, 0, 1);
		Device.settle();
		assertEquals(1, app.getSharedPreferences("Global", 0).getInt("Version", 0));
		assertTrue(shadowOf(preloader).isStoppedBySelf());
	}
}
