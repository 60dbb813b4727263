/*
 * Writes values of each supported type to an ObjectCache in one directory, closes it, reopens the
 * same directory and reads them back. It then checks that clearing empties the disk. It also
 * checks that a cache with disk disabled, once cleared, returns null to a read from another
 * thread. open always follows construction with initDiskCache.
 */
package com.drabedex.whatstat.cache;

import android.graphics.Bitmap;

import com.drabedex.whatstat.AppTestCase;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.database.Media;
import com.drabedex.whatstat.database.Message;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ObjectCacheTest extends AppTestCase {
	private ObjectCache open(File dir) {
		ObjectCache cache = new ObjectCache(new ObjectCache.ObjectCacheParams(dir));
		cache.initDiskCache();
		return cache;
	}

	@Test
	public void everyTypeComesBackFromDisk() {
		File dir = new File(app.getCacheDir(), "test");
		ObjectCache cache = open(dir);

		DatasetCollection collection = new DatasetCollection();
		collection.name = "Users";
		collection.datasets = new Dataset[]{new Dataset()};
		collection.datasets[0].id = "a@s.whatsapp.net";
		collection.datasets[0].data = 7;
		collection.datasets[0].label = "A";
		// getContact hands back the registered contact for an id. assertSame below shows the read
		// returns that same object.
		Database.Contact user = Database.Contact.getContact("1@s.whatsapp.net");
		user.addId("2@s.whatsapp.net");
		user.setName("Anna de Vries");
		user.setLookUpKey("anna");
		Database.Contact group = Database.Contact.getContact("g@g.us");
		// The group and the user refer to each other, so the stored contacts form a cycle.
		group.setGroupMembers(new Database.Contact[]{user});
		user.setMemberOfGroups(new Database.Contact[]{group});
		Message message = new Message();
		message.id = 3;
		message.timestamp = 1234567890123L;
		message.contactId = "g@g.us";
		message.data = "Hi";
		Media media = new Media();
		media.id = "g@g.us";
		media.filename = "IMG.jpg";

		cache.addObjectToCache("Long", 42L);
		cache.addObjectToCache("String", "Hello");
		cache.addObjectToCache("Collection", collection);
		cache.addObjectToCache("Contacts", new Database.Contact[]{user, group});
		cache.addObjectToCache("Messages", new Message[]{message});
		cache.addObjectToCache("Media", new Media[]{media});
		cache.addObjectToCache("Bitmap", Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
		// The read below shows this Messagecount key is not kept on disk: it comes back null.
		cache.addObjectToCache("Messagecount/#Users/LastWeek", "not on disk");
		// Closing before reopening means the second cache finds only what reached disk.
		cache.close();

		// Contacts come back as the registered ones, filled from disk.
		user.setName(null);
		user.setMemberOfGroups(null);
		cache = open(dir);
		assertEquals(42L, cache.getObjectFromDiskCache("Long"));
		assertEquals("Hello", cache.getObjectFromDiskCache("String"));
		DatasetCollection read = (DatasetCollection) cache.getObjectFromDiskCache("Collection");
		assertEquals("Users", read.name);
		assertEquals(7, read.datasets[0].data);
		assertEquals("A", read.datasets[0].label);
		// longlabel is not kept on disk; the name, count and short label are.
		assertNull(read.datasets[0].longlabel);
		Database.Contact[] contacts = (Database.Contact[]) cache.getObjectFromDiskCache("Contacts");
		assertSame(user, contacts[0]);
		assertEquals("Anna de Vries", user.getName());
		// Both ids added to the user come back.
		assertEquals(2, user.getIds().size());
		assertArrayEquals(new Object[]{group}, user.getMemberOfGroups());
		assertArrayEquals(new Object[]{user}, contacts[1].getGroupMembers());
		Message readMessage = ((Message[]) cache.getObjectFromDiskCache("Messages"))[0];
		assertEquals(1234567890123L, readMessage.timestamp);
		assertEquals("Hi", readMessage.data);
		assertEquals("IMG.jpg", ((Media[]) cache.getObjectFromDiskCache("Media"))[0].filename);
		assertEquals(4, ((Bitmap) cache.getObjectFromDiskCache("Bitmap")).getWidth());
		assertNull(cache.getObjectFromDiskCache("Messagecount/#Users/LastWeek"));

		cache.clearCache();
		// After clearCache, even keys that were on disk read as null.
		assertNull(cache.getObjectFromDiskCache("Long"));
	}

	@Test
	public void clearingWithoutADiskCacheLeavesDiskReadsFree() throws Exception {
		ObjectCache.ObjectCacheParams params = new ObjectCache.ObjectCacheParams(new File(app.getCacheDir(), "none"));
		// Disk caching is turned off for this cache.
		params.diskCacheEnabled = false;
		final ObjectCache cache = new ObjectCache(params);
		cache.initDiskCache();
		cache.clearCache();
		// The read runs on another thread with a 10 s limit. A read that blocks makes get throw
		// TimeoutException and fails the test instead of hanging it.
		assertNull(Executors.newSingleThreadExecutor().submit(new Callable<Object>() {
			@Override
			public Object call() {
				return cache.getObjectFromDiskCache("Long");
			}
		}).get(10, TimeUnit.SECONDS));
	}
}
