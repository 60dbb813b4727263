package com.drabedex.whatstat.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.whatstat.baseview.ContactArrayView;
import com.drabedex.whatstat.baseview.DatasetCollectionView;
import com.drabedex.whatstat.baseview.MediaArrayView;
import com.drabedex.whatstat.baseview.MessageArrayView;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.database.Media;
import com.drabedex.whatstat.database.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Resolves a key to a value through the memory cache, then the disk cache, then the subclass's
 * process* method, and stores any non-null result back in the cache. Every type shares one
 * ObjectCache, keyed only by String.valueOf(data). Callers must keep keys distinct across value
 * types, or the cast on a hit throws ClassCastException. For example, Integer 42 and the String
 * "42" map to the same entry "42".
 */
public abstract class ObjectWorker {
    private static final String TAG = "ObjectWorker";
    private static final int FADE_IN_TIME = 100;

    private ObjectCache mObjectCache;
    private ObjectCache.ObjectCacheParams mObjectCacheParams;
    protected Resources mResources;
    private boolean mFadeInBitmap = true;
    private boolean mExitTasksEarly = false;
    protected boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    private SparseArray<Bitmap> mLoadingBitmap;

    protected ObjectWorker(Context context) {
        mResources = context.getResources();
        mLoadingBitmap = new SparseArray<>();
    }

    /**
     * UI-thread entry points check only the memory cache. Disk reads and processing happen in the
     * background task, so the view receives the value later.
     */
    public void loadDatasetCollection(Object data, DatasetCollectionView datasetCollectionView) {
        DatasetCollection datasetCollection;

        if (data == null) return;

        datasetCollection = null;

        if (mObjectCache != null) {
            datasetCollection = (DatasetCollection) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (datasetCollection != null) {
            // A task still running for an earlier key no longer delivers to this view.
            cancelPotentialWork(data, datasetCollectionView);
            datasetCollectionView.setDatasetCollection(datasetCollection);
        } else if (cancelPotentialWork(data, datasetCollectionView)) {
            // The view must know its task before execution, so that cancelPotentialWork and the
            // task's own attachment check can see it.
            final DatasetCollectionWorkerTask task = new DatasetCollectionWorkerTask(datasetCollectionView);
            datasetCollectionView.setDatasetCollectionWorkerTask(task);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, String.valueOf(data));
        }
    }

    public void loadBitmap(Object data, ImageView imageView) {
        loadBitmap(data, imageView, 0);
    }

    public void loadBitmap(Object data, ImageView imageView, int imageResId) {
        Bitmap bitmap;

        if (data == null) return;

        bitmap = null;

        if (mObjectCache != null) {
            bitmap = (Bitmap) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            // If nothing was registered under imageResId, the lookup yields null and the
            // placeholder drawable has no bitmap. loadBitmap(data, imageView) uses key 0, which
            // setLoadingImage fills.
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(mResources, mLoadingBitmap.get(imageResId), task);
            // The AsyncDrawable must be on the view before the task starts. getAttachedImageView
            // and cancelPotentialWork find the task only through it.
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, String.valueOf(data));
        }

    }
    public void loadContactArray(Object data, ContactArrayView contactArrayView) {
        Database.Contact[] contacts;
        if (data == null) return;
        contacts = null;

        if (mObjectCache != null) {
            contacts = (Database.Contact[]) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (contacts != null) {
            // A task still running for an earlier key no longer delivers to this view.
            contactArrayView.setContactArrayWorkerTask(null);
            contactArrayView.setContacts(contacts);
        } else if (cancelPotentialWork(data, contactArrayView)) {
            final ContactArrayWorkerTask task = new ContactArrayWorkerTask(contactArrayView);
            contactArrayView.setContactArrayWorkerTask(task);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, String.valueOf(data));
        }
    }

    public void loadMessageArray(Object data, MessageArrayView messageArrayView) {
        Message[] messages;
        if (data == null) return;
        messages = null;

        if (mObjectCache != null) {
            messages = (Message[]) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (messages != null) {
            // A task still running for an earlier key no longer delivers to this view.
            messageArrayView.setMessageArrayWorkerTask(null);
            messageArrayView.setMessages(messages);
        } else if (cancelPotentialWork(data, messageArrayView)) {
            final MessageArrayWorkerTask task = new MessageArrayWorkerTask(messageArrayView);
            messageArrayView.setMessageArrayWorkerTask(task);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, String.valueOf(data));
        }
    }

    public void loadMediaArray(Object data, MediaArrayView mediaArrayView) {
        Media[] media;
        if (data == null) return;
        media = null;

        if (mObjectCache != null) {
            media = (Media[]) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        // No cancelPotentialWork step here: every memory-cache miss starts a new task and replaces
        // the view's current task.
        if (media != null) {
            // A task still running for an earlier key no longer delivers to this view.
            mediaArrayView.setMediaArrayWorkerTask(null);
            mediaArrayView.setMedia(media);
        } else {
            final MediaArrayWorkerTask task = new MediaArrayWorkerTask(mediaArrayView);
            mediaArrayView.setMediaArrayWorkerTask(task);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, String.valueOf(data));
        }
    }

    public void loadString(Object data, TextView textView) {
        String string;
        if (data == null) return;
        string = null;

        if (mObjectCache != null) {
            string = (String) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (string != null) {
            // The view no longer belongs to a task still running for an earlier key.
            textView.setTag(null);
            textView.setText(string);
        } else if (cancelPotentialWork(data, textView)) {
            // "?" is shown while the string loads, so a reused TextView does not keep the previous
            // row's text.
            textView.setText("?");
            final StringWorkerTask task = new StringWorkerTask(textView);
            // The view's tag names its current task, so an older task does not overwrite it.
            textView.setTag(task);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, String.valueOf(data));
        }

    }

    /**
     * Synchronous form: disk reads and processLong run on the calling thread, so this must not run
     * on the UI thread. A memory hit is written back to the cache as well.
     */
    protected Long loadLong(Object data) {
        Long l;
        if (data == null) return null;
        l = null;

        if (mObjectCache != null) {
            l = (Long) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (l == null && mObjectCache != null) {
            l = (Long) mObjectCache.getObjectFromDiskCache(String.valueOf(data));
        }

        if (l == null) {
            l = processLong(data);
        }

        // A null result is never cached, so a key that yields null is processed again on every
        // call.
        if (l != null && mObjectCache != null) {
            mObjectCache.addObjectToCache(String.valueOf(data), l);
        }

        return l;
    }

    /**
     * Same lookup order as loadLong: memory, disk, then processDatasetCollection, all on the
     * calling thread.
     */
    protected DatasetCollection loadDatasetCollection(Object data) {
        DatasetCollection datasetCollection;
        if (data == null) return null;
        datasetCollection = null;

        if (mObjectCache != null) {
            datasetCollection = (DatasetCollection) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (datasetCollection == null && mObjectCache != null) {
            datasetCollection = (DatasetCollection) mObjectCache.getObjectFromDiskCache(String.valueOf(data));
        }

        if (datasetCollection == null) {
            datasetCollection = processDatasetCollection(data);
        }

        if (datasetCollection != null && mObjectCache != null) {
            mObjectCache.addObjectToCache(String.valueOf(data), datasetCollection);
        }

        return datasetCollection;
    }

    /**
     * Synchronous bitmap lookup. Unlike loadBitmap(Object, ImageView), this may touch the disk and
     * decode, so it belongs off the UI thread.
     */
    protected Bitmap loadBitmap(Object data) {
        Bitmap bitmap;
        if (data == null) return null;
        bitmap = null;

        if (mObjectCache != null) {
            bitmap = (Bitmap) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (bitmap == null && mObjectCache != null) {
            bitmap = (Bitmap) mObjectCache.getObjectFromDiskCache(String.valueOf(data));
        }

        if (bitmap == null) {
            bitmap = processBitmap(data);
        }

        if (bitmap != null && mObjectCache != null) {
            mObjectCache.addObjectToCache(String.valueOf(data), bitmap);
        }

        return bitmap;
    }

    protected Database.Contact[] loadContactArray(Object data) {
        Database.Contact[] contacts;
        if (data == null) return null;
        contacts = null;

        if (mObjectCache != null) {
            contacts = (Database.Contact[]) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (contacts == null && mObjectCache != null) {
            contacts = (Database.Contact[]) mObjectCache.getObjectFromDiskCache(String.valueOf(data));
        }

        if (contacts == null) {
            contacts = processContactArray(data);
        }

        if (contacts != null && mObjectCache != null) {
            mObjectCache.addObjectToCache(String.valueOf(data), contacts);
        }

        return contacts;
    }

    protected Message[] loadMessageArray(Object data) {
        Message[] messages;
        if (data == null) return null;
        messages = null;

        if (mObjectCache != null) {
            messages = (Message[]) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (messages == null && mObjectCache != null) {
            messages = (Message[]) mObjectCache.getObjectFromDiskCache(String.valueOf(data));
        }

        if (messages == null) {
            messages = processMessageArray(data);
        }

        if (messages != null && mObjectCache != null) {
            mObjectCache.addObjectToCache(String.valueOf(data), messages);
        }

        return messages;
    }

    protected Media[] loadMediaArray(Object data) {
        Media[] media;
        if (data == null) return null;
        media = null;

        if (mObjectCache != null) {
            media = (Media[]) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (media == null && mObjectCache != null) {
            media = (Media[]) mObjectCache.getObjectFromDiskCache(String.valueOf(data));
        }

        if (media == null) {
            media = processMediaArray(data);
        }

        if (media != null && mObjectCache != null) {
            mObjectCache.addObjectToCache(String.valueOf(data), media);
        }

        return media;
    }

    protected String loadString(Object data) {
        String string;
        if (data == null) return null;
        string = null;

        if (mObjectCache != null) {
            string = (String) mObjectCache.getObjectFromMemCache(String.valueOf(data));
        }

        if (string == null && mObjectCache != null) {
            string = (String) mObjectCache.getObjectFromDiskCache(String.valueOf(data));
        }

        if (string == null) {
            string = processString(data);
        }

        if (string != null && mObjectCache != null) {
            mObjectCache.addObjectToCache(String.valueOf(data), string);
        }

        return string;
    }

    protected abstract Long processLong(Object data);

    protected abstract DatasetCollection processDatasetCollection(Object data);

    protected abstract Bitmap processBitmap(Object data);

    protected abstract Database.Contact[] processContactArray(Object data);

    protected abstract Message[] processMessageArray(Object data);

    protected abstract Media[] processMediaArray(Object data);

    protected abstract String processString(Object data);

    /**
     * The cache object is set at once, so memory lookups work as soon as this returns. Disk
     * initialisation is queued on a background CacheAsyncTask and finishes later.
     */
    public void addObjectCache(ObjectCache.ObjectCacheParams cacheParams) {
        mObjectCacheParams = cacheParams;
        setObjectCache(ObjectCache.findOrCreateCache(mObjectCacheParams));
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    public void setObjectCache(ObjectCache objectCache) {
        mObjectCache = objectCache;
    }

    /**
     * Placeholders are keyed by resource id, so loadBitmap(data, view, resId) can show a different
     * placeholder per call. Decoding happens here, on the caller's thread.
     */
    public void addLoadingImage(int resId) {
        mLoadingBitmap.put(resId, BitmapFactory.decodeResource(mResources, resId));
    }

    /**
     * Key 0 is the default placeholder used by loadBitmap(data, imageView).
     */
    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap.put(0, bitmap);
    }

    public void setLoadingImage(int resId) {
        setLoadingImage(BitmapFactory.decodeResource(mResources, resId));
    }

    /**
     * When set, tasks skip disk reads and processing, and onPostExecute discards any result.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    public void setMinCreationTime() {
    }

    /**
     * Returns true when the caller should start a new task. A null view or a null task list counts
     * as no work in progress.
     */
    public static boolean cancelPotentialWork(Object data, DatasetCollectionView datasetCollectionView) {
        if (datasetCollectionView == null) return true;

        final ArrayList<DatasetCollectionWorkerTask> workerTasks = datasetCollectionView.getDatasetCollectionWorkerTasks();
        if (workerTasks == null) return true;

        // With retained collections several tasks may feed one view at once. Only an exact
        // duplicate key blocks a new task.
        if (datasetCollectionView.getRetainDatasetCollections()) {
            // Running tasks are kept; skip only if the same work is already in progress
            for (DatasetCollectionWorkerTask task : workerTasks) {
                // task.data is null until that task's doInBackground runs, so a queued task for
                // the same key does not match, and a second task is started.
                if (task != null && data.equals(task.data)) {
                    return false;
                }
            }
            return true;
        }

        // Cancelled tasks stay in the list; only a task that finishes removes itself in
        // onPostExecute. The method returns true whether or not anything was cancelled.
        for (DatasetCollectionWorkerTask task : workerTasks) {
            if (task != null) {
                task.cancel(true);
                Log.d(TAG, "cancelPotentialWork - cancelled work for " + task.data);
            }
        }
        return true;
    }

    private static MediaArrayWorkerTask getMediaArrayWorkerTask(MediaArrayView mediaArrayView) {
        if (mediaArrayView != null) {
            return mediaArrayView.getMediaArrayWorkerTask();
        }

        return null;
    }

    private static ContactArrayWorkerTask getContactArrayWorkerTask(ContactArrayView contactArrayView) {
        if (contactArrayView != null) {
            return contactArrayView.getContactArrayWorkerTask();
        }

        return null;
    }

    /**
     * Always returns true: a contact-array request that misses the memory cache always starts a
     * new task.
     */
    public static boolean cancelPotentialWork(Object data, ContactArrayView contactArrayView) {
        return true;
    }

    private static MessageArrayWorkerTask getMessageArrayWorkerTask(MessageArrayView messageArrayView) {
        if (messageArrayView != null) {
            return messageArrayView.getMessageArrayWorkerTask();
        }

        return null;
    }

    public static boolean cancelPotentialWork(Object data, MessageArrayView messageArrayView) {
        return true;
    }

    /**
     * The task is found only through the AsyncDrawable placeholder. Once setImageBitmap replaces
     * it with a TransitionDrawable or a plain bitmap, no task is found and the view counts as
     * idle.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /**
     * Returns false only when a running task already serves the same key, so the caller keeps it.
     * Otherwise any existing task is cancelled and the caller starts a new one.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            // data is assigned only when doInBackground starts. A task still queued has null data,
            // so it is cancelled and replaced even if it was asked for the same key.
            final Object bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
                Log.d(TAG, "cancelPotentialWork - cancelled work for " + data);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Loads one DatasetCollection for a view that may have several such tasks running at once.
     */
    public class DatasetCollectionWorkerTask extends AsyncTask<String, Void, DatasetCollection> {
        private Object data;
        private final WeakReference<DatasetCollectionView> datasetCollectionViewReference;

        public DatasetCollectionWorkerTask(DatasetCollectionView datasetCollectionView) {
            datasetCollectionViewReference =
                    new WeakReference<>(datasetCollectionView);
        }

        // Load the dataset collection in background.
        @Override
        protected DatasetCollection doInBackground(String... params) {
            DatasetCollection datasetCollection;
            String dataString;
            Log.d(TAG, "DatasetCollection - doInBackground - starting work");

            data = params[0];
            datasetCollection = null;
            dataString = String.valueOf(data);

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // Each background step is skipped once the task is cancelled, its view is gone, or
            // tasks are told to exit early. This avoids disk reads and processing whose result
            // could never be shown.
            if (mObjectCache != null && !isCancelled() && getAttachedDatasetCollectionView() != null && !mExitTasksEarly) {
                datasetCollection = (DatasetCollection) mObjectCache.getObjectFromDiskCache(dataString);
            }

            // If the datasetCollection is not yet in the cache, process it from wherever we get it
            if (datasetCollection == null && !isCancelled() && getAttachedDatasetCollectionView() != null && !mExitTasksEarly) {
                datasetCollection = processDatasetCollection(params[0]);
            }

            // If the datasetCollection was processed, add it to the cache for future use, even if the task has been cancelled
            if (datasetCollection != null && mObjectCache != null) {
                mObjectCache.addObjectToCache(dataString, datasetCollection);
            }

            Log.d(TAG, "doInBackground - finished work");

            return datasetCollection;
        }

        // Once complete, see if the DatasetCollectionView is still around and set the datasetCollection.
        @Override
        protected void onPostExecute(DatasetCollection datasetCollection) {
            DatasetCollectionView datasetCollectionView;

            // Results of a cancelled task, or any result while exiting early, are dropped here on
            // the UI thread. The value was already cached in doInBackground.
            if (isCancelled() || mExitTasksEarly) {
                datasetCollection = null;
            }

            datasetCollectionView = getAttachedDatasetCollectionView();

            if (datasetCollection != null && datasetCollectionView != null && !isCancelled()) {
                Log.d(TAG, "onPostExecute - setting datasetCollection");
                setDatasetCollection(datasetCollectionView, datasetCollection);
            }
            // The finished task unregisters whether or not it delivered, so a later request for
            // its key starts anew.
            if (datasetCollectionView != null) {
                final ArrayList<DatasetCollectionWorkerTask> workerTasks = datasetCollectionView.getDatasetCollectionWorkerTasks();
                if (workerTasks != null) {
                    workerTasks.remove(this);
                }
            }
        }

        @Override
        protected void onCancelled(DatasetCollection datasetCollection) {
            super.onCancelled(datasetCollection);
            // Wakes every task blocked in the pause loop so each can re-check isCancelled. This
            // runs for any cancellation, not only this task's.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the DatasetCollectionView associated with this task, or null if it is no longer
         * referenced.
         */
        private DatasetCollectionView getAttachedDatasetCollectionView() {
            return datasetCollectionViewReference.get();
        }
    }

    /**
     * Loads one bitmap for one ImageView. It holds the view weakly so a pending decode does not
     * keep a discarded view alive.
     */
    private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private Object data;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap;
            String dataString;
            //Disk Cache -> Try to load object from disk cache or process it
            Log.d(TAG, "Bitmap - doInBackground - starting work");
            data = params[0];
            bitmap = null;
            dataString = String.valueOf(data);

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (mObjectCache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = (Bitmap) mObjectCache.getObjectFromDiskCache(dataString);
            }

            // If the bitmap is not yet in the cache, process it from wherever we get it
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = processBitmap(params[0]);
            }

            // If the bitmap was processed, add it to the cache for future use, even if the task has been cancelled
            if (bitmap != null && mObjectCache != null) {
                mObjectCache.addObjectToCache(dataString, bitmap);
            }
            Log.d(TAG, "doInBackground - finished work");
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView;

            if (isCancelled() || mExitTasksEarly) {
                bitmap = null;
            }

            // A null view here means the view was collected or now belongs to another task; the
            // bitmap stays cached only.
            imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                Log.d(TAG, "onPostExecute - setting bitmap");
                setImageBitmap(imageView, bitmap);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = imageViewReference.get();
            BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // Identity check: a recycled ImageView may now carry another task's AsyncDrawable. In
            // that case this task gets null and neither processes its key nor overwrites the newer
            // image.
            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    private void setDatasetCollection(DatasetCollectionView datasetCollectionView,
                                      DatasetCollection datasetCollection) {
        datasetCollectionView.setDatasetCollection(datasetCollection);
    }

    private void setMediaArray(MediaArrayView mediaArrayView, Media[] media) {
        mediaArrayView.setMedia(media);
    }

    /**
     * Placeholder that links an ImageView to its pending task. The reference is weak, so the
     * drawable does not keep a finished or cancelled task alive.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Loads a contact array for the view whose current ContactArrayWorkerTask is this task.
     */
    public class ContactArrayWorkerTask extends AsyncTask<String, Void, Database.Contact[]> {
        private Object data;
        private final WeakReference<ContactArrayView> contactArrayViewReference;

        public ContactArrayWorkerTask(ContactArrayView contactArrayView) {
            contactArrayViewReference =
                    new WeakReference<>(contactArrayView);
        }

        // Load the contacts in background.
        @Override
        protected Database.Contact[] doInBackground(String... params) {
            Database.Contact[] contacts;
            String dataString;
            //Disk Cache -> Try to load object from disk cache or process it
            Log.d(TAG, "Contact[] - doInBackground - starting work");
            data = params[0];
            contacts = null;
            dataString = String.valueOf(data);

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (mObjectCache != null && !isCancelled() && getAttachedContactArrayView() != null && !mExitTasksEarly) {
                contacts = (Database.Contact[]) mObjectCache.getObjectFromDiskCache(dataString);
            }

            // If the contacts are not yet in the cache, process them from wherever we get them
            if (contacts == null && !isCancelled() && getAttachedContactArrayView() != null && !mExitTasksEarly) {
                contacts = processContactArray(params[0]);
            }

            // If the contacts were processed, add them to the cache for future use, even if the task has been cancelled
            if (contacts != null && mObjectCache != null) {
                mObjectCache.addObjectToCache(dataString, contacts);
            }
            Log.d(TAG, "doInBackground - finished work");
            return contacts;
        }

        // Once complete, see if the ContactArrayView is still around and set the contacts.
        @Override
        protected void onPostExecute(Database.Contact[] contacts) {
            ContactArrayView contactArrayView;

            if (isCancelled() || mExitTasksEarly) {
                contacts = null;
            }

            contactArrayView = getAttachedContactArrayView();
            if (contacts != null && contactArrayView != null) {
                Log.d(TAG, "onPostExecute - setting contact array");
                setContactArray(contactArrayView, contacts);
            }
        }

        @Override
        protected void onCancelled(Database.Contact[] contacts) {
            super.onCancelled(contacts);
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ContactArrayView associated with this task as long as the ContactArrayView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ContactArrayView getAttachedContactArrayView() {
            // Delivers only if the view's current task is this one. A view handed a newer task
            // makes the older one drop its result.
            ContactArrayView contactArrayView = contactArrayViewReference.get();
            ContactArrayWorkerTask contactArrayWorkerTask = getContactArrayWorkerTask(contactArrayView);

            if (this.equals(contactArrayWorkerTask)) {
                return contactArrayView;
            }

            return null;
        }
    }

    /**
     * Loads a message array for the view whose current MessageArrayWorkerTask is this task.
     */
    public class MessageArrayWorkerTask extends AsyncTask<String, Void, Message[]> {
        private Object data;
        private final WeakReference<MessageArrayView> messageArrayViewReference;

        public MessageArrayWorkerTask(MessageArrayView messageArrayView) {
            messageArrayViewReference =
                    new WeakReference<>(messageArrayView);
        }

        // Load the messages in background.
        @Override
        protected Message[] doInBackground(String... params) {
            Message[] messages;
            String dataString;
            //Disk Cache -> Try to load object from disk cache or process it
            Log.d(TAG, "Message[] - doInBackground - starting work");
            data = params[0];
            messages = null;
            dataString = String.valueOf(data);

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (mObjectCache != null && !isCancelled() && getAttachedMessageArrayView() != null && !mExitTasksEarly) {
                messages = (Message[]) mObjectCache.getObjectFromDiskCache(dataString);
            }

            // If the array is not yet in the cache, process it from wherever we get it
            if (messages == null && !isCancelled() && getAttachedMessageArrayView() != null && !mExitTasksEarly) {
                messages = processMessageArray(params[0]);
            }

            // If the messages were processed, add them to the cache for future use, even if the task has been cancelled
            if (messages != null && mObjectCache != null) {
                mObjectCache.addObjectToCache(dataString, messages);
            }
            Log.d(TAG, "doInBackground - finished work");
            return messages;
        }

        // Once complete, see if the MessageArrayView is still around and set the messages.
        @Override
        protected void onPostExecute(Message[] messages) {
            MessageArrayView messageArrayView;

            if (isCancelled() || mExitTasksEarly) {
                messages = null;
            }

            messageArrayView = getAttachedMessageArrayView();
            if (messages != null && messageArrayView != null) {
                Log.d(TAG, "onPostExecute - setting message array");
                setMessageArray(messageArrayView, messages);
            }
        }

        @Override
        protected void onCancelled(Message[] messages) {
            super.onCancelled(messages);
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the MessageArrayView associated with this task as long as the MessageArrayView's task still
         * points to this task as well. Returns null otherwise.
         */
        private MessageArrayView getAttachedMessageArrayView() {
            MessageArrayView messageArrayView = messageArrayViewReference.get();
            MessageArrayWorkerTask messageArrayWorkerTask = getMessageArrayWorkerTask(messageArrayView);

            if (this.equals(messageArrayWorkerTask)) {
                return messageArrayView;
            }

            return null;
        }
    }

    /**
     * Loads a media array for the view whose current MediaArrayWorkerTask is this task.
     */
    public class MediaArrayWorkerTask extends AsyncTask<String, Void, Media[]> {
        private Object data;
        private final WeakReference<MediaArrayView> mediaArrayViewReference;

        public MediaArrayWorkerTask(MediaArrayView mediaArrayView) {
            mediaArrayViewReference =
                    new WeakReference<>(mediaArrayView);
        }

        // Load the media in background.
        @Override
        protected Media[] doInBackground(String... params) {
            Media[] media;
            String dataString;
            //Disk Cache -> Try to load object from disk cache or process it
            Log.d(TAG, "Media[] - doInBackground - starting work");
            data = params[0];
            media = null;
            dataString = String.valueOf(data);

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (mObjectCache != null && !isCancelled() && getAttachedMediaArrayView() != null && !mExitTasksEarly) {
                media = (Media[]) mObjectCache.getObjectFromDiskCache(dataString);
            }

            // If the array is not yet in the cache, process it from wherever we get it
            if (media == null && !isCancelled() && getAttachedMediaArrayView() != null && !mExitTasksEarly) {
                media = processMediaArray(params[0]);
            }

            // If the media was processed, add them to the cache for future use, even if the task has been cancelled
            if (media != null && mObjectCache != null) {
                mObjectCache.addObjectToCache(dataString, media);
            }
            Log.d(TAG, "doInBackground - finished work");
            return media;
        }

        // Once complete, see if the MediaArrayView is still around and set the media.
        @Override
        protected void onPostExecute(Media[] media) {
            MediaArrayView mediaArrayView;

            if (isCancelled() || mExitTasksEarly) {
                media = null;
            }

            mediaArrayView= getAttachedMediaArrayView();
            if (media!= null && mediaArrayView != null) {
                Log.d(TAG, "onPostExecute - setting media array");
                setMediaArray(mediaArrayView, media);
            }
        }

        @Override
        protected void onCancelled(Media[] media) {
            super.onCancelled(media);
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the MediaArrayView associated with this task as long as the MediaArrayView's task still
         * points to this task as well. Returns null otherwise.
         */
        private MediaArrayView getAttachedMediaArrayView() {
            MediaArrayView mediaArrayView = mediaArrayViewReference.get();
            MediaArrayWorkerTask mediaArrayWorkerTask = getMediaArrayWorkerTask(mediaArrayView);

            if (this.equals(mediaArrayWorkerTask)) {
                return mediaArrayView;
            }

            return null;
        }
    }

    private void setContactArray(ContactArrayView contactArrayView, Database.Contact[] contacts) {
        contactArrayView.setContacts(contacts);
    }

    private void setMessageArray(MessageArrayView messageArrayView, Message[] messages) {
        messageArrayView.setMessages(messages);
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        TransitionDrawable td;

        // Fades from whatever the view currently shows, normally the AsyncDrawable placeholder, to
        // the new bitmap over FADE_IN_TIME (100 ms). Replacing the placeholder also detaches the
        // task from the view.
        if (mFadeInBitmap) {
            td = new TransitionDrawable(new Drawable[]{imageView.getDrawable(),
                    new BitmapDrawable(mResources, bitmap)});
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Loads a string for a TextView. It keeps no data field, so no duplicate-key check can find
     * it; it delivers only while the view's tag still names it.
     */
    private class StringWorkerTask extends AsyncTask<String, Void, String> {
        private final WeakReference<TextView> textViewReference;

        public StringWorkerTask(TextView textView) {
            textViewReference = new WeakReference<>(textView);
        }

        // Load the string in background.
        @Override
        protected String doInBackground(String... params) {
            String string;
            String dataString;
            //Disk Cache -> Try to load object from disk cache or process it
            Log.d(TAG, "doInBackground - starting work");
            string = null;
            dataString = params[0];

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (mObjectCache != null && !isCancelled() && getAttachedTextView() != null && !mExitTasksEarly) {
                Log.d(TAG, dataString);
                string = (String) mObjectCache.getObjectFromDiskCache(dataString);
            }

            // If the string is not yet in the cache, process it from wherever we get it
            if (string == null && !isCancelled() && getAttachedTextView() != null && !mExitTasksEarly) {
                string = processString(params[0]);
            }

            // If the string was processed, add it to the cache for future use, even if the task has been cancelled
            if (string != null && mObjectCache != null) {
                mObjectCache.addObjectToCache(dataString, string);
            }
            Log.d(TAG, "doInBackground - finished work");
            return string;
        }

        // Once complete, see if TextView is still around and set the string.
        @Override
        protected void onPostExecute(String string) {
            TextView textView;
            if (isCancelled() || mExitTasksEarly) {
                string = null;
            }

            textView = getAttachedTextView();
            if (string != null && textView != null && textView.getTag() == this) {
                Log.d(TAG, "onPostExecute - setting string");
                textView.setText(string);
            }
        }

        @Override
        protected void onCancelled(String string) {
            super.onCancelled(string);
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the TextView associated with this task, or null if it is no longer referenced.
         */
        private TextView getAttachedTextView() {
            return textViewReference.get();
        }
    }

    /**
     * Always returns true: every memory-cache miss in loadString starts a new StringWorkerTask.
     */
    public static boolean cancelPotentialWork(Object data, TextView textView) {
        return true;
    }

    public void setPauseWork(boolean pauseWork) {
        // The flag changes under the same lock the workers wait on, so a worker cannot test
        // mPauseWork and then miss this notifyAll. Only unpausing needs to wake waiters.
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be one of the MESSAGE_* Integer codes. Any other value does nothing,
            // and a non-Integer throws ClassCastException.
            switch ((Integer) params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }
    }

    protected void initDiskCacheInternal() {
        if (mObjectCache != null) {
            mObjectCache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (mObjectCache != null) {
            mObjectCache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        if (mObjectCache != null) {
            mObjectCache.flush();
        }
    }

    /**
     * After closing, mObjectCache is null. All later loads bypass caching and call the process*
     * methods directly, and isCacheClosed reports true.
     */
    protected void closeCacheInternal() {
        if (mObjectCache != null) {
            mObjectCache.close();
            mObjectCache = null;
        }
    }

    /**
     * Runs asynchronously; a load started right after this call may still hit old entries.
     */
    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    /**
     * Also true before addObjectCache or setObjectCache has supplied a cache.
     */
    public boolean isCacheClosed() {
        return mObjectCache == null;
    }
}
