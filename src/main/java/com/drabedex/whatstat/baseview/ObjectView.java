package com.drabedex.whatstat.baseview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.drabedex.whatstat.App;
import com.drabedex.whatstat.BaseFragment;
import com.drabedex.whatstat.R;
import com.drabedex.whatstat.cache.ObjectFetcher;
import com.drabedex.whatstat.util.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of every card and data view. Later children draw over earlier ones. A view loads through
 * the App's ObjectFetcher when update() finds it dirty, and reports through doneLoading.
 */
public class ObjectView extends FrameLayout {
	protected Context mContext;
	protected ObjectFetcher mObjectFetcher;
	protected String mId;
	protected String mTimeperiod;
	protected int mType;
	protected boolean mDirty = true;
	protected boolean mShareable = true;

	private OnDoneLoadingListener mOnDoneLoadingListener;
	// The listener given by setOnClickListener; share mode only borrows the click.
	private OnClickListener mOnClickListener;
	private boolean mShareMode = false;

	public interface OnDoneLoadingListener {
		public void onDoneLoading(View view, boolean result);
	}

	public ObjectView(Context context) {
		super(context);
		init(context);
	}

	public ObjectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mObjectFetcher = ((App) context.getApplicationContext()).getObjectFetcher();
	}

	public void setContactId(String id) {
		if (!util.isEqual(mId, id))
			mDirty = true;
		mId = id;
	}

	public void setTimeperiod(String timeperiod) {
		if (!util.isEqual(mTimeperiod, timeperiod))
			mDirty = true;
		mTimeperiod = timeperiod;
	}

	/**
	 * Runs onUpdate only when dirty; returns whether it ran.
	 */
	public boolean update() {
		if (!mDirty)
			return false;
		mDirty = false;
		onUpdate();
		return true;
	}

	protected void onUpdate() {
	}

	public void setOnDoneLoadingListener(OnDoneLoadingListener listener) {
		mOnDoneLoadingListener = listener;
	}

	protected void doneLoading(boolean result) {
		if (mOnDoneLoadingListener != null)
			mOnDoneLoadingListener.onDoneLoading(this, result);
	}

	public void onInteraction(int type, Bundle bundle) {
		((BaseFragment.OnInteractionListener) mContext).onInteraction(type, bundle);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
		super.setOnClickListener(listener);
	}

	/**
	 * In share mode a tap anywhere on a shareable view goes to its click listener: its own one
	 * (a card in a CardStack keeps the stack's), or else onShare.
	 */
	public void setShareMode(boolean value) {
		if (!mShareable)
			return;
		mShareMode = value;
		if (value && mOnClickListener == null) {
			super.setOnClickListener(onShare);
		} else if (!value) {
			super.setOnClickListener(mOnClickListener);
			setClickable(mOnClickListener != null);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mShareMode || super.onInterceptTouchEvent(event);
	}

	/**
	 * Shares a PNG image of the clicked view through a chooser.
	 */
	public OnClickListener onShare = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File(mContext.getExternalCacheDir(), "share.png");
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				Log.e("ObjectView", "onShare - " + e);
				return;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.txtShare)));
		}
	};
}
