/*
 * Shows a banner ad in a bar and, when the ad fails to load, swaps it for a donate button. The ad
 * is built and requested on construction; onFailedToReceiveAd removes it and nulls mAdView, after
 * which onMeasure and onLayout size and place the button instead. The Context must be an Activity,
 * for the AdView, and a View.OnClickListener, which receives the button's clicks. Button showings
 * and ad screen presentations go to analytics as events.
 */
package com.drabedex.whatstat.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.util.util;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Random;

public class BottomAd extends ViewGroup implements AdListener{
	AdView mAdView=null;
	AdRequest mAdRequest;
	Button mCallToDonate=null;
	/**
	 * Time the last ad loaded; onPresentScreen measures the time until the ad screen opened from
	 * it.
	 */
	long mTimeAdReceived;

	public BottomAd(Context context) {
		super(context);
		init(context);
	}

	public BottomAd(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		initAd();
	}

	private void initAd(){
		mAdView = new AdView((Activity)getContext(), AdSize.BANNER, "YOUR_AD_UNIT_ID");

		mAdRequest = new AdRequest();
		mAdRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
		mAdView.setAdListener(this);

		// Initiate a generic request to load it with an ad.
		mAdView.loadAd(mAdRequest);

		addView(mAdView);

		setBackgroundColor(0xff000000);
	}

	private void initCallToDonate(){
		SharedPreferences settings = getContext().getSharedPreferences("CallToDonate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// A private preferences counter of donate button showings, incremented before saving so
		// the first showing counts as 1.
		int views = settings.getInt("Views", 0);
		editor.putInt("Views", ++views);
		editor.commit();

		mCallToDonate = (Button)inflate(getContext(), R.layout.call_to_donate, null);
		mCallToDonate.setOnClickListener((View.OnClickListener) getContext());

		// One of two texts is chosen at random; the tag records it with the showing count and days
		// installed, and also serves as the analytics event label.
		int[] toTest = {R.string.txtCallToDonate1, R.string.txtCallToDonate2};
		int randomChoice = new Random().nextInt(toTest.length);
		mCallToDonate.setText(toTest[randomChoice]);
		String tag = "Tekst: " + getResources().getString(toTest[randomChoice]);

		mCallToDonate.setTextColor(getResources().getColor(R.color.CallToDonate));
		setBackgroundResource(R.color.CallToDonate);

		tag += (", vertoningen: " + Integer.toString(views));
		tag += (", Dagen ge\u00efnstalleerd: " + Integer.toString(util.getDaysInstalled(getContext())));
		mCallToDonate.setTag(tag);



		addView(mCallToDonate);

		EasyTracker easyTracker = EasyTracker.getInstance(getContext());
		easyTracker.send(MapBuilder
				.createEvent("Call to donate",
						"Vertoning",
						tag,
						null)

						.build());
	}

	public void onDestroy() {
		// The owner calls this when done; after a failed load mAdView is null and nothing is
		// destroyed.
		if(mAdView != null) mAdView.destroy();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int height;
		// Without an ad the bar keeps 50 dp, the banner height, for the donate button.
		if(mAdView != null) height = mAdView.getMeasuredHeight();
		else height = util.convertDpToPixel(50, getContext());
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if(mAdView != null){
			// Centres the banner; e.g. a 480 px wide bar with a 320 px banner places it at x = 80.
			int x = (right - left - mAdView.getMeasuredWidth()) / 2;
			mAdView.layout(x, 0, x + mAdView.getMeasuredWidth(), bottom - top);
		}

		if(mCallToDonate != null){
			// Starting 2 dp down leaves a strip of the donate-colored background visible above the
			// button.
			mCallToDonate.layout(0, util.convertDpToPixel(2, getContext()), right-left, bottom - top);
		}
	}

	@Override
	public void onReceiveAd(Ad ad) {
		mTimeAdReceived = System.currentTimeMillis();
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// Dropping the AdView sends onMeasure and onLayout into their donate button branches.
		removeView(mAdView);
		mAdView = null;
		initCallToDonate();
	}

	@Override public void onLeaveApplication(Ad ad) {}

	@Override
	public void onPresentScreen(Ad ad) {
    	// Reports the presentation as an event labelled with whole seconds since the ad loaded,
    	// and as a timing in milliseconds.
    	EasyTracker easyTracker = EasyTracker.getInstance(getContext());
		easyTracker.send(MapBuilder
			      .createEvent("Advertentie",     // Event category (required)
			                   "Klik",  // Event action (required)
			                   Long.toString((System.currentTimeMillis() - mTimeAdReceived) / 1000),   // Event label
			                   null)            // Event value
			     .build());
		
		easyTracker.send(MapBuilder
			      .createTiming("Advertentie",  // Timing category (required)
			                    System.currentTimeMillis() - mTimeAdReceived,       // Timing interval in milliseconds (required)
			                    "Klik",   // Timing name 
			                    null)         // Timing label
			       .build());
	}

	@Override
	public void onDismissScreen(Ad ad) {
		// Requests a fresh ad once the ad screen is closed.
		mAdView.loadAd(mAdRequest);
	}
}
