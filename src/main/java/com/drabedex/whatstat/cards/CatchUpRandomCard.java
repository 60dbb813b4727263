/*
 * Shows one contact suggested for catching up, with name, avatar and last-message date, plus
 * buttons to view the contact or start a conversation. onUpdate requests the contact array under
 * the card's id. setContacts fills the views from the first contact and reports success, while the
 * date text and the avatar load on their own.
 */
package com.drabedex.whatstat.cards;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.ContactArrayView;
import com.drabedex.whatstat.database.Database;

public class CatchUpRandomCard extends ContactArrayView implements View.OnClickListener{
    Button btnViewContact, btnSendMessage;
    ImageView imgContact;
    TextView txtContact, txtCatchUpDate;
    View view;

    public CatchUpRandomCard(Context context) {
        super(context);
        init();
    }

    public CatchUpRandomCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init(){
        view = inflate(getContext(), R.layout.card_catch_up_random, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        txtContact = (TextView) view.findViewById(R.id.txtContact);
        imgContact = (ImageView) view.findViewById(R.id.imgContact);
        txtCatchUpDate = (TextView) view.findViewById(R.id.txtCatchUpDate);

        btnViewContact = (Button) view.findViewById(R.id.btnViewContact);
        btnViewContact.setOnClickListener(this);

        btnSendMessage = (Button) view.findViewById(R.id.btnSendMessage);
        btnSendMessage.setOnClickListener(this);

        addView(view);
    }

    @Override
    public void onUpdate(){
        mObjectFetcher.loadContactArray("CatchUpContact/" + mId, this);
    }

    @Override
    public boolean setContacts(Database.Contact[] contacts) {
        boolean result = super.setContacts(contacts);

        if(result){
            // Only the first contact in the array is shown, and both buttons use it.
            txtContact.setText(contacts[0].getName());

            // The key carries the catch-up string resource id after the contact id and the fixed
            // AllTime period. Success is reported right after these two loads start, not after
            // they finish.
            mObjectFetcher.loadString("LastDate/" + contacts[0].getId() + "/AllTime/" + R.string.txtCatchUpDate, txtCatchUpDate);
            mObjectFetcher.loadBitmap("Avatar/" + contacts[0].getId(), imgContact);
            doneLoading(true);
        }else{
            doneLoading(false);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btnViewContact:
                Bundle data = new Bundle();
                data.putString("id", mContacts[0].getId());
                data.putString("timeperiod", "AllTime");
                // Type 1 with AllTime, the same bundle shape that the other catch-up card sends.
                data.putInt("type", 1);

                super.onInteraction(0, data);
                break;
            case R.id.btnSendMessage:
                // The contact id goes in the "jid" extra. The new-task flag lets the start work
                // from a non-activity context.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setComponent(new ComponentName("com.whatsapp","com.whatsapp.Conversation"));
                sendIntent.putExtra("jid", mContacts[0].getId());
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(sendIntent);
                break;
        }
    }
}
