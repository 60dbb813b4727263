/*
 * Abstract fragment base that reads the id, type and time period from its arguments and takes the
 * shared ObjectFetcher from the hosting activity. It forwards interactions to that activity as an
 * OnInteractionListener. Setters mark the fragment dirty when a value changes. update() runs the
 * subclass hook onUpdate only when the fragment is dirty and attached, then clears the flag.
 */
package com.drabedex.whatstat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.drabedex.whatstat.baseview.ObjectView;
import com.drabedex.whatstat.cache.ObjectFetcher;

//Base class to enforce the communication paths between the fragments
public abstract class BaseFragment extends Fragment {

	public static final String ARG_TYPE = "type";
	public static final String ARG_ID = "id";
	public static final String ARG_TIMEPERIOD = "timeperiod";
	public static final String ARG_SHOW_ALL_CONTACTS = "show_all_contacts";
	
	static int i=0;

    protected OnInteractionListener mListener;

    // ID of the shown object
    protected String mId;

    protected String mTitle="";
    protected String mSubtitle=null;
    
    protected int mType;
    protected String mTimeperiod;
    
    protected ObjectFetcher mObjectFetcher;

    /**
     * Starts true so the first update() after creation calls onUpdate.
     */
    protected boolean mDirty=true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //initialize properties
        mTimeperiod = "AllTime";
		mType = 0; //default to overview
        
        //process arguments
    	if (getArguments() != null) {
        	if(getArguments().containsKey(ARG_ID))
        		mId = getArguments().getString(ARG_ID);

			if(getArguments().containsKey(ARG_TIMEPERIOD))
        		mTimeperiod = getArguments().getString(ARG_TIMEPERIOD);
			
			if(getArguments().containsKey(ARG_TYPE))
				mType = getArguments().getInt(ARG_TYPE);
		}
    	
    	// The hosting activity must be this package's FragmentActivity; any other host makes this
    	// cast throw ClassCastException.
    	mObjectFetcher = ((FragmentActivity)getActivity()).getObjectFetcher();
		
	}
    
    public void doneLoadingCard(ObjectView LoadedCard, boolean found){}

    // call when we have an interaction so communicate it up the chain
    public void onInteraction(int fragment, Bundle arguments) {
        if (null != mListener) {
            mListener.onInteraction(fragment, arguments);
        }
    }
    
    public void setType(int type){
    	if(mType!=type)
    		mDirty = true;
    	mType = type;
	}
    public void setTimeperiod(String timeperiod){
    	// Strings are compared by reference here, so an equal value held in a different String
    	// object also sets the dirty flag and only costs an extra onUpdate.
    	if(mTimeperiod!=timeperiod)
    		mDirty = true;
    	mTimeperiod = timeperiod;
	}
    public void setContactId(String id){
    	if(mId!=id)
    		mDirty = true;
    	mId = id;
    }
    public String getContactId(){
    	return mId;
    }
    public String getTimeperiod(){
    	return mTimeperiod;
    }
    public int getType(){
    	return mType;
    }
    /**
     * The flag is cleared even when the fragment is not added. A change made while detached is
     * then not applied by a later update() unless a setter marks it dirty again.
     */
    public void update(){
    	if(mDirty && isAdded())
    		onUpdate();
    	mDirty = false;
    }
    protected void onUpdate(){ //should be replaced by subclass
    	
    }
    public String getTitle(){
    	return mTitle;
    }
    public String getSubtitle(){
    	return mSubtitle;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Replaces the bare cast failure with a ClassCastException whose message names the
        // activity, so every host activity must implement OnInteractionListener.
        try {
        	mListener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onInteraction does nothing after detach instead of calling into the old
        // activity.
        mListener = null;
    }

    // The interaction listener to use when an action has occured on the fragment
    public interface OnInteractionListener {
    	// override to handle the interaction
        public void onInteraction(int fragment, Bundle arguments);
    }
}
