/*
 * Shows a grid of contacts linked to the card's contact: the groups a user belongs to, or the
 * members of a group. onUpdate sets the header and picks the query by the contact's kind.
 * setContacts fills the grid and reports success only for a non-empty array.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.ContactArrayView;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.view.ContactGridView;

public class ConnectionsCard extends ContactArrayView{
    ContactGridView contactGridView;
    View view;
    boolean mDirty = true;

    public ConnectionsCard(Context context) {
        super(context);
        init();
    }

    public ConnectionsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init(){
        view = inflate(getContext(), R.layout.card_connections, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contactGridView = (ContactGridView) view.findViewById(R.id.contactGridView);

        addView(view);
    }

    @Override
    public void onUpdate(){
        Database.Contact contact = Database.Contact.getContact(mId);

        // A contact that is neither a user nor a group starts no load and reports nothing through
        // doneLoading.
        if(contact.isUser()){
            ((TextView) view.findViewById(R.id.header)).setText(R.string.txtMemberOfGroups);
            mObjectFetcher.loadContactArray("MemberOfGroups/" + mId, this);
        }else if(contact.isGroup()){
            ((TextView) view.findViewById(R.id.header)).setText(R.string.txtGroupsmembers);
            mObjectFetcher.loadContactArray("Groupmembers/" + mId, this);
        }
    }

    @Override
    public boolean setContacts(Database.Contact[] contacts){
        boolean result = super.setContacts(contacts);

        // An empty result counts as a failure, and the false is also returned to the caller.
        if(result && contacts.length > 0){
            contactGridView.setContacts(contacts);
            doneLoading(true);
        }else{
            doneLoading(false);
            result = false;
        }

        return result;
    }
}
