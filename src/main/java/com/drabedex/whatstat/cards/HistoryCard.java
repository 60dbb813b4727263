/*
 * Charts a contact's message counts per day, week, month or year, from the first message up to the
 * end of the last finished day. onUpdate asks the fetcher for a message array. setMessages turns
 * the first message's timestamp and the current time into a begin/end range, offers only the
 * groupings that this range spans, and calls updateChart. updateChart starts one or two dataset
 * loads into the line chart, and mItemsToLoad counts them down through onDoneLoading so the
 * progress bar hides only after the last one. The chosen grouping lives in mType and is saved in
 * the "HistoryCard" preferences, which all contacts share.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.MessageArrayView;
import com.drabedex.whatstat.baseview.ObjectView;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.database.Message;
import com.drabedex.whatstat.view.graph.LineChartView;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class HistoryCard extends MessageArrayView implements AdapterView.OnItemSelectedListener, ObjectView.OnDoneLoadingListener {
	
	/**
	 * Rows are indexed by mType, which equals the spinner position: 0 day, 1 week, 2 month, 3
	 * year, in the order entries are added to the adapter. Column 0 is always loaded; column 1
	 * only in the group branch of updateChart. Every row has two entries, which the loop there
	 * relies on to match mItemsToLoad = 2.
	 */
	protected String[][] Query = new String[][] {
			{"MessagecountPerDay", "GroupMessagecountPerDay"},
			{"MessagecountPerWeek", "GroupMessagecountPerWeek"},
			{"MessagecountPerMonth", "GroupMessagecountPerMonth"},
			{"MessagecountPerYear", "GroupMessagecountPerYear"}
	};
		
	View view;
	
	View mGrpSpinner;
	Spinner mSpinner;
	
	View mInfo;
	ProgressBar mProgressBar;
	LineChartView mLineChartView;
	/**
	 * Number of dataset loads still pending for the current updateChart; the progress bar hides
	 * when it reaches zero.
	 */
	int mItemsToLoad;
	
	
	
	public HistoryCard(Context context) {
		super(context);
		init();
	}


	public HistoryCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public void init() {
		view = inflate(getContext(), R.layout.card_history, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
			((TextView) view.findViewById(R.id.txtHeader)).setText(R.string.txtMessagecountPerTimeperiod);

			mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			
			mLineChartView = (LineChartView) view.findViewById(R.id.lineChartView);
			mLineChartView.setRetainDatasetCollections(true);

			// Each load that finishes on the chart calls back onDoneLoading here, which drives the
			// mItemsToLoad countdown.
			mLineChartView.setOnDoneLoadingListener(this);
			
			((TextView) view.findViewById(R.id.txtSpinner)).setText(R.string.txtGroupByTimeperiod);
			
			mGrpSpinner = view.findViewById(R.id.grpSpinner);
			mSpinner= (Spinner) view.findViewById(R.id.spinner);
			// Selections come back to onItemSelected, which saves the position and reloads only on
			// a real change.
			mSpinner.setOnItemSelectedListener(this);
			
		addView(view);
	}


	/**
	 * Ignores any period passed in; setMessages sets mTimeperiod itself from the first message and
	 * today's date.
	 */
	@Override
	public void setTimeperiod(String timeperiod) {
	}
	
	@Override
	public void onUpdate() {
		// The loaded array arrives in setMessages, which reads only the timestamp of its first
		// element.
		mObjectFetcher.loadMessageArray("FirstMessageCombined/"+mId+"/AllTime", this);
	}


	@Override
	public boolean setMessages(Message[] Messages) {
		if (super.setMessages(Messages)) {
			
			// The first element's timestamp is the start of the range.
			DateTime BeginDate = new DateTime(mMessages[0].timestamp);
			DateTime EndDate;
			
			// From 05:00 on, the range ends at 23:59:59 yesterday; for hours 0 to 4 it ends at
			// 23:59:59 two days back. For example, at 10:30 the end is yesterday's last second,
			// and at 04:59 it is the last second of the day before.
			if (new DateTime().hourOfDay().get() > 4) {
				EndDate = new DateMidnight().toDateTime().minusSeconds(1);
			} else {
				EndDate = new DateMidnight().minusDays(1).toDateTime().minusSeconds(1);
			}
		
			// A range of fewer than two full days reports false to doneLoading, yet the method
			// still returns true.
			if (Days.daysBetween(BeginDate, EndDate).getDays() < 2) {
				doneLoading(false);
			} else {
				
				// With both dates in the same week of the same week-year, only daily grouping is
				// offered, so the spinner is hidden.
				if (BeginDate.getWeekOfWeekyear() == EndDate.getWeekOfWeekyear()
						&& BeginDate.getWeekyear() == EndDate.getWeekyear()) {
					
					mGrpSpinner.setVisibility(View.GONE);
					// With the spinner hidden, only row 0, the daily query, is used.
					mType = 0;
					
				} else {
					
					mGrpSpinner.setVisibility(View.VISIBLE);
					
					// The adapter holds 2 to 4 entries: Day and Week always, Month when the months
					// differ, and both Month and Year when the years differ.
					ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_spinner_item);
					
					adapter.add(getResources().getString(R.string.txtGroupByDay));
					adapter.add(getResources().getString(R.string.txtGroupByWeek));
					if (BeginDate.getYear() != EndDate.getYear())  {
						adapter.add(getResources().getString(R.string.txtGroupByMonth));
						adapter.add(getResources().getString(R.string.txtGroupByYear));
					} else if (BeginDate.getMonthOfYear() != EndDate.getMonthOfYear()) {
						adapter.add(getResources().getString(R.string.txtGroupByMonth));
					}
	
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSpinner.setAdapter(adapter);
	
					SharedPreferences settings = getContext().getSharedPreferences("HistoryCard", Context.MODE_PRIVATE);
					// The default is the second-to-last entry: 2 entries give 0 (day), 3 give 1
					// (week), 4 give 2 (month).
					int position = settings.getInt("SpinnerPosition", adapter.getCount()-2);
					// Clamped to the current adapter, so a saved 3 with only 2 entries becomes 1.
					mType = Math.min(Math.max(0, position), adapter.getCount()-1);
					// mType is set before setSelection. If the spinner then reports this position,
					// onItemSelected sees no change and the chart is not loaded twice.
					mSpinner.setSelection(mType);

				}
	
				// Begin and end epoch milliseconds joined by a slash; updateChart appends this to
				// every query key.
				mTimeperiod = ""+BeginDate.getMillis()+"/"+EndDate.getMillis();
				
				updateChart();
				
				doneLoading(true);
			}
		} else {
			doneLoading(false);
			return false;
		}
		return true;
	}
	
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    	// Skips a position equal to mType, including the one restored in setMessages.
    	if (mType != position) {
    		mType = position;
    		
			SharedPreferences settings = getContext().getSharedPreferences("HistoryCard", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("SpinnerPosition", position);
			// commit writes synchronously, so the choice is stored before the reload starts.
			editor.commit();
			
			updateChart();
    	}
    } 
    
    public void updateChart() {
		mLineChartView.clearDatasetCollections();
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		// Users that are members of groups also get the group message counts
		if (!Database.Contact.getContact(mId).isUser()
				|| Database.Contact.getContact(mId).getMemberOfGroups() == null
				|| !(Database.Contact.getContact(mId).getMemberOfGroups().length > 0)) {
			// The count is set before any load starts, so every onDoneLoading counts against the
			// right total.
			mItemsToLoad = 1;
			mObjectFetcher.loadDatasetCollection(Query[mType][0]+"/"+mId+"/"+mTimeperiod, mLineChartView);
		} else {
			mItemsToLoad = 2;
			for (int i = 0; i < Query[mType].length; i++) {
				mObjectFetcher.loadDatasetCollection(Query[mType][i]+"/"+mId+"/"+mTimeperiod, mLineChartView);
			}
		}
    }
    
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}


	@Override
	public void onDoneLoading(View view, boolean success) {
		// Counts each finished load, successful or not, so a failed load still lets the progress
		// bar hide.
		mItemsToLoad--;
		if (mItemsToLoad == 0) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

}
