package com.drabedex.whatstat;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The support library's adapter, with mFragments kept in step with the pager's live fragments
 * (null where a position has none).
 */
public abstract class FragmentStatePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
	protected ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

	public FragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		while (mFragments.size() <= position)
			mFragments.add(null);
		mFragments.set(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		if (position < mFragments.size())
			mFragments.set(position, null);
	}
}
