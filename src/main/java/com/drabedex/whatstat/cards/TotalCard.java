/*
 * Shows a name, elapsed-time text and a total message count for an id and period. The name and
 * time are fetched straight into their views. The message-count collection comes to
 * setDatasetCollection, which sums it and reports the loading result.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.DatasetCollectionView;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;

public class TotalCard extends DatasetCollectionView {
	
	View view;
	TextView txtHeader;
	TextView txtMessagecount;
	TextView txtSentAndReceived;

	public TotalCard(Context context) {
		super(context);
		init();
	}

	public TotalCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init() {
		view = inflate(getContext(), R.layout.card_total, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			txtHeader = (TextView) view.findViewById(R.id.header);
			txtMessagecount = (TextView) view.findViewById(R.id.txtMessagecount);
			txtSentAndReceived = (TextView) view.findViewById(R.id.txtSentAndReceived);
			
        addView(view);
	}

	@Override
	public void onUpdate() {
		mObjectFetcher.loadString("Contact/"+mId+"/Name", txtHeader);
		mObjectFetcher.loadString("Timeperiod/"+mId+"/"+mTimeperiod+"/EllapsedTime/", txtSentAndReceived);
		mObjectFetcher.loadDatasetCollection("Messagecount/"+mId+"/"+mTimeperiod, this);
	}
	
	@Override
	public boolean setDatasetCollection(DatasetCollection datasetCollection) {
	
		if (super.setDatasetCollection(datasetCollection)) {
			
			int count = 0;
			// The total is the sum of each dataset's data: 120 and 35 give 155, and an empty
			// collection gives 0.
			for (Dataset dataset : datasetCollection.datasets) {
				count += dataset.data;
			}
			
			// count both picks the plural form and fills the format argument.
			txtMessagecount.setText(getResources().getQuantityString(R.plurals.messages, count, count));
			doneLoading(true);
			return true;
		} else {
			doneLoading(false);
			return false;
		}
	}
}
