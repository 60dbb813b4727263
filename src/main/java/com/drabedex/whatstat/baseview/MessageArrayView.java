/*
 * Holds a validated message array together with a reference to its loading worker task;
 * setMessages checks the array, stores it and reports success or failure to doneLoading.
 */
package com.drabedex.whatstat.baseview;

import android.content.Context;
import android.util.AttributeSet;

import com.drabedex.whatstat.cache.ObjectWorker;
import com.drabedex.whatstat.database.Message;

public class MessageArrayView extends ObjectView {
    protected Message[] mMessages = null;
    ObjectWorker.MessageArrayWorkerTask mMessageArrayWorkerTask;
    public MessageArrayView(Context context) {
        super(context);
    }

    public MessageArrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean setMessages(Message[] messages) {
        boolean result = setInnerMessages(messages);
        doneLoading(result);
        return result;
    }

    public boolean setInnerMessages(Message[] messages) {
        // One null message makes the call return false and leaves mMessages unchanged; an empty
        // array is accepted, and passing null throws when the loop starts.
        for (Message c : messages) {
            if (c == null) {
                return false;
            }
        }
        mMessages = messages;
        return true;
    }

    public void clearMessages() {
        mMessages = null;
    }

    public ObjectWorker.MessageArrayWorkerTask getMessageArrayWorkerTask() {
        return mMessageArrayWorkerTask;
    }

    public void setMessageArrayWorkerTask(ObjectWorker.MessageArrayWorkerTask messageArrayWorkerTask) {
        mMessageArrayWorkerTask = messageArrayWorkerTask;
    }


}
