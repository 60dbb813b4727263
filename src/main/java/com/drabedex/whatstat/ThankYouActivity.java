/*
 * Donation screen whose three buttons each send an analytics click event and launch the in-app
 * purchase flow for their own product id. One IabHelper, created and set up in onCreate, serves
 * all three, and a shared listener sends a donation event naming the product bought. onStart and
 * onStop report the screen to analytics.
 */
package com.drabedex.whatstat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import com.drabedex.whatstat.util.IabHelper;
import com.drabedex.whatstat.util.IabResult;
import com.drabedex.whatstat.util.Purchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class ThankYouActivity extends ActionBarActivity {
    /**
     * Product ids passed to launchPurchaseFlow and matched against the purchase in the listener.
     */
    static final String SKU_THANK_ME = "thank_me";
    static final String SKU_THANK_ME1 = "thank_me1";
    static final String SKU_THANK_ME2 = "thank_me2";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10002;

    // The helper object
    IabHelper mHelper;

    /**
     * Lets the anonymous click listeners pass the activity, since this inside them is the
     * listener.
     */
    final Activity mActivity = this;

    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you);

        button = (Button) findViewById(R.id.btnThankMe);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The event action, Click, Click1 or Click2, tells which button was pressed.
                EasyTracker tracker = EasyTracker.getInstance(v.getContext());
                tracker.send(MapBuilder.createEvent("Thank me", "Click", null, null)
                        .build()
                );
                // mHelper is assigned later in onCreate, but clicks only arrive after onCreate
                // returns, so it is set by then.
                mHelper.launchPurchaseFlow(mActivity, SKU_THANK_ME, RC_REQUEST,
                        mPurchaseFinishedListener);
            }
        });

        Button button1 = (Button) findViewById(R.id.btnThankMe1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EasyTracker tracker = EasyTracker.getInstance(v.getContext());
                tracker.send(MapBuilder.createEvent("Thank me", "Click1", null, null)
                        .build()
                );
                mHelper.launchPurchaseFlow(mActivity, SKU_THANK_ME1, RC_REQUEST,
                        mPurchaseFinishedListener);
            }
        });

        Button button2 = (Button) findViewById(R.id.btnThankMe2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EasyTracker tracker = EasyTracker.getInstance(v.getContext());
                tracker.send(MapBuilder.createEvent("Thank me", "Click2", null, null)
                        .build()
                );
                mHelper.launchPurchaseFlow(mActivity, SKU_THANK_ME2, RC_REQUEST,
                        mPurchaseFinishedListener);
            }
        });

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // No setup listener is passed, so the setup result is not observed here.
        mHelper.startSetup(null);
    }

    /**
     * Does nothing on failure; on success it sends one Donation event matching the product, e.g.
     * thank_me1 gives "Donation1", and other products send nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            if (purchase.getSku().equals(SKU_THANK_ME)) {
                EasyTracker tracker = EasyTracker.getInstance(getApplicationContext());
                tracker.send(MapBuilder.createEvent("Thank me", "Donation", null, null)
                        .build()
                );
            }

            if (purchase.getSku().equals(SKU_THANK_ME1)) {
                EasyTracker tracker = EasyTracker.getInstance(getApplicationContext());
                tracker.send(MapBuilder.createEvent("Thank me", "Donation1", null, null)
                        .build()
                );
            }

            if (purchase.getSku().equals(SKU_THANK_ME2)) {
                EasyTracker tracker = EasyTracker.getInstance(getApplicationContext());
                tracker.send(MapBuilder.createEvent("Thank me", "Donation2", null, null)
                        .build()
                );
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Starts analytics tracking, names the screen and sends a view hit; onStop ends tracking.
        EasyTracker.getInstance(this).activityStart(this);
        Tracker t = EasyTracker.getInstance(this);
        t.set("&cd", "ThankYouActivity");
        t.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
