/*
 * Checks the string keys that ObjectFetcher turns into strings, longs, dataset collections,
 * contacts, messages, media and bitmaps, using the small backup that DatabaseTest writes. Before
 * each test that backup is written, the database is opened and its contacts are loaded, and only
 * then is the fetcher taken, so its queries read that data. A key is a slash-separated path: a
 * query name, a contact id or a tag such as #Users, a period given by name or as two millisecond
 * bounds, and then optional modifiers that sort, trim or format the result. The last test drives
 * the loads that are bound to a view, and uses Device.settle to let their background work finish.
 */
package com.drabedex.whatstat.cache;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.TextView;

import com.drabedex.whatstat.App;
import com.drabedex.whatstat.AppTestCase;
import com.drabedex.whatstat.R;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.view.graph.LineChartView;
import com.drabedex.whatstat.view.graph.PieChartView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import host.Device;

import static com.drabedex.whatstat.database.DatabaseTest.A;
import static com.drabedex.whatstat.database.DatabaseTest.G;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The query API on DatabaseTest's small backup, with the clock at noon: the periods end yesterday.
 */
public class ObjectFetcherTest extends AppTestCase {
	ObjectFetcher fetcher;

	@Before
	public void load() throws Exception {
		com.drabedex.whatstat.database.DatabaseTest.open(app);
		fetcher = ObjectFetcher.getInstance(app);
	}

	/**
	 * Builds a TotalValue key whose last segment is a plural resource id, so the count comes back
	 * as formatted text such as "2 messages".
	 */
	private String total(String id, String period) {
		return fetcher.loadString("Messagecount/" + id + "/" + period + "/TotalValue/" + R.plurals.messages);
	}

	/**
	 * Joins each dataset's short label and count, as in "Anna=6". DatabaseTest's counts helper
	 * uses the long label instead, as in "Anna de Vries".
	 */
	static String labels(DatasetCollection collection) {
		String result = "";
		for (int i = 0; i < collection.datasets.length; i++)
			result += collection.datasets[i].label + "=" + collection.datasets[i].data + " ";
		return result.trim();
	}

	@Test
	public void namedPeriodsEndYesterday() {
		assertEquals("2 messages", total("#Users", "Yesterday"));
		// LastWeek covers days 1 to 7: two messages on day 1, four on day 2 and one on day 3 make
		// 7. Day 9 joins with LastMonth, and Daan's day 100 joins with LastYear.
		assertEquals("7 messages", total("#Users", "LastWeek"));
		assertEquals("8 messages", total("#Users", "LastMonth"));
		assertEquals("9 messages", total("#Users", "LastYear"));
		assertEquals("9 messages", total("#Users", "AllTime"));
		// Two explicit bounds select day 2 alone, where Anna has four messages.
		assertEquals("4 messages", total("#Users", (midnight() - 2 * DAY) + "/" + (midnight() - DAY - 1000)));
		assertEquals("0 messages", total(A, "Yesterday"));
		assertEquals(Long.valueOf(midnight() - 100 * DAY + 12 * HOUR), fetcher.loadLong("FirstDate/#All"));
	}

	@Test
	public void modifiersSortAndTrim() {
		// Top5 keeps the five largest of Anna's six words, so good=1 drops out; Top25 keeps all
		// six.
		assertEquals("hello=3 how=1 are=1 you=1 fine=1", labels(fetcher.loadDatasetCollection("WordCount/" + A + "/AllTime/Top5")));
		assertEquals(6, fetcher.loadDatasetCollection("WordCount/" + A + "/AllTime/Top25").datasets.length);
		assertEquals("Anna=6 Daan=1 Eva=2", labels(fetcher.loadDatasetCollection("ContactsContactedWith/#Users/AllTime/SortByName")));
		assertEquals("Anna=6 Eva=2 Daan=1", labels(fetcher.loadDatasetCollection("ContactsContactedWith/#Users/AllTime/SortByData")));
		// Days 3 to 1 give three buckets holding 1, 4 and 0. With SortByData only two remain, and
		// an unknown modifier leaves the result unchanged.
		String days = "MessagecountPerDay/" + A + "/" + (midnight() - 3 * DAY) + "/" + (midnight() - 1);
		assertEquals(3, fetcher.loadDatasetCollection(days).datasets.length);
		assertEquals(2, fetcher.loadDatasetCollection(days + "/SortByData").datasets.length);
		assertEquals(3, fetcher.loadDatasetCollection(days + "/Unknown").datasets.length);
		// A key with no period yields no collection.
		assertNull(fetcher.loadDatasetCollection("Messagecount/#Users"));
	}

	@Test
	public void stringModifiers() {
		String days = "MessagecountPerDay/" + A + "/" + (midnight() - 3 * DAY) + "/" + (midnight() - 1);
		// On the same buckets (1, 4, 0), the longest run of days with messages is 2, and Count
		// gives the number of buckets.
		assertEquals("2", fetcher.loadString(days + "/LongestStreak"));
		assertEquals("3", fetcher.loadString(days + "/Count"));
		// HighestValue names the hour bucket, not its count: hour 10 holds three of Anna's
		// messages, one on day 9 and two on day 2.
		assertEquals("10", fetcher.loadString("MessagecountPerHourCumulative/" + A + "/AllTime/HighestValue"));
		// Anna sent 5 of the 6 messages in her chat; 5/6 is about 83.3, shown as 83%.
		assertEquals("83%", fetcher.loadString("Messagecount/" + A + "/AllTime/FirstPercentage"));
		// You 1 x 2.0 s and the others 2 x 0.25 s: under a minute.
		assertEquals("0 h 0 min", fetcher.loadString("Messagecount/" + G + "/AllTime/SpentTime"));
		// An unknown string modifier yields "?".
		assertEquals("?", fetcher.loadString("Messagecount/" + G + "/AllTime/Unknown"));
		assertEquals("Anna", fetcher.loadString("Contact/" + A + "/FirstName"));
		assertEquals("Family", fetcher.loadString("Contact/" + G + "/Name"));
		assertTrue(fetcher.loadString("LastDate/" + A + "/AllTime/" + R.string.txtCatchUpDate).startsWith("Your last message was on "));
		// Anna wrote nothing yesterday, so there is no last date.
		assertNull(fetcher.loadString("LastDate/" + A + "/Yesterday"));
		// A one-day period is described by a single date; a longer period is described as a range.
		assertTrue(fetcher.loadString("Timeperiod/#Users/Yesterday/EllapsedTime/").startsWith("Sent and received on "));
		assertTrue(fetcher.loadString("Timeperiod/#Users/LastWeek/EllapsedTime/").contains(" to "));
	}

	@Test
	public void contactsMessagesAndMedia() {
		Database.Contact anna = Database.Contact.getContact(A);
		// CleanAndSort returns three of the four users that the database counts.
		assertEquals(3, fetcher.loadContactArray("Contacts/#Users/CleanAndSort").length);
		// Sorting by name puts the number-only name first, because '+' comes before letters.
		assertEquals("+31610000007", fetcher.loadContactArray("Contacts/#Users/SortByName")[0].getName());
		assertArrayEquals(new Object[]{Database.Contact.getContact(G)}, fetcher.loadContactArray("MemberOfGroups/" + A));
		assertEquals(anna, fetcher.loadContactArray("Groupmembers/" + G)[0]);
		// Daan, silent for 100 days, is the contact to catch up with.
		assertEquals("Daan Bakker", fetcher.loadContactArray("CatchUpContact/#Users")[0].getName());
		assertEquals(3, fetcher.loadContactArray("Contacts/#Tags").length);

		assertEquals("Good", fetcher.loadMessageArray("LastMessage/" + A + "/AllTime")[0].data);
		// The Extra modifier still yields Anna's first message.
		assertEquals("Hello", fetcher.loadMessageArray("FirstMessageCombined/" + A + "/AllTime/Extra")[0].data);
		// The only media row is Anna's image, so it appears for #All and for her chat, but not for
		// groups or as a video.
		assertEquals(1, fetcher.loadMediaArray("Image/#All/AllTime").length);
		assertEquals(1, fetcher.loadMediaArray("Media/" + A + "/AllTime").length);
		assertEquals(0, fetcher.loadMediaArray("Media/#Groups/AllTime").length);
		assertEquals(0, fetcher.loadMediaArray("Video/#All/AllTime").length);
	}

	@Test
	public void bitmapsComeFromFilesWithBracedPathsAndAreResized() throws Exception {
		// The file is named after Anna's number without its suffix, which is where the Avatar/
		// keys below find her picture.
		File file = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Profile Pictures/31610000001.jpg");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		// The braces let the path keep its slashes. The asserts show that the two numbers after it
		// are the height and then the width.
		Bitmap resized = fetcher.loadBitmap("File/{" + file.getPath() + "}/32/64");
		assertEquals(32, resized.getHeight());
		assertEquals(64, resized.getWidth());
		// Without a size the avatar keeps its 200-pixel width; with 50 it is 50 wide. The group
		// has no picture file, so its avatar is null.
		assertEquals(200, fetcher.loadBitmap("Avatar/" + A).getWidth());
		assertEquals(50, fetcher.loadBitmap("Avatar/" + A + "/50").getWidth());
		assertNull(fetcher.loadBitmap("Avatar/" + G));
	}

	@Test
	public void viewsShowTheNewestKeyAndCanAskAgain() throws Exception {
		// Reused views: the older key's task ends after the newer key came from memory.
		ObjectFetcher cached = ((App) app).getObjectFetcher();
		TextView row = new TextView(app);
		cached.loadString("Contact/" + G + "/Name", row);
		Device.settle();
		// The group's name is already cached from the first load. Anna's key starts a task, and
		// the group's key is then answered from memory, so the row must still read Family after
		// Anna's task ends.
		cached.loadString("Contact/" + A + "/Name", row);
		cached.loadString("Contact/" + G + "/Name", row);
		Device.settle();
		assertEquals("Family", row.getText().toString());
		PieChartView pie = new PieChartView(app);
		String users = "ContactsContactedWith/#Users/AllTime/Top5";
		cached.loadDatasetCollection(users, pie);
		Device.settle();
		cached.loadDatasetCollection("WordCount/" + A + "/AllTime/Top5", pie);
		cached.loadDatasetCollection(users, pie);
		Device.settle();
		// The users chart ranks Anna first, with 6.
		assertTrue(((TextView) pie.getChildAt(0)).getText().toString().startsWith("Anna"));

		// A chart that keeps its collections may ask again for a key that gave nothing.
		LineChartView chart = new LineChartView(app);
		chart.setRetainDatasetCollections(true);
		// Messagecount/#Users has no period and yields nothing; once settled, the chart must hold
		// no pending worker task for that key.
		fetcher.loadDatasetCollection("Messagecount/#Users", chart);
		Device.settle();
		assertTrue(chart.getDatasetCollectionWorkerTasks().isEmpty());
	}
}
