/*
 * Displays spent-time text for an id and period. mObjectFetcher fills txtSpentTime directly and
 * passes the message-count collection to setDatasetCollection. The loading result follows only
 * that collection, not the text.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.DatasetCollectionView;
import com.drabedex.whatstat.database.DatasetCollection;

public class SpentTimeCard extends DatasetCollectionView {
	
	// 0.25 s per received message
	public static final float SECONDS_PER_RECEIVED_MESSAGE = 0.25f;
	 
	// 2.0 s per sent message
	public final static float SECONDS_PER_SENT_MESSAGE = 2.0f;
	
	View view;
	TextView txtSpentTime;

	public SpentTimeCard(Context context) {
		super(context);
		init();
	}

	public SpentTimeCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init() {
		view = inflate(getContext(), R.layout.card_spent_time, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			txtSpentTime = (TextView) view.findViewById(R.id.txtSpentTime);

        addView(view);
	}

	@Override
	public void onUpdate() {
		// The text uses the same key as the collection plus a "/SpentTime" suffix, so both
		// describe the same id and period.
		mObjectFetcher.loadString("Messagecount/"+mId+"/"+mTimeperiod+"/SpentTime", txtSpentTime);
		mObjectFetcher.loadDatasetCollection("Messagecount/"+mId+"/"+mTimeperiod, this);
	}
	
	@Override
	public boolean setDatasetCollection(DatasetCollection datasetCollection) {
	
		// Passes the base class's result on to doneLoading and returns it too.
		if (super.setDatasetCollection(datasetCollection)) {
			doneLoading(true);
			return true;
		} else {
			doneLoading(false);
			return false;
		}
	}
}
