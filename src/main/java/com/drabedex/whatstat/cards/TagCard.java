/*
 * Summarises an id for a period: its name, message count text, elapsed-time text, a top-five view
 * and a count of contacted entries. onUpdate starts five fetches. Four of them fill views
 * directly. The last one, the full collection, comes back to setDatasetCollection, which sets the
 * count, the "view total" button and the loading result. setTimeperiod shows the progress bar
 * while that collection is pending, and the button passes the id and period on through
 * onInteraction.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.DatasetCollectionView;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.view.Top5View;

public class TagCard extends DatasetCollectionView implements View.OnClickListener {
	
	View view;
	TextView txtCount;
	TextView txtHeader;
	TextView txtMessagecount;
	TextView txtSentAndReceived;
	Top5View top5;
	Button btnViewTotalContacts;
	ProgressBar mProgressBar;
	
	public TagCard(Context context) {
		super(context);
		init();
	}

	public TagCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init() {
		view = inflate(getContext(), R.layout.card_tag, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			txtHeader = (TextView) view.findViewById(R.id.header);
			txtCount = (TextView) view.findViewById(R.id.count);
			txtMessagecount = (TextView) view.findViewById(R.id.txtMessagecount);
			txtSentAndReceived = (TextView) view.findViewById(R.id.txtSentAndReceived);
			
			top5 = (Top5View) view.findViewById(R.id.top5View);
			
			btnViewTotalContacts = (Button) view.findViewById(R.id.btnViewTotalContacts);
			btnViewTotalContacts.setOnClickListener(this);

			mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        addView(view);
	}

	@Override
	public void onUpdate() {
		mObjectFetcher.loadString("Contact/"+mId+"/Name", txtHeader);
		// The R.plurals.messages resource id is appended to the key as its number.
		mObjectFetcher.loadString("Messagecount/"+mId+"/"+mTimeperiod+"/TotalValue/" + R.plurals.messages, txtMessagecount);
		mObjectFetcher.loadDatasetCollection("ContactsContactedWith/"+mId+"/"+mTimeperiod+"/Top5", top5);
		mObjectFetcher.loadString("Timeperiod/"+mId+"/"+mTimeperiod+"/EllapsedTime/", txtSentAndReceived);		
		// Loaded into this card; its result drives the count, the button and doneLoading.
		mObjectFetcher.loadDatasetCollection("ContactsContactedWith/"+mId+"/"+mTimeperiod, this);
	}
	
	@Override
	public void setTimeperiod(String timeperiod) {
		super.setTimeperiod(timeperiod);
		// Only when the base class marks the card dirty is the count swapped for the progress bar;
		// setDatasetCollection swaps them back.
		if (mDirty) {
			mProgressBar.setVisibility(View.VISIBLE);
			txtCount.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean setDatasetCollection(DatasetCollection datasetCollection) {

		// Restored before the success check, so a failed load also removes the progress bar.
		mProgressBar.setVisibility(View.GONE);
		txtCount.setVisibility(View.VISIBLE);
		
		if (super.setDatasetCollection(datasetCollection)) {
			
			// The count shown is the number of datasets in the collection.
			txtCount.setText(getContext().getResources().getString(R.string.txtInteger, datasetCollection.datasets.length));
			
			// More than five datasets shows the button, whose label depends on the id: "#Users"
			// and "#Groups" (any case) get their own strings, and any other id gets the contacts
			// string. For example, 8 datasets show a count of 8 and a button with 8. Five or fewer
			// hide the button.
			if (datasetCollection.datasets.length > 5) {
				btnViewTotalContacts.setVisibility(View.VISIBLE);
				if (mId.equalsIgnoreCase("#Users")) {
					btnViewTotalContacts.setText(getContext().getResources().getString(R.string.view_total_users, datasetCollection.datasets.length));
				} else if (mId.equalsIgnoreCase("#Groups")) {
					btnViewTotalContacts.setText(getContext().getResources().getString(R.string.view_total_groups, datasetCollection.datasets.length));
				} else {
					btnViewTotalContacts.setText(getContext().getResources().getString(R.string.view_total_contacts, datasetCollection.datasets.length));
				}
			} else {
				btnViewTotalContacts.setVisibility(View.GONE);
			}
			
			doneLoading(true);
			// Asks for a new layout after the visibility changes above.
			this.requestLayout();
			
			return true;
		} else {
			doneLoading(false);
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		Bundle data;
		// Only btnViewTotalContacts is handled; clicks from other views do nothing.
		switch(view.getId()) {
			case R.id.btnViewTotalContacts:
				data = new Bundle();
				data.putString("timeperiod", mTimeperiod);
				data.putString("id", mId);
				// Interaction code 1 carries the period and the id.
				super.onInteraction(1, data);
				break;
				
		}
	}	

}
