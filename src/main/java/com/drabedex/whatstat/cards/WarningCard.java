/*
 * Warns when the encrypted database file on external storage has been unchanged for more than 25
 * hours, until the user acknowledges that state of the file. onUpdate compares the file's
 * last-modified time with the current time and with the value onClick stored. Clicking OK stores
 * the current last-modified time, so the warning comes back only after the file changes and then
 * ages past the limit again.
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

public class WarningCard extends DatasetCollectionView implements View.OnClickListener {
	
	public WarningCard(Context context) {
		super(context);
		init();
	}

	public WarningCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {

		View view = inflate(getContext(), R.layout.card_help_message, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

			Button btnOK = (Button) view.findViewById(R.id.btnOK);
			btnOK.setOnClickListener(this);

			((TextView) view.findViewById(R.id.header)).setText(R.string.hdrWarning);
			((TextView) view.findViewById(R.id.text)).setText(R.string.txtWarning);

		addView(view);
	}

	@Override
	public void onUpdate() {

		// File.lastModified returns 0 for a missing file. That equals the stored default of 0, so
		// with nothing stored, a missing file raises no warning.
		File encryptedDatabase = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Databases/msgstore.db.crypt");
		SharedPreferences settings = getContext().getSharedPreferences(
				"WarningCard", Context.MODE_PRIVATE);
		
		// Warn when the backup is older than 25 hours and this backup was not acknowledged yet
		if (System.currentTimeMillis() - encryptedDatabase.lastModified() > 25L*60L*60L*1000L
				&& encryptedDatabase.lastModified() != settings.getLong("lastModified", 0)) {
			// 25 hours is 90,000,000 ms; a file last modified 26 hours ago and not yet
			// acknowledged reports true.
			doneLoading(true);
		} else {
			doneLoading(false);
		}

	}
	
	@Override
	public void onClick(View view) {
		
		File encryptedDatabase = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Databases/msgstore.db.crypt");

		SharedPreferences settings = getContext().getSharedPreferences("WarningCard", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the file's own time, not the click time, so any later change to the file counts
		// as new.
		editor.putLong("lastModified", encryptedDatabase.lastModified());
		editor.commit();

		doneLoading(false);

	}
}
