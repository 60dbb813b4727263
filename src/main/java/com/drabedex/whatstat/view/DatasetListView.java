/*
 * Shows the first dataset collection held by the base class as a scrolling list of avatar, long
 * label and optional rank number, under a loading overlay. Handing in a worker task shows the
 * overlay; setDatasetCollection hides it and refreshes the adapter. Each dataset's id is treated
 * as a contact id, both for the avatar lookup and for the click callback sent through
 * onInteraction.
 */
package com.drabedex.whatstat.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.DatasetCollectionView;
import com.drabedex.whatstat.cache.ObjectWorker;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.database.DatasetCollection;

public class DatasetListView extends DatasetCollectionView  implements AdapterView.OnItemClickListener{
	ListView mListView;
	RelativeLayout mLoader;
	/**
	 * When true, rows show their 1-based position, as in a ranking.
	 */
	boolean showNumber = false;

	public DatasetListView(Context context) {
		super(context);
		init(null, 0);
	}
	
	public DatasetListView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(attrs, 0);
	}

	public DatasetListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init(attrs, defStyle);
	}
	
	private void init(AttributeSet attrs, int defStyle){
		mListView = new ListView(getContext());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLoader = (RelativeLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.include_loading, null);
        mLoader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(mListView);
        // Added after the list so the loader draws on top of it.
        addView(mLoader);
	}
	
	@Override
	public boolean setDatasetCollection(DatasetCollection datasetcollection){
        // The loader is hidden even when the base class rejects the collection.
        mLoader.setVisibility(View.GONE);
		if(super.setDatasetCollection(datasetcollection)){
	        // notifyDataSetChanged makes the ListView call getCount and getView again for the new
	        // data.
	        mAdapter.notifyDataSetChanged();
	        invalidate();
	        return true;
		}
		else return false;
	}
	
	@Override
	public void setDatasetCollectionWorkerTask(ObjectWorker.DatasetCollectionWorkerTask datasetcollectionworkertask){
        mLoader.setVisibility(View.VISIBLE);
		super.setDatasetCollectionWorkerTask(datasetcollectionworkertask);
	}

	private BaseAdapter mAdapter = new BaseAdapter(){
		@Override
		public int getCount() {
			// Only the first collection is listed; with no collections the list is empty.
			return (mDatasetCollections.size() > 0 ? mDatasetCollections.get(0).datasets.length : 0);
		}

		@Override
		public Object getItem(int position) {
			return mDatasetCollections.get(0).datasets[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        // Recycled rows reuse the ViewHolder stored in their tag, skipping findViewById; new
	        // rows are inflated and get a fresh holder.
	        if(convertView==null){
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.list_item_single, null);

	            holder = new ViewHolder();
	            holder.image = (ImageView) convertView.findViewById(R.id.image);
	            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
	            holder.txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);
	        	convertView.setTag(holder);
	        }
	        else{
	        	holder = (ViewHolder)convertView.getTag();
	        }
	        
	        // The contact for the dataset id decides between the user and group fallback drawable;
	        // avatars are requested at a fixed size of 100.
	        if(Database.Contact.getContact(mDatasetCollections.get(0).datasets[position].id).isUser()){
	       		mObjectFetcher.loadBitmap("Avatar/" + mDatasetCollections.get(0).datasets[position].id + "/" + Integer.toString(100), holder.image, R.drawable.unknown_user_small);
	        }
	        else{
	        	mObjectFetcher.loadBitmap("Avatar/" + mDatasetCollections.get(0).datasets[position].id + "/" + Integer.toString(100), holder.image, R.drawable.unknown_group_small);
	        }
        	holder.txtName.setText(mDatasetCollections.get(0).datasets[position].longlabel);
        	// Clearing the text matters for recycled rows, which would otherwise keep an earlier
        	// rank.
        	if(showNumber) holder.txtNumber.setText(Integer.toString(position + 1));
        	else holder.txtNumber.setText("");
	        
	        return convertView;
		}
		
	    class ViewHolder {
	        ImageView image;
	        TextView txtName;
	        TextView txtNumber;
	    }
	};
	
	public void setShowNumber(boolean shownumber){
		// Affects rows bound after the call; rows already on screen keep their number until they
		// are rebound.
		showNumber=shownumber;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle callback = new Bundle();
		// Same bundle as the contact grid's click: the id, type 1 and interaction code 0.
		callback.putString("id", mDatasetCollections.get(0).datasets[position].id);
		callback.putInt("type", 1);
        onInteraction(0, callback);
	}
}
