package com.drabedex.whatstat.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.database.Media;
import com.drabedex.whatstat.database.Message;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * An object cache that stores object in a memory cache and/or
 * disk cache.
 */
public class ObjectCache  {
    private static final String TAG = "ObjectCache";

    /**
     * Each disk entry starts with one of these tags as a 4-byte int, and readObjectFromStream
     * switches on it. Changing a value makes existing entries decode as a different type, or as
     * null.
     */
    private static final int OBJECT_LONG = 0;
    private static final int OBJECT_BITMAP = 1;
    private static final int OBJECT_STRING = 2;
    private static final int OBJECT_DATASETCOLLECTION = 3;
    private static final int OBJECT_CONTACTARRAY = 4;
    private static final int OBJECT_MESSAGEARRAY = 5;
    private static final int OBJECT_MEDIAARRAY = 6;

    // Default memory cache size in kilobytes
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB, must blend with
                                                                // DEFAULT_DISK_CACHE_SIZE!
 
    // Default disk cache size in bytes
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 30; // 30MB, must blend with
                                                                         // DEFAULT_MEM_CACHE_SIZE!

    // Compression settings when writing images to disk cache
    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int DEFAULT_COMPRESS_QUALITY = 70;
    private static final int DISK_CACHE_INDEX = 0;

    // Constants to easily toggle various caches
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    private static final boolean DEFAULT_CLEAR_DISK_CACHE_ON_START = false;
    private static final boolean DEFAULT_INIT_DISK_CACHE_ON_CREATE = false;

    private DiskLruCache mDiskLruCache;
    private LruCache<String, Object> mMemoryCache;
    private ObjectCacheParams mCacheParams;
    private final Object mDiskCacheLock = new Object();
    private boolean mDiskCacheStarting = true;
        
    /**
     * Shared by the int helpers. readIntFromStream rebinds byteBuffer to wrap buffer, so later int
     * writes also pass through buffer. Disk writes in addObjectToCache and disk reads in
     * getObjectFromDiskCache both hold mDiskCacheLock, which keeps those two paths from using
     * these fields at the same time.
     */
    ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE/8);
    byte[] buffer = new byte[Integer.SIZE/8];

    
    /**
     * Create a new ObjectCache object using the parameters provided.
     *
     * @param context The context to use
     * @param uniqueName A unique name that will be appended to the cache directory
     */
    public ObjectCache(Context context, String uniqueName) {
        init(new ObjectCacheParams(context, uniqueName));
    }

    /**
     * Create a new ObjectCache object using the parameters provided.
     *
     * @param cacheParams The cache parameters to use to initialize the cache
     */
    public ObjectCache(ObjectCacheParams cacheParams) {
        init(cacheParams);
    }

    /**
     * Create a new ObjectCache using the supplied params.
     *
     * @param cacheParams The cache parameters to use for the ObjectCache
     * @return A new ObjectCache object
     */
    public static ObjectCache findOrCreateCache(ObjectCacheParams cacheParams) {
        return new ObjectCache(cacheParams);
    }

    private void init(ObjectCacheParams cacheParams) {
        mCacheParams = cacheParams;

        // When this is disabled, mMemoryCache stays null and every memory lookup misses.
        if (mCacheParams.memoryCacheEnabled) {
            Log.d(TAG, "Memory cache created (size = " + mCacheParams.memCacheSize + ")");

            mMemoryCache = new LruCache<String, Object>(mCacheParams.memCacheSize) {
                // Sizes are in kilobytes to match memCacheSize. They round down and never go below
                // 1. A 300-byte entry costs 1, as does every type getObjectSize returns 0 for
                // (Long, String, Message[], Media[]); a 2,500-byte collection costs 2.
                @Override
                protected int sizeOf(String key, Object object) {
                    int size = getObjectSize(object) / 1024;
                    return (size == 0) ? 1 : size;
                }
            };
        }

        // This is off by default, so the disk cache stays unopened until initDiskCache is called.
        if (cacheParams.initDiskCacheOnCreate) {
            initDiskCache();
        }
    }

    public void initDiskCache() {
        // Set up disk cache
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                File dir = mCacheParams.diskCacheDir;
                if (mCacheParams.diskCacheEnabled && dir != null) {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The disk cache opens only when the directory has more usable space than
                    // diskCacheSize, which defaults to 31,457,280 bytes. Otherwise mDiskLruCache
                    // stays null and every disk operation does nothing.
                    if (getUsableSpace(dir) > mCacheParams.diskCacheSize) {
                        try {
                            mDiskLruCache = DiskLruCache.open(
                                    dir, 1, 1, mCacheParams.diskCacheSize);
                            Log.d(TAG, "Disk cache initialized");
                        } catch (IOException e) {
                            // Clearing the directory makes later initDiskCache calls skip opening,
                            // so one failed open disables the disk cache for this params object.
                            mCacheParams.diskCacheDir = null;
                            Log.e(TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            // Reached even when no cache was opened, so readers waiting in getObjectFromDiskCache
            // are released once this method has run.
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    /**
     * Keys that contain a time-range name, or "file" anywhere, are kept in memory only. Matching
     * ignores case, so "lastweek_x" and "Profile" are both refused.
     */
    private boolean allowedInDiskCache(String key)
    {
    	String disallow[] = new String[]{"AllTime", 
    			                     	 "Yesterday", 
    			                         "LastWeek", 
    			                         "LastMonth", 
    			                         "Last3Month",
    			 						 "LastHalfYear", 
    			 						 "LastYear", 
    			 						 "SinceLastLogin", 
    			 						 "File"};
    	int i;
    	String klow = key.toLowerCase(Locale.ENGLISH);
    	for(i = 0;i < disallow.length;i++)
    	{
    	    if(klow.contains(disallow[i].toLowerCase(Locale.ENGLISH)) == true)
    	    {
    	    	return false;
    	    }
    	}
    	
    	return true;
    }
    
    /**
     * Adds an object to the cache.
     *
     * @param key The unique identifier for the object (to be used for storage)
     * @param object The object to store
     */
    public void addObjectToCache(String key, Object object) {
        if (key == null || object == null) {
            return;
        }

        // Add to memory cache
        if (mMemoryCache != null && mMemoryCache.get(key) == null) {
            // The object is put only when the key is absent, so a newer object under the same key
            // does not replace the cached one.
            mMemoryCache.put(key, object);
        }

        synchronized (mDiskCacheLock) {
            // Add to disk cache
            if (mDiskLruCache != null) {
            	if (allowedInDiskCache(key) == true)
            	 {
	                final String keyDisk = hashKeyForDisk(key);
	                OutputStream out = null;
	                DiskLruCache.Editor editor = null;
	                try {
	                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(keyDisk);
	                    // An existing disk entry is never overwritten. In the else branch only its
	                    // snapshot's stream is closed.
	                    if (snapshot == null) {
	                        editor = mDiskLruCache.edit(keyDisk);
	                        // When edit returns null, nothing is written for this key.
	                        if (editor != null) {
	                            out = editor.newOutputStream(DISK_CACHE_INDEX);
	                            writeObjectToStream(object, out);
	                            editor.commit();
	                            out.close();
	                        }
	                    } else {
	                        snapshot.getInputStream(DISK_CACHE_INDEX).close();
	                    }
	                } catch (final IOException e) {
	                    Log.e(TAG, "addObjectToCache - " + e);
	                } catch (Exception e) {
	                    Log.e(TAG, "addObjectToCache - " + e);
	                } finally {
	                    try {
	                        if (out != null) {
	                            out.close();
	                        }
	                    } catch (IOException e) { }
	                    // An entry whose write failed is released, so the key can be written later.
	                    if (editor != null) {
	                        editor.abortUnlessCommitted();
	                    }
	                }
            	}
            }
        }
    }

    /**
     * Writes the type tag, then the payload. Objects of any type other than the seven checked here
     * produce no bytes at all.
     */
    public void writeObjectToStream(Object object, OutputStream out) throws IOException
    {
    	if (object instanceof Long)
    	{
        	writeIntToStream(OBJECT_LONG, out);
    		writeLongToStream(((Long)object).longValue(), out);
    	}
    	else
        if (object instanceof DatasetCollection)
    	{
        	writeIntToStream(OBJECT_DATASETCOLLECTION, out);
    		writeDatasetCollectionToStream(((DatasetCollection)object), out);
    	}
    	else
    	if (object instanceof Database.Contact [])
    	{
        	writeIntToStream(OBJECT_CONTACTARRAY, out);
    		writeContactArrayToStream(((Database.Contact[])object), out);
    	}
    	else
    	if (object instanceof Message [])
    	{
        	writeIntToStream(OBJECT_MESSAGEARRAY, out);
    		writeMessageArrayToStream(((Message[])object), out);
    	}
    	else
    	if (object instanceof Media [])
    	{
        	writeIntToStream(OBJECT_MEDIAARRAY, out);
    		writeMediaArrayToStream(((Media[])object), out);
    	}
    	else
    	if (object instanceof Bitmap)
    	{
        	writeIntToStream(OBJECT_BITMAP, out);
    		writeBitmapToStream(((Bitmap)object), out);
    	}
    	else
    	if(object instanceof String)
    	{
        	writeIntToStream(OBJECT_STRING, out);
    		writeStringToStream(((String)object), out);
    	}
    }

    /**
     * Reads the tag written by writeObjectToStream. An unknown tag returns null and leaves the
     * rest of the stream unread.
     */
    public Object readObjectFromStream(InputStream in) throws IOException
    {
    	Object object = null;
    	int type = readIntFromStream(in);
    	switch(type)
    	{
    		case OBJECT_BITMAP: object = readBitmapFromStream(in);break;
    		case OBJECT_LONG: object = Long.valueOf(readLongFromStream(in));break;
    		case OBJECT_DATASETCOLLECTION: object = readDatasetCollectionFromStream(in);break;
    		case OBJECT_STRING: object = readStringFromStream(in);break;
    		case OBJECT_CONTACTARRAY: object = readContactArrayFromStream(in);break;
    		case OBJECT_MESSAGEARRAY: object = readMessageArrayFromStream(in);break;
    		case OBJECT_MEDIAARRAY: object = readMediaArrayFromStream(in);break;
    	}
    	
    	return object;
    }

    /**
     * Writes four bytes in big-endian order, ByteBuffer's default, so 1 is written as 00 00 00 01.
     */
    public void writeIntToStream(int data, OutputStream out) throws IOException
    {
    	byteBuffer.clear();
    	byteBuffer.putInt(data);
    	out.write(byteBuffer.array());
    }
    
    public int readIntFromStream(InputStream in) throws IOException
    {
    	in.read(buffer);
    	byteBuffer = ByteBuffer.wrap(buffer);
    	return byteBuffer.getInt();
    }

    public void writeLongToStream(long data, OutputStream out) throws IOException
    {
    	ByteBuffer byteBuffer = ByteBuffer.allocate(Long.SIZE/8);
    	byteBuffer.putLong(data);
    	out.write(byteBuffer.array());
    }

    /**
     * Reads eight bytes in big-endian order, matching writeLongToStream.
     */
    public long readLongFromStream(InputStream in) throws IOException
    {
        byte []buffer = new byte[Long.SIZE/8];
    	in.read(buffer);
    	return ByteBuffer.wrap(buffer).getLong();
    }

    /**
     * Layout is a 4-byte big-endian byte count taken from getBytes() in the default charset,
     * followed by those bytes. -1 marks null and 0 marks empty. "abc" becomes 00 00 00 03 61 62
     * 63, seven bytes.
     */
    public void writeStringToStream(String data, OutputStream out) throws IOException
    {
    	if(data != null)
    	{
 	       if(data.getBytes().length > 0)
 	       { 	 
	         writeIntToStream(data.getBytes().length, out);
	         out.write(data.getBytes());
 	       }
 	       else
 	       {
 	    	  writeIntToStream(0, out); 
 	       }
    	}
    	else
    	{
    		// NULL string marker
    		writeIntToStream(-1, out);    		
    	}
    }

    /**
     * Mirrors writeStringToStream. -1 gives null and 0 gives "" without reading further. Any other
     * count reads that many bytes and decodes them with the default charset.
     */
    public String readStringFromStream(InputStream in) throws IOException
    {
    	int size = readIntFromStream(in);
    	
 	   if(size == -1)
	   {
		   return null;
	   }
	   else
	   if(size == 0)
	   {
		   return "";
	   }

	   byte buffer[] = new byte[size];
 	   in.read(buffer); 	 

 	   return new String(buffer);
    }
    
    /**
     * Layout is the name, the dataset count, then for each dataset its data int, id, label and
     * longlabel. readDatasetCollectionFromStream reads them back in the same order.
     */
    public void writeDatasetCollectionToStream(DatasetCollection data, OutputStream out) throws IOException
    {
 	   writeStringToStream(data.name, out);
 	   writeIntToStream(data.datasets.length, out);      
 	   for(Dataset dataset : data.datasets)
 	   {
         writeIntToStream(dataset.data, out);
         writeStringToStream(dataset.id, out);
         writeStringToStream(dataset.label, out);
         writeStringToStream(dataset.longlabel, out);
 	   }
    }
    
    public DatasetCollection readDatasetCollectionFromStream(InputStream in) throws IOException
    {
 	   DatasetCollection data;
 	   int i;
      
 	   data = new DatasetCollection();
 	   data.name = readStringFromStream(in);
       int size = readIntFromStream(in);
       data.datasets = new Dataset[size];
       for(i = 0;i < data.datasets.length;i++)
       {
      	   data.datasets[i] = new Dataset();
      	   data.datasets[i].data = readIntFromStream(in);
      	   data.datasets[i].id = readStringFromStream(in);
      	   data.datasets[i].label = readStringFromStream(in);
      	   data.datasets[i].longlabel = readStringFromStream(in);
       }  
               
       return data;
    }

    public void writeContactArrayToStream(Database.Contact datas[], OutputStream out) throws IOException
    {
     writeIntToStream(datas.length, out);
     for(Database.Contact contact : datas)
     {
   	   writeIntToStream(contact.getIds().size(), out);
	   for(String id : contact.getIds())
	   {
	     writeStringToStream(id, out);
	   }
   	   writeStringToStream(contact.getLookUpKey(), out);
   	   // A missing name or first name is written as the -1 length. These are the same bytes
   	   // writeStringToStream(null) produces, so readStringFromStream returns null for them.
   	   if(contact.hasName() == true)
   	   {
   	     writeStringToStream(contact.getName(), out);
   	   }
   	   else
   	   {
   	    // NULL string marker
   	    writeIntToStream(-1, out); 
   	   }
   	   if(contact.hasFirstName() == true)
   	   {
   	     writeStringToStream(contact.getFirstName(), out);
   	   }
   	   else
   	   {
   	    // NULL string marker
   	    writeIntToStream(-1, out); 
   	   }     	   
   	   /* Avoid deep loop on group request */
   	   if(contact.getId().startsWith("#") == false && contact.getGroupMembers() != null)
   	   {
   	     // Contacts whose id starts with "#" write the -1 marker here instead of members. Members
   	     // and groups are stored as ids only, and the reader rebuilds each one with
   	     // newInstance(id) and nothing else.
   	     writeIntToStream(contact.getGroupMembers().length, out);
   	     for(Database.Contact member : contact.getGroupMembers())
   	     {
   		   writeStringToStream(member.getId(), out);
   	     }
   	   }
   	   else
   	   {
   	    // NULL contact marker
   	    writeIntToStream(-1, out);
   	   }
   	   if(contact.getMemberOfGroups() != null)
   	   {
   	     writeIntToStream(contact.getMemberOfGroups().length, out);
   	     for(Database.Contact group : contact.getMemberOfGroups())
   	     {
   		   writeStringToStream(group.getId(), out);
   	     }
   	   }
   	   else
   	   {
   	    // NULL contact marker
   	    writeIntToStream(-1, out);
   	   }
     }     			           
    }
    
    public Database.Contact[] readContactArrayFromStream(InputStream in) throws IOException
    {
     int i;
     int size;
     
     size = readIntFromStream(in);
     Database.Contact[] datas = new Database.Contact[size];
     for(i = 0;i < datas.length;i++)
     {
     	size = readIntFromStream(in);
    	 
    	datas[i] = Database.Contact.newInstance(readStringFromStream(in));
   	    // The writer puts the id count first and then every id. The first id builds the contact
   	    // and the rest are added, so the reader always consumes max(1, count) id strings.
   	    for(int j = 1;j < size;j++)
   	    {
      	   datas[i].addId(readStringFromStream(in));
   	    }
      	datas[i].setLookUpKey(readStringFromStream(in));
      	datas[i].setName(readStringFromStream(in));
      	datas[i].setFirstName(readStringFromStream(in));
      	// Set to null first so that a -1 marker leaves groupMembers null.
      	datas[i].setGroupMembers(null);
		size = readIntFromStream(in);
		if(size != -1)
		{
		  Database.Contact[] groupMembers = new Database.Contact[size];
		  for(int j = 0;j < groupMembers.length;j++)
		  {
		     groupMembers[j] = Database.Contact.newInstance(readStringFromStream(in));
		  }
		  datas[i].setGroupMembers(groupMembers);
		}
      	datas[i].setMemberOfGroups(null);
 	    size = readIntFromStream(in);
  	  	if(size != -1)
  	  	{
  	      Database.Contact[] memberOfGroups = new Database.Contact[size];
  	      for(int j = 0;j < memberOfGroups.length;j++)
  	      {
  	    	  memberOfGroups[j] = Database.Contact.newInstance(readStringFromStream(in));
  	      }
  	      datas[i].setMemberOfGroups(memberOfGroups);
  	  	}           	         	         	  	 
     }          
     
     return datas;
    }

    public void writeMessageArrayToStream(Message datas[], OutputStream out) throws IOException
    {
     writeIntToStream(datas.length, out);
     for(Message message : datas)
     {
   	   writeStringToStream(message.contactId, out);
       writeStringToStream(message.data, out);
       writeIntToStream(message.id, out);
       writeLongToStream(message.timestamp, out);
     }     			           
    }
    /**
     * Fields are read in the order writeMessageArrayToStream writes them: contactId, data, id as 4
     * bytes, then timestamp as 8 bytes.
     */
    public Message[] readMessageArrayFromStream(InputStream in) throws IOException
    {
 	   int i;
       int size;
     
 	   size = readIntFromStream(in);
       Message[] datas = new Message[size];
       for(i = 0;i < datas.length;i++)
       {
  	      datas[i] = new Message();
     	  datas[i].contactId = readStringFromStream(in);
     	  datas[i].data = readStringFromStream(in);
     	  datas[i].id = readIntFromStream(in);
     	  datas[i].timestamp = readLongFromStream(in);
       }          
       
       return datas;
    }

    public void writeMediaArrayToStream(Media datas[], OutputStream out) throws IOException
    {
     writeIntToStream(datas.length, out);
     for(Media media : datas)
     {
   	   writeStringToStream(media.id, out);
       // filename is written through toString, so it must be non-null. readMediaArrayFromStream
       // stores it back as a String.
       writeStringToStream(media.filename.toString(), out);
     }     			           
    }
    
    public Media[] readMediaArrayFromStream(InputStream in) throws IOException
    {
 	   int i;
       int size;
     
 	   size = readIntFromStream(in);
       Media[] datas = new Media[size];
       for(i = 0;i < datas.length;i++)
       {
  	      datas[i] = new Media();
     	  datas[i].id = readStringFromStream(in);
     	  datas[i].filename = readStringFromStream(in);
       }          
       
       return datas;
    }

    /**
     * The bitmap has no length prefix, so it must be the last thing in an entry; decodeStream
     * consumes whatever follows the type tag. With the defaults it is stored as JPEG at quality
     * 70, so a disk hit is a lossy copy without alpha.
     */
    public void writeBitmapToStream(Bitmap bitmap, OutputStream out) throws IOException
    {
        bitmap.compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
    }
    
    public Bitmap readBitmapFromStream(InputStream in) throws IOException
    {  
        return BitmapFactory.decodeStream(in);
    }

    /**
     * Get from memory cache.
     *
     * @param key Unique identifier for which item to get
     * @return The object if found in cache, null otherwise
     */
    public Object getObjectFromMemCache(String key) {
        if (mMemoryCache != null) {
            final Object memObject = mMemoryCache.get(key);

            if (memObject != null) {
                Log.d(TAG, "Memory cache hit - " + key);
                return memObject;
            }
        }

        return null;
    }

    public Object getObjectFromDiskCache(String key) {
        // Uses the same hashing as addObjectToCache, so both map a key to the same disk entry.
        final String keyDisk = hashKeyForDisk(key);

        synchronized (mDiskCacheLock) {
            // Wait until disk cache is initialized.
            while (mDiskCacheStarting) {
                try {
                    // Blocks until initDiskCache has run. Because initDiskCacheOnCreate is false
                    // by default, something must call initDiskCache or this never returns. An
                    // interrupt is swallowed and the wait resumes.
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) { }
            }
            
            if (mDiskLruCache != null) {
                InputStream inputStream = null;
                try {
                    final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(keyDisk);
                    if (snapshot != null) {
                        Log.d(TAG, "Disk cache hit");
                        inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if (inputStream != null) {
                            // The object is returned as read and is not added to the memory cache.
                            return readObjectFromStream(inputStream);
                        }
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "getObjectFromDiskCache - " + e);
                } finally {
                    try {
                    	if (inputStream != null) {
                            inputStream.close();
                    	}
                    } catch (IOException e) { }
                }
            }
            return null;
        }
    }

    /**
     * Clears both the memory and disk cache associated with this ObjectCache object.
     * <p>Note that this includes disk access so this should not be executed on the main/UI thread.
     */
    public void clearCache() {
        if (mMemoryCache != null)
        {
            mMemoryCache.evictAll();
            Log.d(TAG, "Memory cache cleared");
        }

        synchronized (mDiskCacheLock) {
            // An open cache is deleted and opened again below, and disk readers wait for that.
            // Without an open cache there is nothing to wait for, and the flag is left as it is.
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                mDiskCacheStarting = true;
                try
                {
                	mDiskLruCache.delete();
                	Log.d(TAG, "Disk cache cleared");
                }
                catch(IOException e)
                {
                	Log.e(TAG, "clearCache - " + e);
                } 
                // Set to null so that initDiskCache takes its open branch and creates a fresh,
                // empty cache in the same directory.
                mDiskLruCache = null;
                initDiskCache();
            }
        }
    }

    /**
     * Flushes the disk cache associated with this ObjectCache object. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    public void flush() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.flush();
                    Log.d(TAG, "Disk cache flushed");
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk cache associated with this ObjectCache object. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    public void close() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    if (!mDiskLruCache.isClosed()) {
                        mDiskLruCache.close();
                        // Set to null so that a later initDiskCache can reopen the cache.
                        mDiskLruCache = null;
                        Log.d(TAG, "Disk cache closed");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close - " + e);
                }
            }
        }
    }

    /**
     * A holder class that contains cache parameters.
     */
    public static class ObjectCacheParams {
        /**
         * memCacheSize is in kilobytes (the default 5,120 is 5 MB); diskCacheSize is in bytes.
         */
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        public File diskCacheDir;
        public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
        public int compressQuality = DEFAULT_COMPRESS_QUALITY;
        public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;
        public boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
        public boolean clearDiskCacheOnStart = DEFAULT_CLEAR_DISK_CACHE_ON_START;
        public boolean initDiskCacheOnCreate = DEFAULT_INIT_DISK_CACHE_ON_CREATE;

        /**
         * Create a set of object cache parameters that can be provided to
         * {@link ObjectCache#ObjectCache(ObjectCacheParams) ObjectCache} or
         * {@link ObjectCache#findOrCreateCache(ObjectCacheParams)
         * ObjectCache.findOrCreateCache(ObjectCacheParams)}.
         *
         * @param context A context to use
         * @param uniqueName A unique name that will be appended to the cache directory
         */
        public ObjectCacheParams(Context context, String uniqueName) {
            diskCacheDir = getDiskCacheDir(context, uniqueName);
        }

        /**
         * Creates a set of object cache parameters using specific values.
         *
         * @param diskCacheDir The disk cache location
         */
        public ObjectCacheParams(File diskCacheDir) {
            this.diskCacheDir = diskCacheDir;
        }

        /**
         * Sets the memory cache size based on a percentage of the max available VM memory.
         * Eg. setting percent to 0.2 would set the memory cache to one fifth of the available
         * memory. Throws {@link IllegalArgumentException} if percent is < 0.05 or > .8.
         * memCacheSize is stored in kilobytes instead of bytes as this will eventually be passed
         * to construct a LruCache which takes an int in its constructor.
         *
         * @param percent Percent of available app memory to use to size memory cache
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.05f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.05 and 0.8 (inclusive)");
            }
            // The result is in kilobytes. For example, 0.2 with maxMemory of 67,108,864 bytes
            // gives 13,421,772.8 / 1024, which rounds to 13,107.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Locate an existing instance of this Fragment or if not found, create and
     * add it using FragmentManager.
     *
     * @param fm The FragmentManager manager to use.
     * @return The existing instance of the Fragment or the new instance if just
     *         created.
     */
    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        // A null FragmentManager yields a new fragment that is never added, so nothing is retained
        // and its object goes away with the caller.
        RetainFragment retainFragment = null;
    	if(fm == null)
    	{
    		retainFragment = new RetainFragment();
    	}
    	else
    	{
    	    // Because the tag is fixed, every caller gets the same RetainFragment per
    	    // FragmentManager.
    	    final String TAG = "ObjectCache";

            // Check to see if we have retained the worker fragment.
    	     retainFragment = (RetainFragment) fm.findFragmentByTag(TAG);

            // If not retained (or first time running), we need to create it.
            if (retainFragment == null) {
            	retainFragment = new RetainFragment();

                // commitAllowingStateLoss lets the add go through after state is saved. If that
                // state is restored, this fragment may be absent and a new one is created.
                fm.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
            }
    	}

        return retainFragment;
    }

    /**
     * A simple non-UI Fragment that stores a single Object reference that can be retained
     * across configuration changes
     */
    public static class RetainFragment extends Fragment {
        /**
         * Kept across configuration changes because onCreate calls setRetainInstance(true). It is
         * not kept when the process dies.
         */
        private Object mObject;

        /**
         * Empty constructor as per the Fragment documentation
         */
        public RetainFragment() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }

        /**
         * Store a single Object reference in this Fragment
         *
         */
         public void setObject(Object object) {
             mObject = object;
         }

         /**
         * Get the stored Object reference
         *
         * @return the stored Object reference
         */
        public Object getObject() {
           return mObject;
       }
    }

    // Creates a unique subdirectory of the designated app cache directory. Tries to use external
    // but if not mounted or not available, falls back on internal storage.
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final String cachePath =
                (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                        isExternalStorageRemovable()) || getExternalCacheDir(context) == null ?
                        context.getCacheDir().getPath() : getExternalCacheDir(context).getPath();

        // The internal cache is used when external storage is unmounted and removable, or when
        // there is no external cache directory. uniqueName becomes the last path segment.
        return new File(cachePath + File.separator + uniqueName);
    }

    // Creates a constant cache key String from any input key. Used to eliminate forbidden
    // file characters in the key.
    public static String hashKeyForDisk(String key) {
        // The key's bytes are hashed with MD5 into 32 lowercase hex characters, which are always a
        // valid file name. If MD5 is unavailable, the decimal hashCode is used instead, and it may
        // start with '-'.
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    // Creates a hex string from input data.
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops a negative byte from sign-extending, so -1 gives "ff" rather than
            // "ffffffff". Single digits get a leading 0, so 0x0A becomes "0a".
            final String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    // Gets the size of an object in bytes.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getObjectSize(Object object) {
        if (object instanceof DatasetCollection) {
            return getDatasetCollectionSize((DatasetCollection) object);
        } else if (object instanceof Database.Contact[]) {
            return getContactArraySize((Database.Contact[]) object);
        }

        if (object instanceof Bitmap) {
            return getBitmapSize((Bitmap) object);
        }

        return 0;
    }
    
    // Gets the size of a DatasetCollection in bytes.
    public static int getDatasetCollectionSize(DatasetCollection data) {
    	// Adds 4 bytes per dataset for the counter, another 4 per dataset for its data, and the
    	// byte length of each string. With a null name, two datasets whose only string is id "ab"
    	// give 2*4 + 2*(4+2) = 20.
    	int size = 0;
    	
    	if(data.name != null)
    	{
    		size += data.name.getBytes().length;
    	}
        if(data.datasets != null)
        {
           /* Add the dataset counter */
           size += data.datasets.length * 4;
           for(Dataset dataset : data.datasets)
           {
              /* Add the dataset data */
              size += 4;
      	      if(dataset.id != null)
      	      {
      	        size += dataset.id.getBytes().length;
      	      }
      	      if(dataset.label != null)
      	      {
      	        size += dataset.label.getBytes().length;
      	      }
      	      if(dataset.longlabel != null)
      	      {
      	        size += dataset.longlabel.getBytes().length;
      	      } 
           }
        }
        
        return size;
    }
    
    // Gets the size of a Contact array in bytes.
    public static int getContactArraySize(Database.Contact[] datas) {
    	// Counts 4 bytes per slot, null slots included, plus each non-null contact's own getSize.
    	int size;
    	
       /* Add the contact counter */
  	   size = datas.length * 4;
  	   
       for (Database.Contact data : datas)
       {
    	  if(data != null)
    	  {
    	    size += data.getSize();
    	  }  
       }
       
       return size;
    }
    
    // Gets the size of a Bitmap in bytes.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(Bitmap bitmap) {
        // getByteCount exists from API 12. Before that, rowBytes*height gives the size; a 100x100
        // ARGB_8888 bitmap is 400*100 = 40,000 bytes.
        if (Utils.hasHoneycombMR1()) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    // Check if external storage is built-in or removable.
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        if (Utils.hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    // Get the external app cache directory.
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        if (Utils.hasFroyo()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // Before Froyo the directory is built by hand from the package name.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    // Check how much usable space is available at a given path.
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getUsableSpace(File path) {
        if (Utils.hasGingerbread()) {
            return path.getUsableSpace();
        }
        final StatFs stats = new StatFs(path.getPath());
        // Both values are cast to long before multiplying: 4,096-byte blocks times 1,000,000
        // blocks is 4,096,000,000, which is past the int range.
        return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }    
}
