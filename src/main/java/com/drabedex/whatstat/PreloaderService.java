/*
 * Started service that preloads the App's ObjectFetcher: each start command runs a PollTask, whose
 * onPreExecute gets the fetcher on the main thread, doInBackground calls preload, and
 * onPostExecute destroys the fetcher and stops the service. START_NOT_STICKY keeps the system from
 * restarting it after a kill.
 */
package com.drabedex.whatstat;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.drabedex.whatstat.cache.ObjectFetcher;

public class PreloaderService extends Service {
    ObjectFetcher mObjectFetcher;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    private void handleIntent(Intent intent) {
        new PollTask().execute();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    private class PollTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            mObjectFetcher = ((App) getApplication()).getObjectFetcher();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mObjectFetcher.preload();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ((App) getApplication()).destroyObjectFetcher();
            stopSelf();
        }
    }
}
