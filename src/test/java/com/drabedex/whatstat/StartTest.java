/*
 * Covers what launching FragmentActivity leads to. With WhatsApp installed and no stored Version,
 * LoadingActivity loads the data, stores Version 1 and starts the main screen. With nothing
 * readable, ThankYouActivity opens. A database without messages gives NoDatabaseFragment. Also
 * checks how the loading screen reacts to progress broadcasts, its message when WhatsApp is
 * missing, and the Analytics hits of the donation buttons.
 */
package com.drabedex.whatstat;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import host.Device;
import host.WhatsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {
	@Test
	public void firstRunLoadsThenOpensTheMainScreen() throws Exception {
		WhatsApp.install(app);
		// The activity that comes up is a LoadingActivity, even though FragmentActivity was the
		// one launched.
		Activity loading = Device.start(new Intent(app, FragmentActivity.class)).get();
		assertEquals(LoadingActivity.class, loading.getClass());
		Device.settle();

		// Once loading completes, the loading screen finishes itself, starts FragmentActivity and
		// stores Version 1.
		assertTrue(loading.isFinishing());
		Intent next = Device.nextStartedActivity();
		assertEquals(FragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, app.getSharedPreferences("Global", 0).getInt("Version", 0));

		Activity main = Device.start(next).get();
		Device.settle();
		assertTrue(texts(main).contains("Anna de Vries · 601 messages"));
	}

	@Test
	public void slidesShowTheLoadingProgress() throws Exception {
		WhatsApp.install(app);
		Activity loading = Device.start(new Intent(app, LoadingActivity.class)).get();
		Device.settle();
		// Action 2 switches the text to loading contacts; action 3 with progress 40 moves the bar
		// to 40.
		app.sendBroadcast(new Intent("com.drabedex.whatstat.loading").addCategory(Intent.CATEGORY_DEFAULT).putExtra("action", 2));
		app.sendBroadcast(new Intent("com.drabedex.whatstat.loading").addCategory(Intent.CATEGORY_DEFAULT).putExtra("action", 3).putExtra("progress", 40));
		Device.settle();
		assertTrue(texts(loading).contains(app.getString(R.string.txtLoadingContacts)));
		assertEquals(40, ((ProgressBar) loading.findViewById(R.id.progressBar)).getProgress());
	}

	@Test
	public void withoutWhatsAppTheLoadingScreenSaysSo() throws Exception {
		// Nothing is installed, so the message is shown right after the start, with no settle.
		Activity loading = Device.start(new Intent(app, LoadingActivity.class)).get();
		assertTrue(texts(loading).contains(app.getString(R.string.txtWhatsappNotInstalled)));
	}

	@Test
	public void withoutAReadableBackupTheDonationScreenOpens() throws Exception {
		// Nothing is installed and no Version is stored, so the launch ends on the donation
		// screen.
		Activity activity = Device.start(new Intent(app, FragmentActivity.class)).get();
		assertEquals(ThankYouActivity.class, activity.getClass());
	}

	@Test
	public void donationButtonsStartTheirPurchases() throws Exception {
		Activity activity = Device.start(new Intent(app, ThankYouActivity.class)).get();
		// Each button logs its own label. Matching "Click," with the comma keeps it apart from
		// Click1 and Click2.
		for (int id : new int[]{R.id.btnThankMe, R.id.btnThankMe1, R.id.btnThankMe2})
			((Button) activity.findViewById(id)).performClick();
		String hits = ShadowLog.getLogsForTag("Analytics").toString();
		assertTrue(hits.contains("&ea=Click,") && hits.contains("&ea=Click1") && hits.contains("&ea=Click2"));
		// No purchase completes, so no "Donation" hit is logged.
		assertTrue(!hits.contains("Donation"));
	}

	@Test
	public void aDatabaseWithoutMessagesGivesTheNoDatabasePage() throws Exception {
		WhatsApp.install(app);
		// This backup holds only a chat_list table, with no messages.
		WhatsApp.writeBackup(app, "CREATE TABLE chat_list (_id INTEGER, key_remote_jid TEXT, subject TEXT);", "msgstore.db.crypt");
		FragmentActivity activity = startMain();
		assertEquals(NoDatabaseFragment.class, currentPage(activity).getClass());
		assertTrue(texts(activity).contains(app.getString(R.string.txtNoDatabase)));
	}
}
