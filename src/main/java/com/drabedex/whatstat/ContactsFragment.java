/*
 * Shows the contacts that the shown id was in contact with, loaded through the shared
 * ObjectFetcher into a DatasetListView. The load uses a path built from the id, time period and
 * sort order. In show-all mode the period is fixed to AllTime, the list is sorted by name and the
 * sort menu is hidden. Otherwise a menu item toggles between name and data sorting and reloads the
 * list.
 */
package com.drabedex.whatstat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.drabedex.whatstat.view.DatasetListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class ContactsFragment extends BaseFragment {

	DatasetListView mDatasetListView;
	boolean mShowAllContacts = false;
	boolean mSortByName = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//process arguments
    	if(getArguments() != null){
	    	if(getArguments().containsKey(ARG_SHOW_ALL_CONTACTS))
	    		mShowAllContacts = getArguments().getBoolean(ARG_SHOW_ALL_CONTACTS);
    	}
    	// Show-all mode forces name sorting and the AllTime period, overriding any time period
    	// argument read in onCreate.
    	if(mShowAllContacts){
    		mSortByName = true;
    		mTimeperiod = "AllTime";
    	}
		
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        
        this.setHasOptionsMenu(true);
        
        mDatasetListView = (DatasetListView) view.findViewById(R.id.datasetListView);
        // Per-contact numbers are shown only when sorting by data.
        mDatasetListView.setShowNumber(!mSortByName);
        
        // Only the "#Users" and "#Groups" ids set a title here; other ids keep the empty default
        // title.
        if("#Users".equalsIgnoreCase(mId)){
        	mTitle = getResources().getString(R.string.txtUsers);
        } else if("#Groups".equalsIgnoreCase(mId)){
        	mTitle = getResources().getString(R.string.txtGroups);
        }
        
        return view;
    }
	

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		if(!mShowAllContacts)
			inflater.inflate(R.menu.fragment_contacts, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.mnuSort:
        	// Calls onUpdate directly, bypassing update() and the dirty flag, so the list reloads
        	// even though no setter changed anything.
        	mSortByName = !mSortByName;
            mDatasetListView.setShowNumber(!mSortByName);
        	onUpdate();
        	return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected void onUpdate(){
		if(mShowAllContacts)
			mObjectFetcher.loadDatasetCollection("ContactsContactedWith/"+mId+"/"+"AllTime"+"/SortByName", mDatasetListView);
		else{
			String sort;
			if(mSortByName)
				sort = "SortByName";
			else
				sort = "SortByData";
		
			// Example: "ContactsContactedWith/#Groups/LastWeek/SortByData" for groups sorted by
			// data over the last week.
			mObjectFetcher.loadDatasetCollection("ContactsContactedWith/"+mId+"/"+mTimeperiod+"/"+sort, mDatasetListView);

			//set subtitle
			if(mShowAllContacts || "AllTime".equalsIgnoreCase(mTimeperiod))
				mSubtitle = null;
			else if("Yesterday".equalsIgnoreCase(mTimeperiod))
		    	mSubtitle = getResources().getString(R.string.txtYesterday);
		    else if("LastWeek".equalsIgnoreCase(mTimeperiod))
		    	mSubtitle = getResources().getString(R.string.txtLastWeek);
		    else if("LastMonth".equalsIgnoreCase(mTimeperiod))
		    	mSubtitle = getResources().getString(R.string.txtLastMonth);
		    else if("LastYear".equalsIgnoreCase(mTimeperiod))
		    	mSubtitle = getResources().getString(R.string.txtLastYear);
		}
			
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Tracking is skipped when no activity is attached, since EasyTracker needs it as a
		// context.
		if(getActivity() != null){
			//analytics
			Tracker t = EasyTracker.getInstance(getActivity());
			t.set("&cd","ContactsFragment");
			t.send(MapBuilder.createAppView().build());
		}
	}

}
