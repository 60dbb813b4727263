/*
 * Application subclass that lazily builds one shared ObjectFetcher on first request and closes it
 * when the app terminates. On first use it gets a cache that takes a quarter of app memory and
 * four placeholder drawables. Callers should go through getObjectFetcher, because the field stays
 * null until then.
 */
package com.drabedex.whatstat;

import android.app.Application;

import com.drabedex.whatstat.cache.ObjectCache;
import com.drabedex.whatstat.cache.ObjectFetcher;

public class App extends Application{
	private ObjectFetcher mObjectFetcher;

	protected void flushObjectFetcher(){
	}

	protected void destroyObjectFetcher(){
		if(mObjectFetcher!=null){
			mObjectFetcher.closeCache();
			mObjectFetcher = null;
		}
    }
	
	/**
	 * Repeat calls return the same fetcher until destroyObjectFetcher nulls the field; the next
	 * call after that configures a fetcher again.
	 */
	public ObjectFetcher getObjectFetcher(){
		if(mObjectFetcher==null){
			ObjectCache.ObjectCacheParams cacheParams = new ObjectCache.ObjectCacheParams(this, "cache");
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
			mObjectFetcher = ObjectFetcher.getInstance(this);
			mObjectFetcher.addObjectCache(cacheParams);
			mObjectFetcher.addLoadingImage(  R.drawable.unknown_group);
			mObjectFetcher.addLoadingImage(  R.drawable.unknown_user);
			
			mObjectFetcher.addLoadingImage(  R.drawable.unknown_group_small);
			mObjectFetcher.addLoadingImage(  R.drawable.unknown_user_small);
		
		}
		return mObjectFetcher;
	}
	
    public void onPause() {
    }
	
	@Override
    public void onTerminate() {
    	destroyObjectFetcher();
    	super.onTerminate();
    }
}
