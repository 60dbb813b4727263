/*
 * Shows a progress bar fed by broadcasts with action "com.drabedex.whatstat.loading". A receiver
 * built once in init is registered while the view is attached to a window. It turns each
 * broadcast's "action" and "progress" extras into doneLoading calls and bar updates. onUpdate
 * always reports false, so only broadcasts report true.
 */
package com.drabedex.whatstat.cards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.ObjectView;

/**
 * Card shown and hidden by "com.drabedex.whatstat.loading" broadcasts; its progress bar
 * mirrors the reported progress.
 */
public class LoadingCard extends ObjectView implements View.OnClickListener {

	ProgressBar progressBar;
	BroadcastReceiver progressBroadcastReceiver;

	public LoadingCard(Context context) {
		super(context);
		init();
	}

	public LoadingCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		View view = inflate(getContext(), R.layout.card_loading, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		// A single instance, so the one unregistered in onDetachedFromWindow is the same one that
		// was registered.
		progressBroadcastReceiver = new ProgressBroadcastReceiver();
		
		addView(view);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter intentFilter = new IntentFilter("com.drabedex.whatstat.loading");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on each attach and unregistered on the matching detach.
		mContext.registerReceiver(progressBroadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mContext.unregisterReceiver(progressBroadcastReceiver);
		super.onDetachedFromWindow();
	}

	public class ProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the "action" int from the extras; values other than 2 and 3 fall through and
			// are ignored.
			switch (intent.getExtras().getInt("action")) {

			// Action 2 reports true without moving the bar.
			case 2:
				doneLoading(true);
				break;

			case 3:
				int progress = intent.getIntExtra("progress", 0);

				// Progress 1 reports true and progress 100 reports false. Every value, including
				// the default 0 used when the extra is absent, is written to the bar, so 50, for
				// example, only moves the bar.
				if (progress == 1) {
					doneLoading(true);
				} else if (progress == 100) {
					doneLoading(false);
				}

				progressBar.setProgress(progress);
				break;
			}
		}

	}

	@Override
	public void onUpdate() {
		doneLoading(false);
	}

	@Override
	public void onClick(View view) {
		// Packs id, timeperiod and type 2 for onInteraction with code 0.
		Bundle data = new Bundle();
		data.putString("id", mId);
		data.putString("timeperiod", mTimeperiod);
		data.putInt("type", 2);
		super.onInteraction(0, data);
	}

}
