/*
 * Shows a card suggesting the user catch up with a contact when the last message in a user chat is
 * more than 90 days old. onUpdate fetches that last message only for user contacts. setMessages
 * then checks the message's age and reports through doneLoading whether the card should appear.
 * The send button opens a conversation screen in another app for the message's contact id.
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
import com.drabedex.whatstat.baseview.MessageArrayView;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.database.Message;
import com.drabedex.whatstat.util.util;

public class CatchUpCard extends MessageArrayView implements View.OnClickListener{
    Button btnViewContact, btnSendMessage;
    ImageView imgContact;
    TextView txtContact, txtCatchUpDate;
    View view;

    public CatchUpCard(Context context) {
        super(context);
        init();
    }

    public CatchUpCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init(){
        view = inflate(getContext(), R.layout.card_catch_up, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        txtCatchUpDate = (TextView) view.findViewById(R.id.txtCatchUpDate);

        btnSendMessage = (Button) view.findViewById(R.id.btnSendMessage);
        btnSendMessage.setOnClickListener(this);

        addView(view);
    }

    @Override
    public void onUpdate(){
        // Contacts that are not users get no card and report false at once.
        if(Database.Contact.getContact(mId).isUser()){
            mObjectFetcher.loadMessageArray("LastMessage/" + mId + "/AllTime", this);
        }else{
            doneLoading(false);
        }
    }

    @Override
    public boolean setMessages(Message[] messages) {
        boolean result = super.setMessages(messages);

        if(result) {
            long diff = System.currentTimeMillis() - messages[0].timestamp;
            // Integer division gives whole days, rounded down: 91.5 days becomes 91 and shows the
            // card, while exactly 90 days hides it.
            diff /= (1000 * 60 * 60 * 24);

            if (diff > 90) {
                txtCatchUpDate.setText(getResources().getString(R.string.txtCatchUpDate, util.getDateString(messages[0].timestamp, mContext)));
                doneLoading(true);
            }else{
                doneLoading(false);
                // A recent message also turns a successful load into false for the caller.
                result = false;
            }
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
                data.putString("id", mMessages[0].contactId);
                data.putString("timeperiod", "AllTime");
                data.putInt("type", 1);

                super.onInteraction(0, data);
                break;
            case R.id.btnSendMessage:
                // Opens a fixed activity in another package and passes the contact id as the "jid"
                // extra. The new-task flag lets the start run from a non-activity context.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setComponent(new ComponentName("com.whatsapp","com.whatsapp.Conversation"));
                sendIntent.putExtra("jid", mMessages[0].contactId);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(sendIntent);
                break;
        }
    }
}
