/*
 * Shows the first five datasets of a collection as a ranked grid of avatar tiles: one large tile
 * for first place and four small tiles for the rest. init builds the five child tiles once.
 * setDatasetCollection fills their text, requests avatar bitmaps and hides unused tiles. onMeasure
 * sizes the tiles and onLayout places them, both depending on screen orientation. A tap on a tile
 * passes that dataset's id to onInteraction.
 */
package com.drabedex.whatstat.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.DatasetCollectionView;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.database.DatasetCollection;

public class Top5View extends DatasetCollectionView implements View.OnClickListener {

    /**
     * Avatar image of each tile, indexed by position; filled once in init and used by
     * setDatasetCollection as the target of each bitmap load.
     */
    ImageView[] mImageViews = new ImageView[5];

    public Top5View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    /**
     * Runs once from the constructor, so the view always has exactly five children in position
     * order; the other methods reach them by getChildAt(i).
     */
    private void init(AttributeSet attrs, int defStyle) {
        for (int i = 0; i < 5; i++) {
            View view;
            // First place gets its own, larger item layout; the other four share one.
            if (i == 0) {
                view = inflate(getContext(), R.layout.component_top5_item_0, null);
            } else {
                view = inflate(getContext(), R.layout.component_top5_item_other, null);
            }
            view.setOnClickListener(this);
            // The position stored as tag is what onClick uses to find the dataset behind the
            // tapped tile.
            view.setTag(i);
            mImageViews[i] = (ImageView) view.findViewById(R.id.imageView);
            ((TextView) view.findViewById(R.id.txtPosition)).setText(Integer.toString(i + 1));
            addView(view);
        }
    }

    @Override
    public boolean setDatasetCollection(DatasetCollection datasetCollection) {
        // Before the first measure pass the width is 0, so 600 pixels stands in as the avatar size
        // used in the bitmap key.
        int size = getMeasuredWidth();

        if (size == 0) {
            size = 600;
        }
        // When the base class rejects the collection, tiles, text and images stay as they were and
        // false is returned.
        if (super.setDatasetCollection(datasetCollection)) {
            int i;
            // Only five children exist, so at most five datasets are shown.
            for (i = 0; i < Math.min(5, datasetCollection.datasets.length); i++) {
                // The contact is only used to choose a user or group placeholder image for the
                // avatar.
                Database.Contact contact = Database.Contact.getContact(mDatasetCollections.get(0).datasets[i].id);
                getChildAt(i).setVisibility(View.VISIBLE);
                // Only the large tile shows the long label together with the data value, through a
                // formatted string resource; small tiles show the short label.
                if (i == 0) {
                    TextView txtContact = (TextView) getChildAt(0).findViewById(R.id.txtContact);
                    txtContact.setText(getResources().getString(R.string.txtTop5Contact, mDatasetCollections.get(0).datasets[i].longlabel, mDatasetCollections.get(0).datasets[i].data));
                } else {
                    TextView txtContact = (TextView) getChildAt(i).findViewById(R.id.txtContact);
                    txtContact.setText(mDatasetCollections.get(0).datasets[i].label);
                }
                // The size is cut once, at the second tile, so first place requests an avatar at
                // full width and the rest at a quarter (portrait) or half (landscape); with width
                // 600 in portrait that is 600 and then 150.
                if (i == 1) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        size /= 4;
                    } else {
                        size /= 2;
                    }
                }
                // The pixel size is part of the bitmap key, so each size is requested separately;
                // the drawable id is the placeholder for that key.
                if (contact.isUser()) {
                    mObjectFetcher.loadBitmap("Avatar/" + mDatasetCollections.get(0).datasets[i].id + "/" + Integer.toString(size), mImageViews[i], R.drawable.unknown_user);
                } else {
                    mObjectFetcher.loadBitmap("Avatar/" + mDatasetCollections.get(0).datasets[i].id + "/" + Integer.toString(size), mImageViews[i], R.drawable.unknown_group);
                }
            }
            // Tiles past the dataset count are set to GONE so fewer than five entries leave no
            // empty slots; for three datasets, tiles 3 and 4 are hidden.
            for (i = datasetCollection.datasets.length; i < 5; i++) {
                getChildAt(i).setVisibility(View.GONE);
            }
            requestLayout();
            invalidate();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout params are rewritten on every measure pass from the current width and
        // orientation, so each tile's size always follows the view's width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < 5; i++) {
            View view = getChildAt(i);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (i == 0) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(width, width * 2 / 3));
                } else {
                    view.setLayoutParams(new ViewGroup.LayoutParams(width / 4, width / 6));
                }
            } else {
                if (i == 0) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(width / 2, width / 3));
                } else {
                    view.setLayoutParams(new ViewGroup.LayoutParams(width / 4, width / 6));
                }
            }
        }
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int height;
        // The height fits the layout in onLayout: in portrait, width 600 gives 500, the large
        // tile's 400 plus a row of 100; in landscape, width 900 gives 300.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = width * 5 / 6;
        } else {
            height = width / 3;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A 2-pixel gap is taken off each shared edge, so neighbouring tiles are 4 pixels apart.
        int padding = 2;

        // Portrait: the large tile fills the top four fifths and the four small tiles split the
        // bottom fifth into quarters; at 600x500 the large tile ends at y=398 and the row runs
        // from y=402 to 500.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            for (int i = 0; i< getChildCount(); i ++) {
                switch (i) {
                    case 0:
                        getChildAt(i).layout(0, 0, r - l, (b - t) * 4 / 5 - padding);
                        break;
                    case 1:
                        getChildAt(i).layout(0, (b - t) * 4 / 5 + padding, (r - l) * i / 4 - padding, b - t);
                        break;
                    case 2:
                    case 3:
                        getChildAt(i).layout((r - l) * (i-1) / 4 + padding, (b - t) * 4 / 5 + padding, (r - l) * i / 4 - padding, b - t);
                        break;
                    case 4:
                        getChildAt(i).layout((r - l) * (i-1) / 4 + padding, (b - t) * 4 / 5 + padding, r - l, b - t);
                        break;
                }
            }
        } else {
            // Landscape: the large tile fills the left half and the four small tiles form a
            // two-by-two grid in the right half.
            for (int i = 0; i < getChildCount(); i++) {
                switch (i) {
                    case 0:
                        getChildAt(i).layout(0, 0, (r - l) / 2 - padding, b-t);
                        break;
                    case 1:
                        getChildAt(i).layout((r - l) / 2 + padding, 0, (r - l) * 3 / 4 - padding, (b - t) / 2 - padding);
                        break;
                    case 2:
                        getChildAt(i).layout((r - l) * 3 / 4 + padding, 0, r - l, (b - t) / 2 - padding);
                        break;
                    case 3:
                        getChildAt(i).layout((r - l) / 2 + padding, (b - t) / 2 + padding, (r - l) * 3 / 4 - padding, b - t);
                        break;
                    case 4:
                        getChildAt(i).layout((r - l) * 3 / 4 + padding, (b - t) / 2 + padding, r - l, b - t);
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag index is an index into the first collection's datasets, matching the order tiles
        // were filled in setDatasetCollection.
        int i = (Integer) v.getTag();

        Bundle bundle = new Bundle();
        bundle.putString("id", mDatasetCollections.get(0).datasets[i].id);
        bundle.putInt("type", 1);
        onInteraction(0, bundle);
    }
}
