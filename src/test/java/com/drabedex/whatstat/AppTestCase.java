/*
 * Gives each Robolectric test a new simulated app process and a Joda-Time clock frozen at noon of
 * the current day, then puts the system clock back after the test. Subclasses open the main screen
 * through startMain, or through startMainWithSample, which first installs the sample WhatsApp
 * data. currentPage and texts then read the page on screen and its visible strings.
 */
package com.drabedex.whatstat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.Device;
import host.WhatsApp;

/**
 * A fresh app process for each test, with the clock at noon today (the periods end yesterday).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final long DAY = 86400000L;
	protected static final long HOUR = 3600000L;
	protected Application app;

	@Before
	public void newProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Device.newProcess();
		// Until systemClock runs, every Joda-Time call in the app reads this fixed instant instead
		// of the real time.
		DateTimeUtils.setCurrentMillisFixed(midnight() + 12 * HOUR);
	}

	@After
	public void systemClock() {
		// Without this reset, the frozen instant would carry over into any later code running in
		// the same JVM.
		DateTimeUtils.setCurrentMillisSystem();
	}

	protected static long midnight() {
		return new LocalDate().toDateTimeAtStartOfDay().getMillis();
	}

	/** The main screen of an app that has run before (the first run stored its Version). */
	protected FragmentActivity startMain() throws Exception {
		// Storing Version before the start sends FragmentActivity straight to the main screen.
		// Without it, StartTest shows the launch turning into LoadingActivity.
		app.getSharedPreferences("Global", 0).edit().putInt("Version", 1).commit();
		FragmentActivity activity = (FragmentActivity) Device.start(new Intent(app, FragmentActivity.class)).get();
		Device.settle();
		return activity;
	}

	protected FragmentActivity startMainWithSample() throws Exception {
		WhatsApp.install(app);
		return startMain();
	}

	protected static BaseFragment currentPage(FragmentActivity activity) {
		// Looks up the fragment in the adapter's list at the pager's current index, so it is the
		// page on screen.
		return (BaseFragment) activity.adapter.mFragments.get(activity.pager.getCurrentItem());
	}

	protected static List<String> texts(Activity activity) {
		return Device.texts(activity.getWindow().getDecorView());
	}
}
