package com.drabedex.whatstat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page shown instead of the cards when no readable WhatsApp database was found.
 */
public class NoDatabaseFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitle = getResources().getString(R.string.app_name);
		return inflater.inflate(R.layout.fragment_no_database, container, false);
	}
}
