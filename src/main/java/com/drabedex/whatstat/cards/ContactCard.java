/*
 * Shows a contact's header card with name, avatar, elapsed-time text and total message count for
 * the chosen period. onUpdate starts four separate fetches. The name, time text and avatar go
 * straight into their views, while the dataset collection returns through setDatasetCollection,
 * which sums it and reports the outcome.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.DatasetCollectionView;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;

public class ContactCard extends DatasetCollectionView {
    View view;
    ImageView imgContact;
    TextView txtContact, txtMessagecount, txtSentAndReceived;
    ProgressBar mProgressBar;

    public ContactCard(Context context) {
        super(context);
        init();
    }

    public ContactCard(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public void init(){
        view = inflate(getContext(), R.layout.card_contact, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        txtContact = (TextView) view.findViewById(R.id.txtContact);
        imgContact = (ImageView) view.findViewById(R.id.imgContact);
        txtMessagecount = (TextView) view.findViewById(R.id.txtMessagecount);
        txtSentAndReceived = (TextView) view.findViewById(R.id.txtSentAndReceived);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        addView(view);
    }

    @Override
    public void onUpdate(){
        mObjectFetcher.loadString("Contact/" + mId + "/Name", txtContact);
        mObjectFetcher.loadString("Timeperiod/" + mId + "/" + mTimeperiod + "/EllapsedTime/", txtSentAndReceived);
        // The avatar key ends with "500", unlike the id-only key the catch-up card uses.
        mObjectFetcher.loadBitmap("Avatar/" + mId + "/" + Integer.toString(500), imgContact);
        mObjectFetcher.loadDatasetCollection("Messagecount/" + mId + "/" + mTimeperiod, this);
    }

    @Override
    public void setTimeperiod(String timeperiod){
        super.setTimeperiod(timeperiod);

        // The spinner appears only if the inherited dirty flag is set after the period change.
        // setDatasetCollection hides it again.
        if(mDirty) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean setDatasetCollection(DatasetCollection datasetCollection){
        mProgressBar.setVisibility(View.GONE);
        boolean result = super.setDatasetCollection(datasetCollection);

        if(result) {
            int count = 0;

            for (Dataset dataset : datasetCollection.datasets) {
                // Totals the data of every dataset: values 4 and 6 give 10.
                count += dataset.data;
            }

            // The count chooses the plural form and is also the format argument. Unlike ChartCard,
            // a zero total still succeeds and shows a count of 0.
            txtMessagecount.setText(getResources().getQuantityString(R.plurals.messages, count, count));
            doneLoading(true);
        }else{
            doneLoading(false);
        }

        return result;
    }
}
