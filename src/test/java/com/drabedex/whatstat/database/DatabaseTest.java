/*
 * Checks Database's queries directly on a small message store written from SQL. The open helper
 * installs WhatsApp with its sample backup, overwrites that backup with the SQL here, then opens
 * the database and loads contacts; ObjectFetcherTest reuses this helper, so changing a row here
 * changes that test's expected numbers too. Timestamps are offsets from today's local midnight,
 * which is passed in as ?1, so the per-day counts stay the same whatever day the tests run. The
 * queries take a contact id or a tag (#Users, #Groups, #All) and a millisecond range; an end of
 * Long.MAX_VALUE takes in every message.
 */
package com.drabedex.whatstat.database;

import com.drabedex.whatstat.AppTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import host.WhatsApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * On a small backup: Anna (A) chats in private and in the group, Eva has two numbers, +31610000007
 * is in no address book, Daan wrote 100 days ago. Day n is n days before today.
 */
public class DatabaseTest extends AppTestCase {
	/**
	 * The sample's contact ids: Anna, Daan, Eva's two numbers, the number no address book knows,
	 * and the group.
	 */
	public static final String A = "31610000001@s.whatsapp.net", D = "31610000004@s.whatsapp.net", E5 = "31610000005@s.whatsapp.net",
			E6 = "31610000006@s.whatsapp.net", N7 = "31610000007@s.whatsapp.net", G = "g1@g.us";
	/**
	 * There are thirteen message rows. The group row with status 6 and no text is left out of
	 * every count asserted here, so #All totals 12, users 9 (Anna 6, Eva 2, Daan 1) and groups 3.
	 * In group rows, remote_resource names the sender.
	 */
	static final String SQL = "CREATE TABLE messages (_id INTEGER PRIMARY KEY, key_remote_jid TEXT, key_from_me INTEGER, status INTEGER, data TEXT,"
			+ " timestamp INTEGER, media_wa_type TEXT, media_name TEXT, remote_resource TEXT, thumb_image TEXT);\n"
			+ "CREATE TABLE chat_list (_id INTEGER PRIMARY KEY, key_remote_jid TEXT, subject TEXT);\n"
			+ "INSERT INTO chat_list (key_remote_jid, subject) VALUES ('" + G + "', 'Family');\n"
			+ "INSERT INTO messages (key_remote_jid, key_from_me, status, data, timestamp, media_wa_type, media_name, remote_resource) VALUES"
			+ " ('" + A + "', 0, 0, 'Hello', ?1 - 9 * 86400000 + 10 * 3600000, NULL, NULL, NULL),"
			+ " ('" + A + "', 0, 0, NULL, ?1 - 3 * 86400000 + 12 * 3600000, '1', 'IMG.jpg', NULL),"
			+ " ('" + A + "', 0, 0, 'Hello hello', ?1 - 2 * 86400000 + 10 * 3600000, NULL, NULL, NULL),"
			+ " ('" + A + "', 0, 0, 'how are you', ?1 - 2 * 86400000 + 10 * 3600000 + 60000, NULL, NULL, NULL),"
			+ " ('" + A + "', 1, 0, 'Fine', ?1 - 2 * 86400000 + 11 * 3600000, NULL, NULL, NULL),"
			+ " ('" + A + "', 0, 0, 'Good', ?1 - 2 * 86400000 + 16 * 3600000, NULL, NULL, NULL),"
			+ " ('" + E5 + "', 0, 0, 'Hi', ?1 - 86400000 + 8 * 3600000, NULL, NULL, NULL),"
			+ " ('" + E6 + "', 1, 0, 'Hi Eva', ?1 - 86400000 + 9 * 3600000, NULL, NULL, NULL),"
			+ " ('" + D + "', 0, 0, 'Long ago', ?1 - 100 * 86400000 + 12 * 3600000, NULL, NULL, NULL),"
			+ " ('" + G + "', 0, 6, NULL, ?1 - 2 * 86400000 + 17 * 3600000, NULL, NULL, NULL),"
			+ " ('" + G + "', 0, 0, 'Dinner?', ?1 - 2 * 86400000 + 18 * 3600000, NULL, NULL, '" + A + "'),"
			+ " ('" + G + "', 0, 0, 'Yes', ?1 - 2 * 86400000 + 18 * 3600000 + 60000, NULL, NULL, '" + N7 + "'),"
			+ " ('" + G + "', 1, 0, 'Ok', ?1 - 2 * 86400000 + 19 * 3600000, NULL, NULL, NULL);\n";

	Database db;

	/** Writes the small backup and loads it as the app does on its first run. */
	public static Database open(android.content.Context context) throws Exception {
		// install must run first: it installs the package, mounts storage, registers the contacts
		// provider and writes the sample backup, which the next line replaces.
		WhatsApp.install(context);
		WhatsApp.writeBackup(context, SQL, "msgstore.db.crypt");
		Database db = Database.getInstance(context);
		// Open must report success; loadContacts then names the contacts from the phone's address
		// book.
		assertTrue(db.Open());
		db.loadContacts();
		return db;
	}

	@Before
	public void load() throws Exception {
		db = open(app);
	}

	/**
	 * Joins each dataset's long label and count, as in "Anna de Vries=5".
	 */
	static String counts(Dataset[] datasets) {
		String result = "";
		for (Dataset dataset : datasets)
			result += dataset.longlabel + "=" + dataset.data + " ";
		return result.trim();
	}

	@Test
	public void contactsAreNamedFromThePhoneMergedAndGrouped() {
		Database.Contact eva = Database.Contact.getContact(E5);
		// Both of Eva's numbers share the lookup key eva, so they resolve to one contact that
		// holds both ids in order.
		assertSame(eva, Database.Contact.getContact(E6));
		assertEquals(Arrays.asList(E5, E6), eva.getIds());
		assertEquals("Eva", eva.getFirstName());
		assertEquals("eva", eva.getLookUpKey());

		Database.Contact stranger = Database.Contact.getContact(N7);
		assertFalse(stranger.hasName());
		// With no address-book entry, the name falls back to the number with a leading plus sign.
		assertEquals("+31610000007", stranger.getName());

		Database.Contact group = Database.Contact.getContact(G);
		assertEquals("Family", group.getName());
		// The group's members are the senders named in its remote_resource column: Anna, then the
		// stranger. Eva is in no group, which gives null rather than an empty array.
		assertArrayEquals(new Object[]{Database.Contact.getContact(A), stranger}, group.getGroupMembers());
		assertArrayEquals(new Object[]{group}, Database.Contact.getContact(A).getMemberOfGroups());
		assertNull(eva.getMemberOfGroups());
		assertEquals(4, db.getUsers().length);
		assertEquals(1, db.getGroups().length);
		assertEquals(3, db.getTags().length);
	}

	@Test
	public void messagesAreCountedBySenderAndTagsInAll() {
		long all = Long.MAX_VALUE;
		assertEquals("Anna de Vries=5 You=1", counts(db.getMessagecount(A, 0, all)));
		// The group counts 3 rather than 4, because the status 6 row is left out.
		assertEquals("Anna de Vries=1 +31610000007=1 You=1", counts(db.getMessagecount(G, 0, all)));
		assertEquals("Users=9", counts(db.getMessagecount("#Users", 0, all)));
		assertEquals("Groups=3", counts(db.getMessagecount("#Groups", 0, all)));
		assertEquals("Totals=12", counts(db.getMessagecount("#All", 0, all)));
		// Asking by Eva's second number counts the merged contact: her "Hi" from one number and
		// your "Hi Eva" to the other.
		assertEquals("Eva Visser=1 You=1", counts(db.getMessagecount(E6, 0, all)));
	}

	@Test
	public void runsAndConversationStartsAreCountedOnce() {
		long all = Long.MAX_VALUE;
		// Consecutive messages from one sender count once, whatever the gap between them. Anna's
		// first four messages form one run, Fine breaks it, and Good starts another, giving 2 and
		// 1.
		assertEquals("Anna de Vries=2 You=1", counts(db.getMessagecountAdjusted(A, 0, all)));
		// Starts: day 9, day 3, day 2 at 10:00, and 16:00 more than 4 hours after 11:00.
		assertEquals("Anna de Vries=4", counts(db.getStartConversationCount(A, 0, all)));
		// Day 2 alone: the first message of the range follows day 3's by more than 4 hours.
		assertEquals("Anna de Vries=2", counts(db.getStartConversationCount(A, midnight() - 2 * DAY, midnight() - DAY - 1)));
	}

	@Test
	public void contactsContactedWithFollowTheScope() {
		long all = Long.MAX_VALUE;
		// Anna has 6 counting your reply, Eva has 2 across her two numbers, and Daan has 1.
		assertEquals("Anna de Vries=6 Daan Bakker=1 Eva Visser=2", counts(db.getContactsContactedWith("#Users", 0, all)));
		assertEquals("Family=3", counts(db.getContactsContactedWith("#Groups", 0, all)));
		// #All holds the three users and the group.
		assertEquals(4, db.getContactsContactedWith("#All", 0, all).length);
		// In a group the counts are per member: Anna and the stranger have one each, and your Ok
		// is not among them.
		assertEquals("Anna de Vries=1 +31610000007=1", counts(db.getContactsContactedWith(G, 0, all)));
		assertEquals("Anna de Vries=6", counts(db.getContactsContactedWith(A, 0, all)));
	}

	@Test
	public void historyHasABucketForEveryPeriodZerosIncluded() {
		long begin = midnight() - 3 * DAY, end = midnight() - 1;
		// There is one bucket per day from day 4 to day 1, zeros included: Anna's image on day 3
		// and her four messages on day 2.
		assertEquals("0 1 4 0", data(db.getMessagecountPerDay(A, begin - DAY, end)));
		// Group messages by Anna per day: her "Dinner?" on day 2.
		assertEquals("0 1 0", data(db.getGroupMessagecountPerDay(A, begin, end)));
		// For #All, the three counted group messages all fall on day 2.
		assertEquals("0 0 3 0", data(db.getGroupMessagecountPerDay("#All", begin - DAY, end)));
		Dataset[] months = db.getMessagecountPerMonth(D, midnight() - 100 * DAY, end);
		// The 100 days span at least four months: Daan's month comes first with 1, then an empty
		// month.
		assertTrue(months.length >= 4 && months[0].data == 1 && months[1].data == 0);
		Dataset[] years = db.getMessagecountPerYear("#All", midnight() - 400 * DAY, end);
		assertEquals(2, years.length);
		int total = 0;
		// Each weekly bucket is keyed by the date of its Monday (Joda day 1). From day 9 the
		// buckets hold 1 + 1 + 4 + 2 = 8 user messages.
		for (Dataset week : db.getMessagecountPerWeek("#Users", midnight() - 9 * DAY, end)) {
			total += week.data;
			assertEquals(1, org.joda.time.LocalDate.parse(week.id).getDayOfWeek());
		}
		assertEquals(8, total);
	}

	static String data(Dataset[] datasets) {
		String result = "";
		for (Dataset dataset : datasets)
			result += dataset.data + " ";
		return result.trim();
	}

	@Test
	public void cumulativeChartsCountByHourWeekdayDayAndMonth() {
		Dataset[] hours = db.getMessagecountPerHourCumulative(A, 0, Long.MAX_VALUE);
		assertEquals(24, hours.length);
		// Hour 10 gets Hello from day 9 plus the two day-2 messages at 10:00 and 10:01; hour 16
		// gets Good.
		assertEquals(3, hours[10].data);
		assertEquals(1, hours[16].data);
		Dataset[] weekdays = db.getMessagecountPerWeekdayCumulative("#All", 0, Long.MAX_VALUE);
		assertEquals(7, weekdays.length);
		// The weekdays start on Monday, and the date used here is a Monday.
		assertEquals(new org.joda.time.LocalDate(2024, 1, 1).dayOfWeek().getAsShortText(), weekdays[0].label);
		assertEquals(31, db.getMessagecountPerDayOfMonthCumulative(A, 0, Long.MAX_VALUE).length);
		Dataset[] months = db.getMessagecountPerMonthCumulative(A, 0, Long.MAX_VALUE);
		assertEquals(12, months.length);
		int total = 0;
		for (Dataset month : months)
			total += month.data;
		// The twelve month buckets add up to Anna's six messages.
		assertEquals(6, total);
	}

	@Test
	public void wordsMessagesMediaAndDates() {
		// Words are lowercased before counting, so "Hello" and "Hello hello" give hello=3.
		assertEquals("hello=3 how=1 are=1 you=1 fine=1 good=1", counts(db.getWordCount(A, 0, Long.MAX_VALUE)));
		assertEquals("Hello", db.getFirstMessage(A, 0, Long.MAX_VALUE).data);
		assertEquals("Good", db.getLastMessage(A, 0, Long.MAX_VALUE).data);
		// A range ending at 1 ms holds no message, so the result is null.
		assertNull(db.getLastMessage(A, 0, 1));
		Media[] media = db.getMedia("#All", 0, Long.MAX_VALUE, 0);
		assertEquals(1, media.length);
		assertEquals("IMG.jpg", media[0].filename);
		assertEquals(1, media[0].type);
		// The image row, whose media_wa_type is '1', comes back with type 1; asking for type 3
		// finds nothing.
		assertEquals(0, db.getMedia("#All", 0, Long.MAX_VALUE, 3).length);
		assertEquals(midnight() - 100 * DAY + 12 * HOUR, db.getFirstDate("#All", 0, Long.MAX_VALUE));
		// A range with no messages gives 0 as its last date.
		assertEquals(0, db.getLastDate(G, 0, 1));
	}

	@Test
	public void catchUpPicksAUserNotWrittenFor90Days() {
		// Daan, last heard from 100 days ago, is past the 90 days. A group, or a contact written
		// to recently, yields null.
		assertSame(Database.Contact.getContact(D), db.getCatchUpContact("#All"));
		assertNull(db.getCatchUpContact(G));
		assertNull(db.getCatchUpContact(A));
	}

	@Test
	public void aNewerBackupIsSeenAndReadAfterClose() throws Exception {
		assertFalse(db.hasNewerBackup());
		// The replacement inserts a message of yours to Anna at 1000 ms, right after the chat_list
		// table is created, so the newer backup has an earlier first date.
		java.io.File backup = WhatsApp.writeBackup(app, SQL.replace("(_id INTEGER PRIMARY KEY, key_remote_jid TEXT, subject TEXT);",
				"(_id INTEGER PRIMARY KEY, key_remote_jid TEXT, subject TEXT);\nINSERT INTO messages (key_remote_jid, key_from_me, status, timestamp) VALUES ('" + A + "', 1, 0, 1000);"),
				"msgstore.db.crypt");
		// Moving the file's time a minute ahead makes it newer than the backup already read.
		backup.setLastModified(System.currentTimeMillis() + 60000);
		assertTrue(db.hasNewerBackup());
		// After Close, the next query reads the newer backup, which then no longer counts as
		// newer.
		db.Close();
		assertEquals(1000, db.getFirstDate(A, 0, Long.MAX_VALUE));
		assertFalse(db.hasNewerBackup());
	}
}
