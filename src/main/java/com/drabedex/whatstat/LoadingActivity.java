/*
 * Runs the first-start load behind a pager of slides. If the package checked in onCreate is
 * absent, only a notice layout is shown. Otherwise a retained TaskFragment runs
 * ObjectFetcher.firstTimeStartUp in an AsyncTask, started at once or, on rooted devices, after a
 * delay or from a slide button. Resumed slides get "com.drabedex.whatstat.loading" broadcasts
 * whose action code updates their text and bar. When the task ends the activity opens
 * FragmentActivity if in the foreground and finishes.
 */
package com.drabedex.whatstat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.whatstat.cache.ObjectFetcher;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.stericson.RootTools.RootTools;
import com.viewpagerindicator.CirclePageIndicator;

public class LoadingActivity extends ObjectFetcherActivity {
    public static final String EXTRA_ID = "id";
    /**
     * True between onResume and onPause; onPostExecute reads it.
     */
    private boolean mIsInForeground;
    /**
     * Created on the main thread, so the delayed createTask runs there.
     */
    private final Handler mHandler = new Handler();

    /**
     * One slide whose layout comes from the EXTRA_ID argument; bar, text and root button stay null
     * where that layout lacks them, so later code checks each.
     */
    public static class PlaceSlideFragment extends android.support.v4.app.Fragment {
        TextView mLoaderText;
        BroadcastReceiver progressBroadcastReceiver;
        ProgressBar mProgressBar;

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            progressBroadcastReceiver = new ProgressBroadcastReceiver();

            View v = null;
            Bundle args = getArguments();
            if (args != null) {
                int layoutResId = args.getInt(EXTRA_ID);
                v = inflater.inflate(layoutResId, container, false);
                mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                mLoaderText = (TextView) v.findViewById(R.id.loaderText);
                Button button = (Button) v.findViewById(R.id.btnGrandRoot);
                // Clicking starts the load at once; the later delayed createTask then finds the
                // existing task.
                if(button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((LoadingActivity) getActivity()).createTask();
                        }
                    });
                }
            } else {
                v = super.onCreateView(inflater, container, savedInstanceState);
            }

            return v;
        }

        @Override
        public void onResume() {
            // Paired with unregistering in onPause, so only resumed slides get updates.
            IntentFilter progressIntentFilter = new IntentFilter("com.drabedex.whatstat.loading");
            progressIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            getActivity().registerReceiver(progressBroadcastReceiver, progressIntentFilter);
            super.onResume();
        }

        @Override
        public void onPause() {
            if (progressBroadcastReceiver != null) {
                getActivity().unregisterReceiver(progressBroadcastReceiver);
            }
            super.onPause();
        }

        /**
         * Acts on the "action" extra: 0 shows the copying text, 2 and 4 show the contacts or
         * first-card text and reset the bar, 1, 3 and 5 set the bar to "progress" (default 0),
         * e.g. action 3 with progress 40 fills it to 40. Other codes are ignored.
         */
        public void processIntent(Intent intent) {
            switch (intent.getExtras().getInt("action")) {
                case 0:
                    if (mLoaderText != null) {
                        mLoaderText.setText(getResources().getString(R.string.txtCopyingDatabase));
                    }
                    break;
                case 1:
                case 3:
                case 5:
                    if (mProgressBar != null) {
                        int progress = intent.getIntExtra("progress", 0);
                        mProgressBar.setProgress(progress);
                    }
                    break;
                case 2:
                    if (mLoaderText != null) {
                        mLoaderText.setText(getResources().getString(R.string.txtLoadingContacts));
                    }
                    if (mProgressBar != null) {
                        mProgressBar.setProgress(0);
                    }
                    break;
                case 4:
                    if (mLoaderText != null) {
                        mLoaderText.setText(getResources().getString(R.string.txtLoadingFirstCard));
                    }
                    if (mProgressBar != null) {
                        mProgressBar.setProgress(0);
                    }
                    break;
            }
        }

        /**
         * Inner class so each broadcast reaches its own slide's processIntent.
         */
        public class ProgressBroadcastReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                processIntent(intent);
            }
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions that have no fragment yet.
     */
    public class PlaceSlidesFragmentAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private int[] layouts = { R.layout.fragment_loading_1, R.layout.fragment_loading_2, R.layout.fragment_loading_3, R.layout.fragment_loading_4, R.layout.fragment_loading_5, R.layout.fragment_loading_6 };

        public PlaceSlidesFragmentAdapter(FragmentManager fm) {
            super(fm);

            // Rooted device: show the root variant of the first slide
            if(RootTools.isRootAvailable()) {
                // Only the first entry differs, so there are still six slides.
                layouts = new int[]{ R.layout.fragment_loading_1_root, R.layout.fragment_loading_2, R.layout.fragment_loading_3, R.layout.fragment_loading_4, R.layout.fragment_loading_5, R.layout.fragment_loading_6 };
            }
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            PlaceSlideFragment f = new PlaceSlideFragment();
            Bundle args = new Bundle();
            args.putInt(EXTRA_ID, layouts[position]);
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }
    }

    /**
     * Headless fragment owning the load task; retention keeps it across activity recreation, and
     * onAttach and onDetach point mActivity at the current activity.
     */
    public static class TaskFragment extends Fragment {
        private LoadingActivity mActivity;
        private LoaderTask mTask;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (LoadingActivity) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance gets no second onCreate, so the task starts once.
            setRetainInstance(true);
            mTask = new LoaderTask();
            // onAttach has already set mActivity, so the shared ObjectFetcher is reachable.
            mTask.execute(((App) mActivity.getApplication()).getObjectFetcher());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mActivity = null;
        }

        private class LoaderTask extends AsyncTask<ObjectFetcher, Integer, Void> {
            @Override
            protected Void doInBackground(ObjectFetcher... objectFetcher) {
                objectFetcher[0].firstTimeStartUp();
                return null;
            }

            @Override
            protected void onPostExecute(Void ignore) {
                // Delivered on the main thread, only while an activity is attached.
                if (mActivity != null) {
                    mActivity.onPostExecute();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        PackageManager pm = getPackageManager();
        boolean whatsappInstalled;
        try {
            // Existence check only: getPackageInfo throws NameNotFoundException for an absent
            // package.
            pm.getPackageInfo("com.whatsapp", 0);
            whatsappInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            whatsappInstalled = false;
        }

        if (!whatsappInstalled) {
            // No load task is started on this branch.
            setContentView(R.layout.activity_whatsapp_not_installed);
        } else {
            setContentView(R.layout.activity_loading);

            // Without root the load starts at once. With root it starts after 4000 ms on the main
            // thread, or earlier from the root slide's button; a second createTask call adds
            // nothing, and onDestroy drops a start still pending.
            if(!RootTools.isRootAvailable()) {
                createTask();
            }
            else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createTask();
                    }
                }, 4000);
            }
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(new PlaceSlidesFragmentAdapter(getSupportFragmentManager()));

            CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            indicator.setFillColor(0xFF33B5E5);
            indicator.setPageColor(0xFF888888);
        }
    }

    public void createTask() {
        // The "task" tag lets an existing TaskFragment be found again, including one retained
        // across a restart, so the load is not started twice. The delayed start may come after
        // the state was saved; the fragment holds no state of its own, so none is lost.
        TaskFragment taskFragment = (TaskFragment) getSupportFragmentManager().findFragmentByTag("task");
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            getSupportFragmentManager().beginTransaction().add(taskFragment, "task").commitAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts analytics for the screen, names it and sends a view hit on each start; onStop
        // pairs with it.
        EasyTracker.getInstance(this).activityStart(this);
        Tracker t = EasyTracker.getInstance(this);
        t.set("&cd", "LoadingActivity");
        t.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        // Drops a pending delayed createTask so it cannot reach a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        mIsInForeground = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        mIsInForeground = false;
        super.onPause();
    }

    /**
     * Called by TaskFragment when the load ends. The next screen opens only if this activity is
     * resumed, but it finishes either way; if the user left during loading, nothing comes back to
     * the front.
     */
    public void onPostExecute() {
        if (mIsInForeground) {
            startActivity(new Intent(this, FragmentActivity.class));
        }
        finish();
    }
}
