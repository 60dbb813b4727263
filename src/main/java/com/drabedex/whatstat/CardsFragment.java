/*
 * Builds a scrollable vertical stack of cards for the overview, for a user or group contact, or
 * for a 'you' page, and adds the cards one at a time. Each card reports through onDoneLoading,
 * which appends the next card, shows or hides the finished one and starts the next card's update.
 * The card sequence is chosen by mType and the current card count, and a loading view stays at the
 * bottom until the chain ends. A new time period is pushed to all cards and restarts the chain
 * from the first card. The share action mode switches share mode on the cards.
 */
package com.drabedex.whatstat;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.drabedex.whatstat.baseview.ObjectView;
import com.drabedex.whatstat.cards.CardStack;
import com.drabedex.whatstat.cards.CatchUpCard;
import com.drabedex.whatstat.cards.CatchUpRandomCard;
import com.drabedex.whatstat.cards.ConnectionsCard;
import com.drabedex.whatstat.cards.ContactCard;
import com.drabedex.whatstat.cards.HistoryCard;
import com.drabedex.whatstat.cards.LoadingCard;
import com.drabedex.whatstat.cards.PhotoMissingCard;
import com.drabedex.whatstat.cards.RefreshCard;
import com.drabedex.whatstat.cards.TotalCard;
import com.drabedex.whatstat.cards.WarningCard;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.util.util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

public class CardsFragment extends BaseFragment implements ActionMode.Callback, ObjectView.OnDoneLoadingListener{
	
	LinearLayout mContent;
	ScrollView mScrollView;
	
	View mLoader;
	
	ArrayList<ObjectView> mCards;
	
	/**
	 * Pixel margin above and below each card, derived from 8dp for the current screen density.
	 */
	int mCardMargin;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mCardMargin = util.convertDpToPixel(8f, getActivity());
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        mScrollView = (ScrollView) inflater.inflate(R.layout.fragment_cards, container, false);
       
        mContent = (LinearLayout) mScrollView.findViewById(R.id.content);
        
        // The loader is added first and stays the last child, because loadNextCard inserts each
        // card at childCount-1, just before it.
        mLoader = inflater.inflate(R.layout.include_loading, null);
        mContent.addView(mLoader);
        
        this.setHasOptionsMenu(true);
        
        // The type is decided from the contact and overrides the argument: no id gives the
        // overview (0), users and groups give 1, tags give 2. An id that is none of these keeps
        // the argument's type.
        if(mId == null)
        	mType = 0;
        else if(Database.Contact.getContact(mId).isUser() || Database.Contact.getContact(mId).isGroup())
        	mType = 1;
        else if(Database.Contact.getContact(mId).isTag())
        	mType = 2;

		switch(mType){
		case 0:
			mTitle = getResources().getString(R.string.mnuOverview);
			break;
		case 1:
			mTitle = Database.Contact.getContact(mId).getName();
			break;
		case 2:
			// The "#All" tag gets the totals title; any other tag id uses the contact's name.
			if("#All".equalsIgnoreCase(mId)){
				mTitle = getResources().getString(R.string.mnuTotals);
			}else{
				//it's the 'you'-page for a group
				mTitle = Database.Contact.getContact(mId).getName();
			}
			break;
		default:
			mTitle = Database.Contact.getContact(mId).getName();
			break;
		}
		
		
		showTimeperiod();
		
		// Only the first card is created and updated here; the rest are appended one by one as
		// each finishes loading.
		mCards = new ArrayList<ObjectView>();
		loadNextCard();
		  
		// Relies on loadNextCard having added a card, which only happens for types 0, 1 and 2.
		mCards.get(0).update();
         
        return mScrollView;
    }
    
    @Override
	public void onStart() {
		super.onStart();

		String category=null;
		// A type 1 contact that is neither a user nor a group, and any type other than 0 to 2, is
		// reported as "Unknown cards".
		switch(mType){
		case 0:
			category = "Overview cards";
			break;
		case 1:
			if(Database.Contact.getContact(mId).isUser())
				category = "User cards";
			else if(Database.Contact.getContact(mId).isGroup())
				category = "Group cards";
			break;
		case 2:
			category = "'You' cards";
			break;
		}if(category==null)
			category = "Unknown cards";
		
		//analytics
		Tracker t = EasyTracker.getInstance(getActivity());
		t.set("&cd",category);
		t.send(MapBuilder.createAppView().build());
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    	inflater.inflate(R.menu.fragment_cards, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.mnuShare:
        	((FragmentActivity)getActivity()).startSupportActionMode(this);
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	// Called when the action mode is created; startActionMode() was called
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.setTitle(R.string.txtShare);
		
		// Only cards already in mCards are switched; cards appended while the mode is open are
		// not.
		for(ObjectView card : mCards){
			card.setShareMode(true);
		}
		
		return true;
	}

	// Called each time the action mode is shown. Always called after onCreateActionMode, but
	// may be called multiple times if the mode is invalidated.
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false; // Return false if nothing is done
	}

	// Called when the user selects a contextual menu item
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	// Called when the user exits the action mode
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		endShareMode();
	}

	public void endShareMode(){
		for(ObjectView card : mCards){
			card.setShareMode(false);
		}
	}

    @Override
    public void onResume() {
    	// Updates cards in list order and stops at the first card whose update() returns true.
    	for(ObjectView card : mCards){
    		if(card.update())
    			break;
    	}
    	
    	super.onResume();
    }
    
    /**
     * Pushes the new period to every card, then restarts loading by updating only the first card;
     * onDoneLoading drives the rest of the chain.
     */
    public void onUpdate(){
    	showTimeperiod();
    	for(ObjectView card : mCards){
    		card.setTimeperiod(mTimeperiod);
    	}
    	mCards.get(0).update();
    }
   
    public void showTimeperiod(){}

	@Override
	public void onDoneLoading(View card, boolean found) {
		// Callbacks arriving after the fragment is removed are ignored, so no cards are added to a
		// detached view.
		if(card != null && isAdded()){
			// The next card is appended before the index lookup so it exists for the i+1 check.
			// Example: on the overview with cards 0 to 2, card 2 finishes, the CardStack becomes
			// index 3 and is updated. When the sequence is exhausted nothing is added, i equals
			// size-1 and the loader is hidden.
			loadNextCard();
			
			if(found)
				card.setVisibility(View.VISIBLE);
			else
				card.setVisibility(View.GONE);
			
			int i = mCards.indexOf(card);
			// A card that is not in mCards (index -1) also hides the loader.
			if(i != -1  && i<mCards.size()-1)
				mCards.get(i+1).update();
			else
				mLoader.setVisibility(View.GONE);
		}
	}
	
	
	public void loadNextCard(){
		ObjectView card = null;
		
		switch(mType){
		case 0:
			card = getOverviewCards();
			break;
		case 1:
			card = getContactCards();
			break;
		case 2:
			card = getYouCards();
			break;
		}
		
		if(card != null){
			
			LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			cardParams.setMargins(0,mCardMargin,0,mCardMargin);
		
			card.setLayoutParams(cardParams);
			// Kept hidden until onDoneLoading shows or hides it based on whether the card found
			// data.
			card.setVisibility(View.GONE);
			
			mCards.add(card);
			mContent.addView(card, mContent.getChildCount()-1);
			
			card.setOnDoneLoadingListener(this);
			card.setTimeperiod(mTimeperiod);
		}
	}
	
	/**
	 * The position is mCards.size(), so once five cards exist this returns null and the chain
	 * ends.
	 */
	public ObjectView getOverviewCards(){
		ObjectView card=null;
		
		switch(mCards.size()){
		case 0:	//loading card
			card = new LoadingCard(getActivity());
			break;
		case 1: //refresh card
			card = new RefreshCard(getActivity());
			break;
		case 2: //warning card
			card = new WarningCard(getActivity());
			break;
		case 3: //overview card
			card = new CardStack(getActivity(), 0);
			break;	
		case 4: //user catchup card
			card = new CatchUpRandomCard(getActivity());
			card.setContactId("#Users");
			break;
		default:
			return null;
		}
		
		return card;
	}
	
	/**
	 * Four positions, every card bound to the "#All" id; the fifth call returns null.
	 */
	public ObjectView getYouCards(){
		ObjectView card = null;
		
		switch(mCards.size()){
		case 0: //totals card
			card = new TotalCard(getActivity());
			break;
		case 1: //youstack groups card
			card = new CardStack(getActivity(), 1);
			break;
		case 2: //youstack users card
			card = new CardStack(getActivity(), 2);
			break;
		case 3: //conversation history card
			card = new HistoryCard(getActivity());
			break;
		default:
			return null;
		}
		
		if(card != null)
			card.setContactId("#All");
		
		return card;
	}
	
	/**
	 * Seven positions, each card bound to the shown contact's id; the eighth call returns null.
	 */
	public ObjectView getContactCards(){
		ObjectView card = null;
		
		switch(mCards.size()){
		case 0: //contact card
			card = new ContactCard(getActivity());
			break;
		case 1: //user photo missing card
			card = new PhotoMissingCard(getActivity());
			break;
		case 2: //catchup card
			card = new CatchUpCard(getActivity());
			break;
		case 3: //contact paths card
			card = new ConnectionsCard(getActivity());
			break;
		case 4://groups youstack card
			card = new CardStack(getActivity(), 1);
			break;
		case 5: //users youstack card
			card = new CardStack(getActivity(), 2);
			break;
		case 6: //conversation history card
			card = new HistoryCard(getActivity());
			break;
		default:
			return null;
		}
		
		if(card != null)
			card.setContactId(mId);
		
		return card;
	}
	
}
