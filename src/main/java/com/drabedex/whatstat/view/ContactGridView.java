/*
 * Lays out contacts as a grid of square tiles, one inflated item view per contact, with as many
 * columns as 100 dp tiles fit in the width. setContacts adds or removes children to match the
 * array, tagging each with its array index, and fetchImages loads avatar and name into each tile
 * through the inherited fetcher. onMeasure sets the column count that onLayout and fetchImages
 * then reuse for tile size. A tap passes the tapped contact's id on through onInteraction.
 */
package com.drabedex.whatstat.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.ContactArrayView;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.util.util;

public class ContactGridView extends ContactArrayView implements View.OnClickListener{
	/**
	 * Recomputed in onMeasure; starting at 1 keeps divisions before the first measure from
	 * dividing by zero.
	 */
	int mColumnCount = 1;
	int mMinImageWidth;
	int mPadding = 2;
	
	public ContactGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMinImageWidth = util.convertDpToPixel(100, context);
	}

	@Override
	public boolean setContacts(Database.Contact[] contacts) {
        // Acts only when the base class accepts the array; otherwise returns false and leaves the
        // children unchanged.
        if(super.setContacts(contacts)){
	        boolean dirty=false;
	        // New children start at the current count, so existing tiles are reused and only the
	        // shortfall is inflated; e.g. 3 tiles and 5 contacts adds tiles 3 and 4.
	        for(int i=getChildCount(); i < contacts.length; ++i){
	        	View view = inflate(getContext(), R.layout.component_contact_item, null);
	        	
		        view.setOnClickListener(this);
		        view.setTag(i); //Alias voor de positie in de array mContacts

		        addView(view);
		        dirty=true;
	        }
	        // Removing from the end keeps the remaining children's indexes, and so their position
	        // tags, valid.
	        for(int i=getChildCount() - 1; i >= contacts.length; --i){
	        	removeView(getChildAt(i));
	        	dirty = true;
	        }
	        if(dirty){
	        	requestLayout();
	        }
	        fetchImages();
        }
        else return false;
		return true;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int heightSize=0;
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if(widthSize > 0){
	        // E.g. a 720 px width with a 300 px minimum tile gives 2 columns of 360 px, and 5
	        // contacts need 3 rows, 1080 px before the padding trim.
	        mColumnCount = widthSize / mMinImageWidth;
	        if(mColumnCount == 0) mColumnCount = 1;
	        if(mContacts != null) heightSize = (int) (Math.ceil((float)mContacts.length / (float)mColumnCount) * widthSize / mColumnCount);
	
	        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthSize / mColumnCount, widthSize / mColumnCount);
	        for(int i=0; i < getChildCount(); ++i){
	        	getChildAt(i).setLayoutParams(params);
	        }
	        
	        measureChildren(widthMeasureSpec, heightMeasureSpec);
        }
        // The last row ends mPadding short of the full row height, so that amount is trimmed off.
        // Without rows the height is 0.
        setMeasuredDimension(widthSize, Math.max(0, heightSize - mPadding));
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int itemsize = (right - left) / mColumnCount;
		
		for(int i=0; i < getChildCount(); ++i){
			// First-column tiles keep their left edge flush and last-column tiles their right
			// edge; the rest lose mPadding on both sides, and every tile is inset top and bottom.
			if(i % mColumnCount == 0) getChildAt(i).layout(i % mColumnCount * itemsize,
        			(i / mColumnCount) * itemsize + mPadding,
        			(i % mColumnCount + 1) * itemsize - mPadding,
        			(i / mColumnCount + 1) * itemsize - mPadding);
			else if(i % mColumnCount == mColumnCount-1) getChildAt(i).layout(i % mColumnCount * itemsize + mPadding,
		        			(i / mColumnCount) * itemsize + mPadding,
		        			(i % mColumnCount + 1) * itemsize,
		        			(i / mColumnCount + 1) * itemsize - mPadding);
			else getChildAt(i).layout(i % mColumnCount * itemsize + mPadding,
        			(i / mColumnCount) * itemsize + mPadding,
        			(i % mColumnCount + 1) * itemsize - mPadding,
        			(i / mColumnCount + 1) * itemsize - mPadding);
        }
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fetchImages();
	}
	
	private void fetchImages(){
		// The tile size is part of each avatar key, so a resize asks for avatars at the new size;
		// before the view has a width it is 0, nothing is fetched, and onSizeChanged calls this
		// again.
		int size = getWidth() / mColumnCount;
		if(size > 0 && mContacts != null){
			for(int i=0; i < mContacts.length; ++i){
				if(mContacts[i].isUser()){
					mObjectFetcher.loadBitmap("Avatar/" + mContacts[i].getId() + "/" + Integer.toString(size), 
							(ImageView) getChildAt(i).findViewById(R.id.imgContact),
							R.drawable.unknown_user);
				}
				else{
					mObjectFetcher.loadBitmap("Avatar/" + mContacts[i].getId() + "/" + Integer.toString(size), 
							(ImageView) getChildAt(i).findViewById(R.id.imgContact),
							R.drawable.unknown_group);
				}
				mObjectFetcher.loadString("Contact/" + mContacts[i].getId() + "/Name",
						(TextView) getChildAt(i).findViewById(R.id.txtContact));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The tag set in setContacts is the contact's index in mContacts.
		int position = (Integer) v.getTag();
        Bundle callback = new Bundle();
		callback.putString("id", mContacts[position].getId());
		callback.putInt("type", 1);
        onInteraction(0, callback);
	}
}
