/*
 * Shows a single button card that, when tapped, passes the card's contact id and time period
 * upward as an interaction. init inflates the layout and wires the click to this card. onUpdate
 * starts a contact-array load for the id and then at once reports itself as not loaded through
 * doneLoading(false).
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.ContactArrayView;

public class ButtonCard extends ContactArrayView implements View.OnClickListener{
    Button button;

    public ButtonCard(Context context) {
        super(context);
        init();
    }

    public ButtonCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init(){
        View result = inflate(getContext(), R.layout.card_button, null);
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        button = (Button) result.findViewById(R.id.button);
        button.setOnClickListener(this);

        addView(result);
    }

    @Override
    public void onUpdate(){
        mObjectFetcher.loadContactArray("Contact/" + mId, this);
        doneLoading(false);
    }

    @Override
    public void onClick(View view) {
        Bundle data = new Bundle();
        data.putString("id", mId);
        data.putString("timeperiod", mTimeperiod);
        data.putInt("type", 2);

        // The bundle uses interaction code 0 with type 2, where the catch-up cards send type 1
        // under the same code.
        super.onInteraction(0, data);
    }
}
