/*
 * Draws a bar chart from the first dataset collection using ImageViews for the bars, TextViews for
 * the labels and a 1dp line along the baseline. setDatasetCollection rebuilds all children and
 * works out a rounded top value for the vertical scale. onMeasure records the widest label.
 * onLayout then sizes each bar against that top value and keeps labels from overlapping by laying
 * out only every few of them.
 */
package com.drabedex.whatstat.view.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.whatstat.baseview.ChartView;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.util.util;

public class BarChartView extends ChartView {

    TextView[] mLabels = new TextView[0];
    ImageView[] mBars;

    ImageView mLine;

    /**
     * Value that maps to the full plot height; set in setDatasetCollection to a rounded number no
     * less than the largest data value, or 0 when every value is 0.
     */
    int mTopValue;
    int mMaxValue;
    int mMaxBarWidth;
    int mBarPadding;
    int mTextPaddingRight;
    int mTextPaddingBottom;
    /**
     * Widest measured label, found in onMeasure and used by onLayout to work out how many labels
     * to skip.
     */
    int mMaxLabelWidth;

    public BarChartView(Context context) {
        super(context);
        initBarChartView(context);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBarChartView(context);
    }

    public void initBarChartView(Context context) {
        mTextPaddingRight = util.convertDpToPixel(16, context);
        mTextPaddingBottom = util.convertDpToPixel(8, context);
        mMaxBarWidth = util.convertDpToPixel(24, context);
        mBarPadding = util.convertDpToPixel(8, context);

        // Create the line above the labels
        Bitmap bitmap = Bitmap.createBitmap(2,2,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 2, 2, paint);

        // The 2x2 black bitmap is stretched by FIT_XY to the 1dp strip that onLayout gives the
        // line.
        mLine = new ImageView(context);
        mLine.setImageBitmap(bitmap);
        mLine.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Returns how many whole units of roundBase cover value, rounding up, not the rounded value
     * itself; roundUp(37, 4) is 10, and a zero base gives 0.
     */
    public static int roundUp(int value, int roundBase) {
        if (roundBase == 0) {
            return 0;
        }
        else {
            return (value + roundBase-1)/roundBase;
        }
    }


    @Override
    public boolean setDatasetCollection(DatasetCollection datasetCollection) {
        if (super.setDatasetCollection(datasetCollection)) {
            removeAllViews();

            mMaxValue = 0;
            for (Dataset dataset : mDatasetCollections.get(0).datasets) {
                mMaxValue = Math.max(mMaxValue, dataset.data);
            }

            // The value is reduced step by step while multiplier tracks the unit it now counts, so
            // the product is a round number at or above the maximum. For 37: 37 to 10 units of 4,
            // then 2 units of 20, so the top is 40. For 1234: 309 units of 4, then 31 of 40, then
            // 7 of 200, so the top is 1400.
            mTopValue = mMaxValue;
            int multiplier = 4;
            mTopValue = roundUp(mTopValue, multiplier);

            while (mTopValue > 100) {
                mTopValue = roundUp(mTopValue, 10);
                multiplier *= 10;
            }

            if (mTopValue > 5) {
                mTopValue = roundUp(mTopValue, 5);
                multiplier *= 5;
            }

            mTopValue *= multiplier;

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            mBars = new ImageView[mDatasetCollections.get(0).datasets.length];
            mLabels = new TextView[mDatasetCollections.get(0).datasets.length];

            // One 100-pixel-high bitmap, filled and outlined with the paints for index 0, is
            // shared by every bar; FIT_XY stretches it to each bar's laid-out height.
            Bitmap bitmap = Bitmap.createBitmap(mMaxBarWidth, 100, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawRect(0, 0, mMaxBarWidth, 100, getPaint(0));
            canvas.drawRect(0, 0, mMaxBarWidth, 100, getStrokePaint(0));

            int i;
            for (i = 0; i < mDatasetCollections.get(0).datasets.length; i++) {
                mBars[i] = new ImageView(getContext());
                mBars[i].setImageBitmap(bitmap);
                mBars[i].setScaleType(ImageView.ScaleType.FIT_XY);
                addView(mBars[i]);
            }

            // Children are added as all bars, then all labels, then the line; removeAllViews above
            // also removed mLine, so it has to be added again.
            for (i = 0; i < mDatasetCollections.get(0).datasets.length; i ++) {
                mLabels[i] = new TextView(getContext());
                mLabels[i].setText(mDatasetCollections.get(0).datasets[i].label);
                mLabels[i].setLayoutParams(params);
                addView(mLabels[i]);
            }
            addView(mLine);
            requestLayout();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured only so the labels have measured sizes; the view itself takes the
        // sizes given by the specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // determine max label width
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        mMaxLabelWidth = 0;
        if (mBars != null) {
            for (int i = 0; i < mBars.length; i++) {
                mMaxLabelWidth = Math.max(mMaxLabelWidth, mLabels[i].getMeasuredWidth());
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (mBars == null || mBars.length == 0) {
            return;
        }

        // Each bar gets an equal slot of the width and is at most mMaxBarWidth wide, centred in
        // its slot.
        int barWidth = Math.min((r - l) / mBars.length, mMaxBarWidth);
        int i;

        if (mTopValue > 0) {
            for (i = 0; i < mBars.length; i ++) {
                int xStart = (int) ((r - l) / mBars.length * (i + 0.5f));
                // The baseline sits one label height above the bottom, and a bar's height is data
                // times that baseline height over mTopValue, with integer division; at height 300,
                // label height 40, data 20 and top 40, the bar runs from 130 to 260.
                mBars[i].layout(xStart - barWidth / 2,
                        (b - t - mLabels[i].getMeasuredHeight()) - mDatasetCollections.get(0).datasets[i].data * (b - t - mLabels[i].getMeasuredHeight()) / mTopValue,
                        xStart + barWidth / 2,
                        (b - t - mLabels[i].getMeasuredHeight()));
            }
        }

        // Only every iInterval-th label is laid out so that wide labels don't overlap. For a label
        // width of 50 and a slot width of 24, the interval is 3.
        int iInterval = (int) Math.max(1, Math.ceil((double)mMaxLabelWidth / ((r - l) / mBars.length)));

        for (i = 0; i < mBars.length; i+=iInterval) {
            int xStart = (int) ((r - l) / mLabels.length * (i + 0.5f));
            mLabels[i].layout(xStart - mLabels[i].getMeasuredWidth() / 2,
                    b - t - mLabels[i].getMeasuredHeight(),
                    xStart + mLabels[i].getMeasuredWidth() / 2,
                    b - t);
        }
        // The line lies on the baseline of the first label, so it assumes all labels share one
        // height.
        mLine.layout(0, (b - t - mLabels[0].getMeasuredHeight()),
                r - l, (b - t - mLabels[0].getMeasuredHeight()) + util.convertDpToPixel(1, getContext()));
    }

}
