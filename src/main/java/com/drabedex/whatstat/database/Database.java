package com.drabedex.whatstat.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.util.util;
import com.stericson.RootTools.RootTools;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads WhatsApp's message store (a copy of it in the app's own database folder) and answers the
 * statistics that ObjectFetcher asks for. Begin and end are inclusive, in ms. One instance per
 * process; every method holds its lock, so the workers and the UI thread can call it at once.
 */
public class Database {
	private static final String TAG = "Database";

	public static final String YOU = "#You";
	static final String USER = "@s.whatsapp.net";
	static final String GROUP = "@g.us";

	// The published key of WhatsApp's plain .crypt backup format (AES/ECB/PKCS5Padding).
	private static final String CRYPT_KEY = "346a23652a46392b4d73257c67317e352e3372482177652c";
	private static final String BACKUP_FOLDER = "/WhatsApp/Databases";
	private static final String ROOT_DATABASE = "/data/data/com.whatsapp/databases/msgstore.db";

	// A message more than 4 hours after its chat's previous one starts a conversation.
	private static final long CONVERSATION_GAP = 4L * 60 * 60 * 1000;
	private static final long CATCH_UP_AGE = 90L * 24 * 60 * 60 * 1000;

	// The sender of a message: you, the group member who wrote it, or the private chat's partner.
	private static final String SENDER = "CASE WHEN key_from_me = 1 THEN '" + YOU + "' WHEN key_remote_jid LIKE '%" + GROUP + "' THEN remote_resource ELSE key_remote_jid END";

	private static final int COUNT = 0, ADJUSTED = 1, STARTS = 2;
	private static final int DAY = 0, WEEK = 1, MONTH = 2, YEAR = 3;

	private static Database sInstance;

	private final Context mContext;
	private SQLiteDatabase mDatabase;

	public static synchronized Database getInstance(Context context) {
		if (sInstance == null)
			sInstance = new Database(context.getApplicationContext());
		return sInstance;
	}

	private Database(Context context) {
		mContext = context;
		Contact.getContact("#All").setName(context.getResources().getString(R.string.mnuTotals));
		Contact.getContact("#Users").setName(context.getResources().getString(R.string.txtUsers));
		Contact.getContact("#Groups").setName(context.getResources().getString(R.string.txtGroups));
	}

	// ############ Opening ##############

	/**
	 * The newest file in dir, or the folder itself when it holds none.
	 */
	public File getNewestFileInDir(String dir) {
		File folder = new File(dir);
		File newest = folder;
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && (newest == folder || file.lastModified() > newest.lastModified()))
					newest = file;
			}
		}
		return newest;
	}

	private File getBackup() {
		return getNewestFileInDir(Environment.getExternalStorageDirectory() + BACKUP_FOLDER);
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences("Database", Context.MODE_PRIVATE);
	}

	private void broadcast(int action, int progress) {
		Intent intent = new Intent("com.drabedex.whatstat.loading");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("action", action);
		if (progress >= 0)
			intent.putExtra("progress", progress);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Copies WhatsApp's database (with root) or decrypts its newest backup into the app's database
	 * folder, then opens the copy read-only. True when it opened and has a messages table.
	 */
	public synchronized boolean Open() {
		Close();
		File copy = mContext.getDatabasePath("msgstore.db");
		copy.getParentFile().mkdirs();
		File backup = getBackup();

		broadcast(0, -1);
		if (RootTools.isRootAvailable()) {
			broadcast(1, 0);
			RootTools.copyFile(ROOT_DATABASE, copy.getPath(), false, false);
			broadcast(1, 100);
		} else if (backup.getName().endsWith(".crypt")) {
			decrypt(backup, copy);
		}
		getPreferences().edit().putLong("backup", backup.lastModified()).commit();

		try {
			mDatabase = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = mDatabase.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{"messages"});
			boolean good = cursor.moveToFirst() && cursor.getInt(0) == 1;
			cursor.close();
			if (good)
				return true;
		} catch (SQLiteException e) {
			Log.e(TAG, "Open - " + e);
		}
		Close();
		return false;
	}

	private void decrypt(File backup, File copy) {
		try {
			byte[] key = new byte[CRYPT_KEY.length() / 2];
			for (int i = 0; i < key.length; i++)
				key[i] = (byte) Integer.parseInt(CRYPT_KEY.substring(2 * i, 2 * i + 2), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));

			InputStream in = new CipherInputStream(new FileInputStream(backup), cipher);
			OutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[64 * 1024];
			long done = 0;
			int progress = -1;
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				if (progress != (progress = (int) Math.min(100, done * 100 / backup.length())))
					broadcast(1, progress);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "decrypt - " + e);
		}
	}

	/**
	 * Opens when closed; true when a database with a messages table is open.
	 */
	public synchronized boolean hasGoodDatabase() {
		if (mDatabase == null)
			Open();
		return mDatabase != null;
	}

	/**
	 * The next query opens again, and the contacts are read again.
	 */
	public synchronized void Close() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
		Contact.sLoaded = false;
	}

	/**
	 * True when the newest file in the backup folder is newer than the one the last Open() read.
	 */
	public boolean hasNewerBackup() {
		File backup = getBackup();
		return backup.isFile() && backup.lastModified() > getPreferences().getLong("backup", 0);
	}

	private SQLiteDatabase db() {
		if (mDatabase == null)
			Open();
		return mDatabase;
	}

	private Cursor query(String sql, ArrayList<String> args) {
		return db().rawQuery(sql, args.toArray(new String[args.size()]));
	}

	private ArrayList<String> getStrings(String sql, String... args) {
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = query(sql, new ArrayList<String>(Arrays.asList(args)));
		while (cursor.moveToNext())
			result.add(cursor.getString(0));
		cursor.close();
		return result;
	}

	// ############ Contacts ##############

	/**
	 * Builds the contacts: users named from the phone's contacts (jids with one lookup key become
	 * one contact), groups named by their subject with the users that wrote in them, and the tags.
	 */
	public synchronized void loadContacts() {
		broadcast(2, -1);
		broadcast(3, 1);
		ArrayList<String> users = getStrings("SELECT key_remote_jid FROM messages WHERE key_remote_jid LIKE ?"
				+ " UNION SELECT remote_resource FROM messages WHERE key_remote_jid LIKE ? AND remote_resource LIKE ?", "%" + USER, "%" + GROUP, "%" + USER);
		HashMap<String, Contact> byLookUpKey = new HashMap<String, Contact>();
		LinkedHashSet<Contact> userContacts = new LinkedHashSet<Contact>();

		for (int i = 0; i < users.size(); i++) {
			String jid = users.get(i);
			Contact contact = Contact.getContact(jid);
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+" + jid.substring(0, jid.indexOf('@'))));
			Cursor cursor = mContext.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String name = cursor.getString(0);
				String key = cursor.getString(1);
				if (byLookUpKey.containsKey(key)) {
					contact = byLookUpKey.get(key);
					contact.addId(jid);
				} else {
					byLookUpKey.put(key, contact);
					contact.setName(name);
					contact.setFirstName(name.split(" ")[0]);
					contact.setLookUpKey(key);
				}
			}
			if (cursor != null)
				cursor.close();
			userContacts.add(contact);
			broadcast(3, 1 + 98 * (i + 1) / users.size());
		}
		broadcast(3, 100);

		LinkedHashSet<Contact> groupContacts = new LinkedHashSet<Contact>();
		HashMap<Contact, ArrayList<Contact>> memberOf = new HashMap<Contact, ArrayList<Contact>>();
		for (String jid : getStrings("SELECT DISTINCT key_remote_jid FROM messages WHERE key_remote_jid LIKE ?", "%" + GROUP)) {
			Contact group = Contact.getContact(jid);
			ArrayList<String> subject = getStrings("SELECT subject FROM chat_list WHERE key_remote_jid = ?", jid);
			group.setName(subject.isEmpty() ? null : subject.get(0));
			LinkedHashSet<Contact> members = new LinkedHashSet<Contact>();
			for (String member : getStrings("SELECT DISTINCT remote_resource FROM messages WHERE key_remote_jid = ? AND key_from_me = 0 AND remote_resource IS NOT NULL", jid))
				members.add(Contact.getContact(member));
			group.setGroupMembers(members.toArray(new Contact[members.size()]));
			for (Contact member : members) {
				if (!memberOf.containsKey(member))
					memberOf.put(member, new ArrayList<Contact>());
				memberOf.get(member).add(group);
			}
			groupContacts.add(group);
		}
		for (Contact user : userContacts) {
			ArrayList<Contact> groups = memberOf.get(user);
			user.setMemberOfGroups(groups == null ? null : groups.toArray(new Contact[groups.size()]));
		}

		LinkedHashSet<Contact> all = new LinkedHashSet<Contact>(userContacts);
		all.addAll(groupContacts);
		Contact.getContact("#All").setGroupMembers(all.toArray(new Contact[all.size()]));
		Contact.getContact("#Users").setGroupMembers(userContacts.toArray(new Contact[userContacts.size()]));
		Contact.getContact("#Groups").setGroupMembers(groupContacts.toArray(new Contact[groupContacts.size()]));
	}

	private Contact[] getContacts(int kind) {
		ArrayList<Contact> result = new ArrayList<Contact>();
		for (Contact contact : Contact.getAll()) {
			if ((kind == 0 && contact.isUser()) || (kind == 1 && contact.isGroup()) || (kind == 2 && contact.isTag()))
				result.add(contact);
		}
		return result.toArray(new Contact[result.size()]);
	}

	public Contact[] getUsers() {
		return getContacts(0);
	}

	public Contact[] getGroups() {
		return getContacts(1);
	}

	public Contact[] getTags() {
		return getContacts(2);
	}

	/**
	 * A user of id's scope, at random among those whose last private message is more than 90 days
	 * old; null when none.
	 */
	public synchronized Contact getCatchUpContact(String id) {
		Contact scope = Contact.getContact(id);
		HashMap<Contact, Long> last = new HashMap<Contact, Long>();
		Cursor cursor = query("SELECT key_remote_jid, max(timestamp) FROM messages WHERE key_remote_jid LIKE ? AND status != 6 GROUP BY key_remote_jid",
				new ArrayList<String>(Arrays.asList("%" + USER)));
		while (cursor.moveToNext()) {
			Contact contact = Contact.getContact(cursor.getString(0));
			if (!last.containsKey(contact) || last.get(contact) < cursor.getLong(1))
				last.put(contact, cursor.getLong(1));
		}
		cursor.close();

		ArrayList<Contact> candidates = new ArrayList<Contact>();
		long cutOff = System.currentTimeMillis() - CATCH_UP_AGE;
		for (Contact contact : last.keySet()) {
			boolean inScope = scope.isTag() || contact == scope
					|| (scope.isGroup() && scope.getGroupMembers() != null && Arrays.asList(scope.getGroupMembers()).contains(contact));
			if (inScope && last.get(contact) < cutOff)
				candidates.add(contact);
		}
		return candidates.isEmpty() ? null : candidates.get(new Random().nextInt(candidates.size()));
	}

	// ############ Statistics ##############

	/**
	 * The condition for the messages of id in [begin, end]; its values go into args. A user: its
	 * private chats; a group: that chat; #Users, #Groups: all private or group chats; #All: all.
	 */
	private String where(String id, long begin, long end, ArrayList<String> args) {
		String scope;
		Contact contact = Contact.getContact(id);
		if ("#Users".equalsIgnoreCase(id) || "#Groups".equalsIgnoreCase(id)) {
			scope = "key_remote_jid LIKE ?";
			args.add("%" + ("#Users".equalsIgnoreCase(id) ? USER : GROUP));
		} else if (contact.isTag()) {
			scope = "(key_remote_jid LIKE ? OR key_remote_jid LIKE ?)";
			args.add("%" + USER);
			args.add("%" + GROUP);
		} else {
			scope = "key_remote_jid IN (" + placeholders(contact.getIds(), args) + ")";
		}
		args.add(String.valueOf(begin));
		args.add(String.valueOf(end));
		return scope + " AND status != 6 AND timestamp BETWEEN ? AND ?";
	}

	private String placeholders(ArrayList<String> values, ArrayList<String> args) {
		String result = "";
		for (String value : values) {
			result += (result.length() == 0 ? "?" : ", ?");
			args.add(value);
		}
		return result;
	}

	private long getDate(String function, String id, long begin, long end) {
		ArrayList<String> args = new ArrayList<String>();
		Cursor cursor = query("SELECT " + function + "(timestamp) FROM messages WHERE " + where(id, begin, end, args), args);
		long date = cursor.moveToFirst() ? cursor.getLong(0) : 0;
		cursor.close();
		return date;
	}

	public synchronized long getFirstDate(String id, long begin, long end) {
		return getDate("min", id, begin, end);
	}

	public synchronized long getLastDate(String id, long begin, long end) {
		return getDate("max", id, begin, end);
	}

	/**
	 * Adds n to the dataset of contact in datasets; id getId(), label the first name, longlabel
	 * the name.
	 */
	private void add(LinkedHashMap<String, Dataset> datasets, Contact contact, int n) {
		Dataset dataset = datasets.get(contact.getId());
		if (dataset == null) {
			dataset = new Dataset();
			dataset.id = contact.getId();
			dataset.label = contact.getFirstName();
			dataset.longlabel = contact.getName();
			datasets.put(dataset.id, dataset);
		}
		dataset.data += n;
	}

	private Dataset[] toArray(LinkedHashMap<String, Dataset> datasets) {
		return datasets.values().toArray(new Dataset[datasets.size()]);
	}

	/**
	 * One dataset per contact with messages in range: the chats of a tag or a user, the members
	 * that wrote in a group.
	 */
	public synchronized Dataset[] getContactsContactedWith(String id, long begin, long end) {
		ArrayList<String> args = new ArrayList<String>();
		boolean group = Contact.getContact(id).isGroup();
		String key = group ? "remote_resource" : "key_remote_jid";
		Cursor cursor = query("SELECT " + key + ", count(*) FROM messages WHERE " + where(id, begin, end, args)
				+ (group ? " AND key_from_me = 0 AND remote_resource IS NOT NULL" : "") + " GROUP BY " + key, args);
		LinkedHashMap<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();
		while (cursor.moveToNext())
			add(datasets, Contact.getContact(cursor.getString(0)), cursor.getInt(1));
		cursor.close();
		return toArray(datasets);
	}

	/**
	 * Counts the messages of id by sender (mode COUNT), runs of one sender in one chat (ADJUSTED) or
	 * conversations started (STARTS). A user or group gets a dataset for you and one per other
	 * sender, a tag one dataset for all.
	 */
	private Dataset[] countBySender(String id, long begin, long end, int mode) {
		ArrayList<String> args = new ArrayList<String>();
		// A conversation's start depends on the chat's message before begin, so STARTS reads from 0.
		Cursor cursor = query("SELECT key_remote_jid, " + SENDER + ", timestamp FROM messages WHERE "
				+ where(id, mode == STARTS ? 0 : begin, end, args) + " ORDER BY key_remote_jid, timestamp, _id", args);
		Contact contact = Contact.getContact(id);
		LinkedHashMap<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();
		String chat = null;
		String sender = null;
		long previous = 0;
		while (cursor.moveToNext()) {
			boolean sameChat = cursor.getString(0).equals(chat);
			boolean counts = mode == COUNT
					|| (mode == ADJUSTED && !(sameChat && util.isEqual(sender, cursor.getString(1))))
					|| (mode == STARTS && !(sameChat && cursor.getLong(2) - previous <= CONVERSATION_GAP));
			chat = cursor.getString(0);
			sender = cursor.getString(1);
			previous = cursor.getLong(2);
			if (!counts || previous < begin || sender == null)
				continue;
			if (contact.isTag()) {
				add(datasets, contact, 1);
			} else if (YOU.equals(sender)) {
				if (!datasets.containsKey(YOU)) {
					Dataset you = new Dataset();
					you.id = YOU;
					you.label = you.longlabel = mContext.getResources().getString(R.string.txtYou);
					datasets.put(YOU, you);
				}
				datasets.get(YOU).data++;
			} else {
				add(datasets, Contact.getContact(sender), 1);
			}
		}
		cursor.close();
		return toArray(datasets);
	}

	public synchronized Dataset[] getMessagecount(String id, long begin, long end) {
		return countBySender(id, begin, end, COUNT);
	}

	public synchronized Dataset[] getMessagecountAdjusted(String id, long begin, long end) {
		return countBySender(id, begin, end, ADJUSTED);
	}

	public synchronized Dataset[] getStartConversationCount(String id, long begin, long end) {
		return countBySender(id, begin, end, STARTS);
	}

	/**
	 * The times of the messages of id in range; with groups, of the group messages instead: those
	 * a user sent in groups, or the group chats in any other id's scope.
	 */
	private long[] getTimestamps(String id, long begin, long end, boolean groups) {
		ArrayList<String> args = new ArrayList<String>();
		String sql;
		Contact contact = Contact.getContact(id);
		if (groups && contact.isUser()) {
			sql = "remote_resource IN (" + placeholders(contact.getIds(), args) + ") AND key_from_me = 0 AND "
					+ where("#Groups", begin, end, args);
		} else {
			sql = where(id, begin, end, args) + (groups ? " AND key_remote_jid LIKE ?" : "");
			if (groups)
				args.add("%" + GROUP);
		}
		Cursor cursor = query("SELECT timestamp FROM messages WHERE " + sql, args);
		long[] timestamps = new long[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++)
			timestamps[i] = cursor.getLong(0);
		cursor.close();
		return timestamps;
	}

	private LocalDate floor(LocalDate date, int unit) {
		switch (unit) {
			case WEEK:
				return date.withDayOfWeek(1);
			case MONTH:
				return date.withDayOfMonth(1);
			case YEAR:
				return date.withDayOfYear(1);
		}
		return date;
	}

	/**
	 * One dataset per calendar day, week (Monday first), month or year from begin's to end's, in
	 * order, zeros included.
	 */
	private Dataset[] perPeriod(String id, long begin, long end, boolean groups, int unit) {
		String[] labels = {"d/M", "d/M", "MMM", "yyyy"};
		String[] longlabels = {mContext.getResources().getString(R.string.LongDate), mContext.getResources().getString(R.string.LongDate),
				mContext.getResources().getString(R.string.LongMonth), "yyyy"};
		LinkedHashMap<LocalDate, Dataset> buckets = new LinkedHashMap<LocalDate, Dataset>();
		LocalDate last = new LocalDate(end);
		for (LocalDate date = floor(new LocalDate(begin), unit); !date.isAfter(last); ) {
			Dataset dataset = new Dataset();
			dataset.id = date.toString();
			dataset.label = date.toString(labels[unit]);
			dataset.longlabel = date.toString(longlabels[unit]);
			buckets.put(date, dataset);
			date = unit == DAY ? date.plusDays(1) : unit == WEEK ? date.plusWeeks(1) : unit == MONTH ? date.plusMonths(1) : date.plusYears(1);
		}
		for (long timestamp : getTimestamps(id, begin, end, groups))
			buckets.get(floor(new LocalDate(timestamp), unit)).data++;
		return buckets.values().toArray(new Dataset[buckets.size()]);
	}

	public synchronized Dataset[] getMessagecountPerDay(String id, long begin, long end) {
		return perPeriod(id, begin, end, false, DAY);
	}

	public synchronized Dataset[] getMessagecountPerWeek(String id, long begin, long end) {
		return perPeriod(id, begin, end, false, WEEK);
	}

	public synchronized Dataset[] getMessagecountPerMonth(String id, long begin, long end) {
		return perPeriod(id, begin, end, false, MONTH);
	}

	public synchronized Dataset[] getMessagecountPerYear(String id, long begin, long end) {
		return perPeriod(id, begin, end, false, YEAR);
	}

	public synchronized Dataset[] getGroupMessagecountPerDay(String id, long begin, long end) {
		return perPeriod(id, begin, end, true, DAY);
	}

	public synchronized Dataset[] getGroupMessagecountPerWeek(String id, long begin, long end) {
		return perPeriod(id, begin, end, true, WEEK);
	}

	public synchronized Dataset[] getGroupMessagecountPerMonth(String id, long begin, long end) {
		return perPeriod(id, begin, end, true, MONTH);
	}

	public synchronized Dataset[] getGroupMessagecountPerYear(String id, long begin, long end) {
		return perPeriod(id, begin, end, true, YEAR);
	}

	/**
	 * Counts over the range by one field of the local time, one dataset per value of the field
	 * (hours 0..23, Monday..Sunday, days 1..31, January..December), named in the locale.
	 */
	private Dataset[] cumulative(String id, long begin, long end, DateTimeFieldType field) {
		LocalDateTime monday = new LocalDateTime(2024, 1, 1, 0, 0);
		int min = monday.property(field).getMinimumValueOverall();
		Dataset[] datasets = new Dataset[monday.property(field).getMaximumValueOverall() - min + 1];
		for (int i = 0; i < datasets.length; i++) {
			LocalDateTime.Property value = monday.withField(field, min + i).property(field);
			datasets[i] = new Dataset();
			datasets[i].id = String.valueOf(min + i);
			datasets[i].label = value.getAsShortText();
			datasets[i].longlabel = value.getAsText();
		}
		for (long timestamp : getTimestamps(id, begin, end, false))
			datasets[new LocalDateTime(timestamp).get(field) - min].data++;
		return datasets;
	}

	public synchronized Dataset[] getMessagecountPerHourCumulative(String id, long begin, long end) {
		return cumulative(id, begin, end, DateTimeFieldType.hourOfDay());
	}

	public synchronized Dataset[] getMessagecountPerWeekdayCumulative(String id, long begin, long end) {
		return cumulative(id, begin, end, DateTimeFieldType.dayOfWeek());
	}

	public synchronized Dataset[] getMessagecountPerDayOfMonthCumulative(String id, long begin, long end) {
		return cumulative(id, begin, end, DateTimeFieldType.dayOfMonth());
	}

	public synchronized Dataset[] getMessagecountPerMonthCumulative(String id, long begin, long end) {
		return cumulative(id, begin, end, DateTimeFieldType.monthOfYear());
	}

	/**
	 * One dataset per distinct word (lower case, letters and digits) in the messages of id.
	 */
	public synchronized Dataset[] getWordCount(String id, long begin, long end) {
		ArrayList<String> args = new ArrayList<String>();
		Cursor cursor = query("SELECT data FROM messages WHERE data IS NOT NULL AND " + where(id, begin, end, args), args);
		LinkedHashMap<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();
		while (cursor.moveToNext()) {
			for (String word : cursor.getString(0).toLowerCase().split("[^\\p{L}\\p{Nd}]+")) {
				if (word.length() == 0)
					continue;
				if (!datasets.containsKey(word)) {
					Dataset dataset = new Dataset();
					dataset.id = dataset.label = dataset.longlabel = word;
					datasets.put(word, dataset);
				}
				datasets.get(word).data++;
			}
		}
		cursor.close();
		return toArray(datasets);
	}

	private Message getMessage(String id, long begin, long end, String order) {
		ArrayList<String> args = new ArrayList<String>();
		Cursor cursor = query("SELECT _id, timestamp, key_remote_jid, data FROM messages WHERE " + where(id, begin, end, args)
				+ " ORDER BY timestamp " + order + " LIMIT 1", args);
		Message message = null;
		if (cursor.moveToFirst()) {
			message = new Message();
			message.id = cursor.getInt(0);
			message.timestamp = cursor.getLong(1);
			message.contactId = cursor.getString(2);
			message.data = cursor.getString(3);
		}
		cursor.close();
		return message;
	}

	public synchronized Message getFirstMessage(String id, long begin, long end) {
		return getMessage(id, begin, end, "ASC");
	}

	public synchronized Message getLastMessage(String id, long begin, long end) {
		return getMessage(id, begin, end, "DESC");
	}

	/**
	 * Media messages of id: type 1 image, 2 audio, 3 video, 0 any of them.
	 */
	public synchronized Media[] getMedia(String id, long begin, long end, int type) {
		ArrayList<String> args = new ArrayList<String>();
		String sql = "SELECT key_remote_jid, timestamp, media_name, media_wa_type, thumb_image FROM messages WHERE " + where(id, begin, end, args);
		if (type == 0) {
			sql += " AND media_wa_type IN (?, ?, ?)";
			args.addAll(Arrays.asList("1", "2", "3"));
		} else {
			sql += " AND media_wa_type = ?";
			args.add(String.valueOf(type));
		}
		Cursor cursor = query(sql + " ORDER BY timestamp", args);
		Media[] media = new Media[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			media[i] = new Media();
			media[i].id = cursor.getString(0);
			media[i].timestamp = cursor.getLong(1);
			media[i].filename = cursor.getString(2);
			media[i].type = cursor.getInt(3);
			media[i].thumb = cursor.getString(4);
		}
		cursor.close();
		return media;
	}

	/**
	 * A user, a group or a tag ("#All", "#Users", "#Groups"). Every id leads to one registered
	 * contact; ids that belong to one person share it.
	 */
	public static class Contact {
		private static final LinkedHashMap<String, Contact> sContacts = new LinkedHashMap<String, Contact>();
		private static boolean sLoaded = false;

		private final ArrayList<String> mIds = new ArrayList<String>();
		private String mName;
		private String mFirstName;
		private String mLookUpKey;
		private Contact[] mGroupMembers;
		private Contact[] mMemberOfGroups;

		private Contact(String id) {
			mIds.add(id);
		}

		/**
		 * Never null: an unknown id gives a new registered contact.
		 */
		public static synchronized Contact getContact(String id) {
			Contact contact = sContacts.get(id);
			if (contact == null) {
				contact = new Contact(id);
				sContacts.put(id, contact);
			}
			return contact;
		}

		/**
		 * The registered contact for id, registered now when missing; the disk cache rebuilds
		 * contacts with it and the setters.
		 */
		public static Contact newInstance(String id) {
			return getContact(id);
		}

		public static synchronized Contact[] getAll() {
			LinkedHashSet<Contact> all = new LinkedHashSet<Contact>(sContacts.values());
			return all.toArray(new Contact[all.size()]);
		}

		public static boolean isLoaded() {
			return sLoaded;
		}

		public static void setDoneLoading() {
			sLoaded = true;
		}

		public void addId(String id) {
			synchronized (Contact.class) {
				if (!mIds.contains(id))
					mIds.add(id);
				sContacts.put(id, this);
			}
		}

		public String getId() {
			return mIds.get(0);
		}

		public ArrayList<String> getIds() {
			return mIds;
		}

		public boolean isUser() {
			return getId().endsWith(USER);
		}

		public boolean isGroup() {
			return getId().endsWith(GROUP);
		}

		public boolean isTag() {
			return getId().startsWith("#");
		}

		/**
		 * Without a name from the phone's contacts a user is called by its number.
		 */
		public String getName() {
			if (mName != null)
				return mName;
			return isUser() ? "+" + getId().substring(0, getId().indexOf('@')) : getId();
		}

		public boolean hasName() {
			return mName != null;
		}

		public void setName(String name) {
			mName = name;
		}

		public String getFirstName() {
			return mFirstName != null ? mFirstName : getName();
		}

		public boolean hasFirstName() {
			return mFirstName != null;
		}

		public void setFirstName(String firstName) {
			mFirstName = firstName;
		}

		public String getLookUpKey() {
			return mLookUpKey;
		}

		public void setLookUpKey(String lookUpKey) {
			mLookUpKey = lookUpKey;
		}

		public Contact[] getGroupMembers() {
			return mGroupMembers;
		}

		public void setGroupMembers(Contact[] groupMembers) {
			mGroupMembers = groupMembers;
		}

		public Contact[] getMemberOfGroups() {
			return mMemberOfGroups;
		}

		public void setMemberOfGroups(Contact[] memberOfGroups) {
			mMemberOfGroups = memberOfGroups;
		}

		/**
		 * Rough size in bytes, for the memory cache.
		 */
		public int getSize() {
			int size = 16;
			for (String id : mIds)
				size += id.length() * 2;
			size += (getName().length() + getFirstName().length()) * 2;
			size += 4 * ((mGroupMembers != null ? mGroupMembers.length : 0) + (mMemberOfGroups != null ? mMemberOfGroups.length : 0));
			return size;
		}
	}
}
