/*
 * Base activity that reaches the App-wide ObjectFetcher through the application and forwards
 * flush, destroy and each onPause, after the superclass call, to App.
 */
package com.drabedex.whatstat;

import android.support.v7.app.ActionBarActivity;

import com.drabedex.whatstat.cache.ObjectFetcher;

public class ObjectFetcherActivity extends ActionBarActivity {
    public ObjectFetcher getObjectFetcher() {
        return ((App) getApplication()).getObjectFetcher();
    }

	protected void flushObjectFetcher() {
		((App) getApplication()).flushObjectFetcher();
	}

	protected void destroyObjectFetcher() {
		((App) getApplication()).destroyObjectFetcher();
	}

    @Override
    public void onPause() {
        super.onPause();
		((App) getApplication()).onPause();
    }
}
