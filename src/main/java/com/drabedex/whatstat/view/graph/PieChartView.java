/*
 * Draws a pie chart of the first dataset collection as one bitmap, with a legend of coloured
 * labels beside it. processDatasetCollection rebuilds the pie and all labels, and runs again after
 * each tap when the view has been switched to message mode. onMeasure sizes the pie, then picks a
 * column count for the legend. onLayout centres the pie on the left and fills the legend grid row
 * by row from the column count found in onMeasure.
 */
package com.drabedex.whatstat.view.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.ChartView;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.util.util;

public class PieChartView extends ChartView implements View.OnClickListener {

	TextView[] mLabels = new TextView[0];

    int mMaxValue;
    int mTextPaddingRight;
    int mTextPaddingBottom;
    int mMaxLabelWidth;
    /**
     * Side of the coloured square drawn before each label.
     */
    int mDrawableSize;
    int mDrawablePadding;
    /**
     * Legend columns chosen in onMeasure; onLayout needs it to place labels, so measure has to run
     * first.
     */
    int mColumnCount;
    /**
     * Sum of all label heights, used both to choose the column count and to centre the legend
     * vertically.
     */
    int mTotalLabelHeight;
    int mMaxGraphSize;
    int mGraphPadding;

    /**
     * Largest share of the view width the pie may take.
     */
    float mMaxGraphRatio = 0.4f;


    boolean showPercentages = true;

    ImageView mPie;

	public PieChartView(Context context) {
		super(context);
		this.initPieChartView(context);
	}
	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initPieChartView(context);
	}
	
	
	public void initPieChartView(Context context) {
        mTextPaddingRight = util.convertDpToPixel(16, context);
        mTextPaddingBottom = util.convertDpToPixel(4, context);
        mDrawableSize = util.convertDpToPixel(8, context);
        mDrawablePadding = util.convertDpToPixel(4, context);
        mMaxGraphSize = util.convertDpToPixel(192, context);
        mGraphPadding = util.convertDpToPixel(8, context);

    }

    /**
     * Switches labels from percentages to message counts and makes taps on the view toggle between
     * the two.
     */
    public void isMessageGraph() {
        showPercentages = false;
        this.setOnClickListener(this);
    }

    @Override
    public boolean setDatasetCollection(DatasetCollection datasetCollection) {
        if (super.setDatasetCollection(datasetCollection)) {
            processDatasetCollection();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Children are rebuilt from scratch, so the result depends only on the first collection and
     * the current showPercentages flag; a total of 0 would be used as a divisor.
     */
    public void processDatasetCollection(){
        removeAllViews();
        int totalValue = 0;

        for (Dataset dataset : mDatasetCollections.get(0).datasets) {
            totalValue += dataset.data;
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mLabels = new TextView[mDatasetCollections.get(0).datasets.length];


        mPie = new ImageView(getContext());
        // The pie bitmap is always drawn at the largest size, and onMeasure only scales the
        // ImageView holding it.
        int pieWidth = mMaxGraphSize;
        int pieHeight = mMaxGraphSize;

        // Create the pie
        Bitmap bitmap = Bitmap.createBitmap(pieWidth, pieHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF rect = new RectF(mGraphPadding * 2, mGraphPadding * 2, pieWidth - mGraphPadding * 2, pieHeight - mGraphPadding * 2);

        // Slices start at -90 degrees, the top of the circle, and run clockwise in dataset order.
        float runningAngle = -90;
        for (int i = 0; i< mDatasetCollections.get(0).datasets.length; i++) {

        	// Angle of the slice's middle, measured clockwise from the top: the start angle plus
        	// half the sweep, with integer steps; a 25% slice starting at the top gives 45.
        	int halfRunningAngle = (int) ((mDatasetCollections.get(0).datasets[i].data) * 180 / totalValue + (90 + runningAngle));
        	// The slice's rectangle is shifted by mGraphPadding from (padding, padding) toward its
        	// middle angle, so each slice stands out from the centre; at 45 degrees it moves right
        	// and up by about 0.71 of the padding.
        	rect.offsetTo((float) (mGraphPadding * 2 - mGraphPadding * (1 - 1 * Math.sin(Math.PI * halfRunningAngle / 180))),
                    (float) (mGraphPadding * (1 - 1 * Math.cos(Math.PI * halfRunningAngle / 180))));

            canvas.drawArc(rect, runningAngle, mDatasetCollections.get(0).datasets[i].data * 360f / totalValue, true, getPaint(mDatasetCollections.get(0).datasets[i].id));
            canvas.drawArc(rect, runningAngle, mDatasetCollections.get(0).datasets[i].data * 360f / totalValue, true, getStrokePaint(mDatasetCollections.get(0).datasets[i].id));
            
            // Each slice's sweep is its share of 360 degrees, so the slices together close the
            // circle.
            runningAngle += mDatasetCollections.get(0).datasets[i].data * 360f / totalValue;

            // Create the data Square
            Bitmap label = Bitmap.createBitmap(mDrawableSize, mDrawableSize, Bitmap.Config.ARGB_8888);
            Canvas labelCanvas = new Canvas(label);
            // The square is drawn with the same paint keys as the slice, so each label matches its
            // slice's colour.
            labelCanvas.drawRect(0, 0, mDrawableSize, mDrawableSize, getPaint(mDatasetCollections.get(0).datasets[i].id));
            labelCanvas.drawRect(0, 0, mDrawableSize, mDrawableSize, getStrokePaint(mDatasetCollections.get(0).datasets[i].id));

            BitmapDrawable drawable = new BitmapDrawable(getResources(), label);
            drawable.setBounds(0, 0, mDrawableSize, mDrawableSize);

            // Create the text Label
            mLabels[i] = new TextView(getContext());
            if (showPercentages) {
                // Every other label shows its rounded share, at least 1%, and the first label gets
                // what is left of 100, so the shown numbers add up to 100; for data 997, 2 and 1
                // the labels read 98%, 1% and 1%.
                if (i == 0) {
                    int perc = 100;
                    for (int j = 1; j < mDatasetCollections.get(0).datasets.length; j++) {
                        perc -= Math.max(1, Math.round((mDatasetCollections.get(0).datasets[j].data) * 100f / totalValue));
                    }

                    mLabels[i].setText(mDatasetCollections.get(0).datasets[i].label + " - " + perc + "%");
                } else {
                    mLabels[i].setText(mDatasetCollections.get(0).datasets[i].label + " - " + Math.max(1, Math.round((mDatasetCollections.get(0).datasets[i].data) * 100f / totalValue)) + "%");
                }
            } else {
                // In message mode the count comes from a plural resource chosen by the data value,
                // on its own line below the label.
                mLabels[i].setText(mDatasetCollections.get(0).datasets[i].label + "\n - " + getResources().getQuantityString(R.plurals.messages, mDatasetCollections.get(0).datasets[i].data, mDatasetCollections.get(0).datasets[i].data));
            }
            mLabels[i].setGravity(Gravity.CENTER_VERTICAL);

            mLabels[i].setPadding(0, 0, mTextPaddingRight, mTextPaddingBottom);
            mLabels[i].setCompoundDrawables(drawable, null, null, null);
            mLabels[i].setCompoundDrawablePadding(mDrawablePadding);
            mLabels[i].setLayoutParams(params);
            addView(mLabels[i]);
        }
        // The pie is added after all labels, so it is the last child.
        mPie.setImageBitmap(bitmap);
        addView(mPie);
    }

    @Override
    public void onClick(View view) {
        // Each tap flips the label mode and rebuilds every child; before a collection is set only
        // the flag changes.
        showPercentages = !showPercentages;
        if (mDatasetCollections.size() > 0) {
            processDatasetCollection();
        }
    }


	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before a collection is set there are no labels, and the view reserves mMaxGraphSize of
		// height.
		if (mLabels.length == 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, mMaxGraphSize);
            return;
        }

        // determine max label width
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Set the required max pie size
        int size = MeasureSpec.makeMeasureSpec((int) Math.min(width * mMaxGraphRatio, mMaxGraphSize), MeasureSpec.EXACTLY);
        mPie.measure(size, size);

        // Labels may only use the width left beside the pie, which also limits how many columns
        // fit.
        int labelWidthSpec = MeasureSpec.makeMeasureSpec(width - mPie.getMeasuredWidth(), MeasureSpec.AT_MOST);
        int labelHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        mMaxLabelWidth = 0;
        for (int i = 0; i < mLabels.length; i++) {
            mLabels[i].measure(labelWidthSpec, labelHeightSpec);
            mMaxLabelWidth = Math.max(mMaxLabelWidth, mLabels[i].getMeasuredWidth());
        }

        if (mMaxLabelWidth == 0) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, mMaxGraphSize);
            return;
        }

        // At least one column is used, even when the widest label is wider than the space left.
        int maxColumnCount = Math.max(1, (width - mPie.getMeasuredWidth()) / mMaxLabelWidth);

        // determine column count by finding a number of colums that fills the height
        // best without making the height greater than the original size
        mColumnCount = 1;

        int mode = MeasureSpec.getMode(heightMeasureSpec);
        mTotalLabelHeight = 0;
        for (int i = 0; i < mLabels.length; i ++) {
            mTotalLabelHeight += mLabels[i].getMeasuredHeight();
        }

        // With an exact height, counts are tried from maxColumnCount down to 2 and the first whose
        // stacked height fits is kept; when none fits, maxColumnCount remains.
        if (mode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            mColumnCount = maxColumnCount;
            for (int i = maxColumnCount; i > 1; i--) {
                int desiredHeight = (int) Math.ceil(mTotalLabelHeight / (i));
                if (desiredHeight < height) {
                    mColumnCount = i;
                    break;
                }
            }
        } else {
            // Otherwise the height is at least the pie's, and the fewest columns whose stack, less
            // one bottom padding, fits are chosen; for a total label height of 300, padding 8 and
            // height 200, one column gives 292 and two give 142, so two columns are used.
            height = Math.max(MeasureSpec.getSize(heightMeasureSpec), mPie.getMeasuredHeight());
            int desiredHeight = 0;
            for (int i = 0; i < maxColumnCount; i ++){
                desiredHeight = (int) Math.ceil((mTotalLabelHeight / (i + 1)) - mTextPaddingBottom);
                mColumnCount = i + 1;
                if (desiredHeight < height) {
                    break;
                }
            }
            // If even the largest count does not fit, the view grows to the legend's height.
            height = Math.max(height, desiredHeight);
        }

        setMeasuredDimension(width, height);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mPie == null || mLabels.length <= 0) {
            return;
        }

        // The pie is placed at the left edge and centred vertically; its bottom uses the measured
        // width, which equals the height because the pie is measured square.
        mPie.layout(0, (b - t - mPie.getMeasuredHeight()) / 2,
                mPie.getMeasuredWidth(), (b - t - mPie.getMeasuredWidth()) / 2 + mPie.getMeasuredHeight());


        int labelXStart = mPie.getMeasuredWidth();
        // The labels start so that the height of one column is vertically centred.
        int labelYStart = (b - t - mTotalLabelHeight / mColumnCount) / 2;

        for (int i = 0; i < mLabels.length; i++) {
            // Labels fill the grid row by row: with 3 columns, label 4 is in column 1 of row 1.
            int x = i % mColumnCount;
            int y = i / mColumnCount;
            // Every column has the width of the widest label, so columns stay aligned.
            mLabels[i].layout(mMaxLabelWidth * x + labelXStart, labelYStart,
                    mMaxLabelWidth * (x + 1) +  labelXStart, labelYStart + mLabels[i].getMeasuredHeight());
            // The next row starts below this one once its columns are filled.
            if ((i + 1) / mColumnCount > y) {
                // The row advances by the height of the row's last label, so rows are assumed to
                // hold labels of equal height.
                labelYStart += mLabels[i].getMeasuredHeight();
            }
        }
    }
}
