/*
 * Shows the About screen as one padded TextView built in code, filling the txtAbout string with
 * the app name and the installed version name.
 */
package com.drabedex.whatstat;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.drabedex.whatstat.util.util;

/**
 * The drawer's About screen: the app's name and version.
 */
public class AboutActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays "?" when the package manager cannot find this app's own package, because that
		// exception is caught and ignored.
		String version = "?";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView text = new TextView(this);
		int padding = util.convertDpToPixel(16, this);
		text.setPadding(padding, padding, padding, padding);
		text.setText(getResources().getString(R.string.txtAbout, getResources().getString(R.string.app_name), version));
		setContentView(text);
	}
}
