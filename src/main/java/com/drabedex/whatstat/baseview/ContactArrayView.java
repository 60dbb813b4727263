/*
 * Holds a validated contact array for list-style subclasses and turns a tap on a row into an
 * interaction event. setContacts validates and stores the array, then reports the outcome to
 * doneLoading; the worker task field is only stored and returned here.
 */
package com.drabedex.whatstat.baseview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.drabedex.whatstat.cache.ObjectWorker;
import com.drabedex.whatstat.database.Database;

public abstract class ContactArrayView extends ObjectView implements AdapterView.OnItemClickListener {
    protected Database.Contact[] mContacts = null;
    ObjectWorker.ContactArrayWorkerTask mContactArrayWorkerTask;

    public ContactArrayView(Context context) {
        super(context);
    }

    public ContactArrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes mContacts directly, so rows must appear in the array's order; the
        // bundle carries the contact id with type 1 and goes out as interaction code 0.
        Bundle b = new Bundle();
        b.putString("id", mContacts[position].getId());
        b.putInt("type", 1);
        super.onInteraction(0, b);
    }

    public boolean setContacts(Database.Contact[] contacts) {
        boolean result = setInnerContacts(contacts);
        doneLoading(result);
        return result;
    }

    public boolean setInnerContacts(Database.Contact[] contacts) {
        // A single null entry rejects the whole array and keeps the previous contacts; an empty
        // array is accepted.
        for (Database.Contact c : contacts) {
            if (c == null) {
                return false;
            }
        }
        mContacts = contacts;
        return true;
    }

    public void clearContacts() {
        mContacts = null;
    }

    public ObjectWorker.ContactArrayWorkerTask getContactArrayWorkerTask() {
        return mContactArrayWorkerTask;
    }

    public void setContactArrayWorkerTask(ObjectWorker.ContactArrayWorkerTask contactArrayWorkerTask) {
        mContactArrayWorkerTask = contactArrayWorkerTask;
    }
}
