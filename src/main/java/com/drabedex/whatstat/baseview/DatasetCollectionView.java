/*
 * Collects validated dataset collections for chart-like subclasses and tracks the worker tasks
 * that load them. By default each new collection or task replaces the previous ones, and pending
 * tasks are cancelled; in retain mode they accumulate instead, and every kept collection must have
 * as many datasets as the first. setDatasetCollection validates, then reports the result through
 * doneLoading.
 */
package com.drabedex.whatstat.baseview;

import android.content.Context;
import android.util.AttributeSet;

import com.drabedex.whatstat.cache.ObjectWorker;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;

import java.util.ArrayList;

public abstract class DatasetCollectionView extends ObjectView {
    protected ArrayList<DatasetCollection> mDatasetCollections = new ArrayList<DatasetCollection>();
    protected ArrayList<ObjectWorker.DatasetCollectionWorkerTask> mDatasetCollectionWorkerTasks = new ArrayList<ObjectWorker.DatasetCollectionWorkerTask>();
    private boolean mRetainDatasetCollections = false;

    public DatasetCollectionView(Context context) {
        super(context);
    }

    public DatasetCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRetainDatasetCollections(boolean b) {
        mRetainDatasetCollections = b;
    }

    public boolean getRetainDatasetCollections() {
        return mRetainDatasetCollections;
    }

    private boolean setInnerDatasetCollection(DatasetCollection datasetCollection) {
        // Clearing happens before any check, so when not retaining, a rejected or null input still
        // leaves the list empty; null itself counts as success.
        if (!mRetainDatasetCollections) {
            mDatasetCollections.clear();
        }
        if (datasetCollection == null) {
            return true;
        }
        if (datasetCollection.datasets == null) {
            return false;
        }
        // Checked only against the first kept collection: if it holds 3 datasets, a new one with 2
        // returns false and is not added.
        if (mDatasetCollections.size() > 0 && mDatasetCollections.get(0).datasets.length != datasetCollection.datasets.length) {

            return false;
        }
        for (Dataset d : datasetCollection.datasets) {
            if (d == null) {
                return false;
            }
        }
        mDatasetCollections.add(datasetCollection);
        return true;
    }

    public boolean setDatasetCollection(DatasetCollection datasetCollection) {
        boolean result = setInnerDatasetCollection(datasetCollection);
        doneLoading(result);
        return result;
    }

    public void clearDatasetCollections() {
        mDatasetCollections.clear();
    }

    public ArrayList<ObjectWorker.DatasetCollectionWorkerTask> getDatasetCollectionWorkerTasks() {
        return mDatasetCollectionWorkerTasks;
    }

    public void setDatasetCollectionWorkerTask(ObjectWorker.DatasetCollectionWorkerTask datasetCollectionWorkerTask) {
        if (!mRetainDatasetCollections) {
            // Each earlier task gets cancel(true) before the list is emptied; in retain mode
            // nothing is cancelled and tasks pile up.
            for (ObjectWorker.DatasetCollectionWorkerTask task : mDatasetCollectionWorkerTasks) {
                task.cancel(true);
            }
            mDatasetCollectionWorkerTasks.clear();
        }
        mDatasetCollectionWorkerTasks.add(datasetCollectionWorkerTask);
    }
}
