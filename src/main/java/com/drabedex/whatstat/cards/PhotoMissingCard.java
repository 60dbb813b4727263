/*
 * Offers a notice that can be dismissed once, for a contact whose profile picture file is missing
 * from external storage. onUpdate reports true only while that notice has not been dismissed and
 * the file is not found. The OK button stores a "seen" flag and reports false.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.DatasetCollectionView;

import java.io.File;

public class PhotoMissingCard extends DatasetCollectionView implements View.OnClickListener {
	
	public PhotoMissingCard(Context context) {
		super(context);
		init();
	}

	public PhotoMissingCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init() {

		View view = inflate(getContext(), R.layout.card_help_message, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
			Button btnOK = (Button) view.findViewById(R.id.btnOK);
			btnOK.setOnClickListener(this);
			
			((TextView) view.findViewById(R.id.header)).setText(R.string.hdrPhotoMissing);
			((TextView) view.findViewById(R.id.text)).setText(R.string.txtPhotoMissing);
		
        addView(view);
	}

	@Override
	public void onUpdate() {

		SharedPreferences settings = getContext().getSharedPreferences("PhotoMissingCard", Context.MODE_PRIVATE);
		
		boolean fileExists = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The file name is the part of mId before the first '@' plus ".jpg", so "abc@host"
			// gives abc.jpg. An id without '@' or unmounted storage leaves fileExists false, which
			// shows the notice.
			int pos = mId.indexOf('@');
			if (pos != -1) {
				File file = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Profile Pictures/" + mId.substring(0, pos) + ".jpg");
				fileExists = file.exists();
			}
		}
		
		// The "seen" key is not tied to mId, so one dismissal applies to every contact.
		if (settings.getBoolean("seen", false) || fileExists) {
			doneLoading(false);
		} else {
			doneLoading(true);
		}
	}
	
	@Override
	public void onClick(View view) {
		
		SharedPreferences settings = getContext().getSharedPreferences("PhotoMissingCard", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// commit stores the flag synchronously, before the card reports false.
		editor.putBoolean("seen", true);
		editor.commit();
		
		doneLoading(false);
		
	}
}
