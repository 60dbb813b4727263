/*
 * Holds a validated media array for subclasses, plus a reference to the worker task that loads it.
 * setMedia stores the array through the same null check as the other array views but, unlike
 * setContacts and setMessages, does not call doneLoading.
 */
package com.drabedex.whatstat.baseview;

import android.content.Context;
import android.util.AttributeSet;

import com.drabedex.whatstat.cache.ObjectWorker;
import com.drabedex.whatstat.database.Media;

public abstract class MediaArrayView extends ObjectView {
    protected Media[] mMedia = null;
    ObjectWorker.MediaArrayWorkerTask mMediaArrayWorkerTask;

    public MediaArrayView(Context context) {
        super(context);
    }

    public MediaArrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean setMedia(Media[] media) {
        return setInnerMedia(media);
    }

    public boolean setInnerMedia(Media[] media) {
        // Any null element rejects the array and keeps the old one; an accepted array is kept by
        // reference, not copied.
        for (Media c : media) {
            if (c == null) {
                return false;
            }
        }
        mMedia = media;
        return true;
    }

    public void clearMedia() {
        mMedia = null;
    }

    public ObjectWorker.MediaArrayWorkerTask getMediaArrayWorkerTask() {
        return mMediaArrayWorkerTask;
    }

    public void setMediaArrayWorkerTask(ObjectWorker.MediaArrayWorkerTask mediaArrayWorkerTask) {
        mMediaArrayWorkerTask = mediaArrayWorkerTask;
    }
}
