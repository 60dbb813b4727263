/*
 * Shows one of two help messages, picked once in init according to whether RootTools reports root
 * access. onUpdate reports true unless the dismissal flag for the current root state is set. The
 * OK button sets both flags and reports false.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.DatasetCollectionView;
import com.stericson.RootTools.RootTools;

public class RefreshCard extends DatasetCollectionView implements View.OnClickListener {
	
	public RefreshCard(Context context) {
		super(context);
		init();
	}

	public RefreshCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {

		View view = inflate(getContext(), R.layout.card_help_message, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button btnOK = (Button) view.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);

		// The root state picks the header and body here; onUpdate checks the matching flag,
		// "seenRoot" with root and "seen" without.
		if (RootTools.isRootAvailable()) {
			((TextView) view.findViewById(R.id.header)).setText(R.string.hdrRoot);
			((TextView) view.findViewById(R.id.text)).setText(R.string.txtRoot);
		} else {
			((TextView) view.findViewById(R.id.header)).setText(R.string.hdrRefresh);
			((TextView) view.findViewById(R.id.text)).setText(R.string.txtRefresh);
		}

		addView(view);
	}

	@Override
	public void onUpdate() {

		SharedPreferences settings = getContext().getSharedPreferences(
				"RefreshCard", Context.MODE_PRIVATE);

		// onClick always sets both flags together, so once dismissed the card reports false
		// whether or not root is available later.
		if (!RootTools.isRootAvailable()
				&& settings.getBoolean("seen", false)) {
			doneLoading(false);
		} else if (RootTools.isRootAvailable()
				&& settings.getBoolean("seenRoot", false)) {
			doneLoading(false);
		} else {
			doneLoading(true);
		}
	}
	
	@Override
	public void onClick(View view) {
		
		SharedPreferences settings = getContext().getSharedPreferences(
				"RefreshCard", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Both flags are set so that the dismissal also covers the other root state.
		editor.putBoolean("seen", true);
		editor.putBoolean("seenRoot", true);
		editor.commit();

		doneLoading(false);

	}

}
