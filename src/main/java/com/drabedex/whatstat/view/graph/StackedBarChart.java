/*
 * Draws one horizontal bar split into segments, one per dataset of the first collection, each
 * sized by its share of the total, with a legend of labels wrapped into rows above it. Setting a
 * collection rebuilds the legend TextViews and precomputes each segment's path, percentage text
 * and paint into mBar; an inner View added as the last child draws them. onMeasure and onLayout
 * wrap the legend by the current width and treat the last child as the bar view. Paints come from
 * a static map keyed by dataset label, so a label keeps its paint across charts.
 */
package com.drabedex.whatstat.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.database.DatasetCollection;

import java.util.HashMap;

public class StackedBarChart extends com.drabedex.whatstat.baseview.ChartView {
    /**
     * Chooses which end drawPartiallyRoundRect rounds: FIRST rounds the left corners, LAST the
     * right ones.
     */
    public enum BARSTYLE {FIRST, LAST}

    /**
     * Static, so a label keeps the same paint across every chart. Each new label takes the next
     * paint of mGraph, starting over after color.length * 5 distinct labels.
     */
    static HashMap<String, Paint> mUserPaint = new HashMap<String, Paint>();
    /**
     * mTextSize sets the size of both percentage paints; mValueSize only shifts the text baseline.
     */
    private float mTextSize = 20f;
    private float mLabelSize = 15f;
    private float mValueSize = 20f;
    private int mLegendPaddingBottom = 30;
    private int mLegendPaddingLeft = 0;
    private int mLegendPaddingRight = 0;
    private int mLegendLabelPaddingBottom = 5;
    private int mLegendLabelMinPaddingRight = 10;
    /**
     * Only subtracted from the width the segments share; segment x coordinates still start at 0
     * inside the bar view.
     */
    private int mStackedBarPaddingLeft = 15;
    private int mStackedBarPaddingRight = 15;
    private float mBarHeight = 40f;
    /**
     * Gap between adjacent segments, taken (n - 1) times from the shared width for n segments.
     */
    private float mBarPaddingRight = 5f;
    private int mBarRadius = 20;
    /**
     * Sum of the first collection's data, the divisor for every segment width and percentage.
     */
    private int mTotalValue;
    /**
     * Shared pool that getUserPaint hands out by label.
     */
    private Paint[] mGraph;
    private Paint mValueTextWhite;
    private Paint mValueTextBlack;
    /**
     * Null until the first initDataSets, which ChartView checks before drawing.
     */
    private Bar[] mBar;

    public StackedBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStackedBarChartView(context, attrs);
    }

    public void initStackedBarChartView(Context context, AttributeSet attrs) {
        int[] color = getResources().getIntArray(R.array.Graph);
        // Five paints per resource color; entry i gets color i % color.length, so colors repeat
        // every color.length entries while the Paint objects stay distinct.
        mGraph = new Paint[color.length * 5];
        for (int i = 0; i < color.length * 5; i++) {
            mGraph[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            mGraph[i].setStyle(Style.FILL);
            mGraph[i].setStrokeWidth(5f);
            mGraph[i].setStrokeJoin(Join.ROUND);
            mGraph[i].setStrokeCap(Cap.ROUND);
            mGraph[i].setColor(color[i % color.length]);
        }

        mValueTextWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueTextWhite.setTextSize(mTextSize);
        mValueTextWhite.setColor(Color.WHITE);
        mValueTextWhite.setFakeBoldText(true);

        mValueTextBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueTextBlack.setTextSize(mTextSize);
        mValueTextBlack.setColor(0xFF5D5D5D);
        mValueTextBlack.setFakeBoldText(true);
    }

    @Override
    public boolean setDatasetCollection(DatasetCollection datasetCollection) {
        // Legend and segments are rebuilt only when the base class accepts the collection.
        if (super.setDatasetCollection(datasetCollection)) {
            initDataSets();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects mDatasetCollections to hold at least one collection and reads only index 0; segment
     * widths use getWidth() at the time of the call.
     */
    protected void initDataSets() {
        // Clears old labels and the old bar view so the child order is always labels first, bar
        // view last.
        removeAllViews();
        mTotalValue = 0;

        for (int i = 0; i < mDatasetCollections.get(0).datasets.length; i++) {
            TextView textView = new TextView(getContext());
            textView.setText(mDatasetCollections.get(0).datasets[i].longlabel);
            ShapeDrawable drawable = new ShapeDrawable();
            textView.setCompoundDrawables(drawable, null, null, null);
            addView(textView);
            mTotalValue += mDatasetCollections.get(0).datasets[i].data;
        }

        float currentGraphPosition = 0;
        float graphLength = getWidth() - getPaddingLeft() - getPaddingRight() - mStackedBarPaddingLeft
                - mStackedBarPaddingRight;
        mBar = new Bar[mDatasetCollections.get(0).datasets.length];
        for (int i = 0; i < mDatasetCollections.get(0).datasets.length; i++) {
            // For example, graphLength 400 with data 1, 1, 2 gives graphWidth 390 and widths 97.5,
            // 97.5, 195, with lefts at 0, 102.5 and 205.
            float graphWidth = graphLength - (mDatasetCollections.get(0).datasets.length - 1) * mBarPaddingRight;
            float currentGraphWidth = (mDatasetCollections.get(0).datasets[i].data * graphWidth) / mTotalValue;

            // get bar
            RectF rect = new RectF();
            rect.top = 0;
            rect.bottom = rect.top + mBarHeight;
            rect.left = currentGraphPosition;
            rect.right = currentGraphPosition + currentGraphWidth;
            currentGraphPosition += mBarPaddingRight + currentGraphWidth;
            mBar[i] = new Bar();
            mBar[i].bar = new Path();
            mBar[i].bar.addRect(rect, Path.Direction.CW);

            // A lone segment is rounded on all corners; otherwise only the outer ends are rounded
            // and middle segments stay square.
            if (mDatasetCollections.get(0).datasets.length == 1) {
                mBar[i].bar = new Path();
                mBar[i].bar.addRoundRect(rect, mBarRadius, mBarRadius, Path.Direction.CW);
            } else {
                if (i == 0) {
                    mBar[i].bar = drawPartiallyRoundRect(rect, mBarRadius, mBarRadius, BARSTYLE.FIRST);
                } else if (i == mDatasetCollections.get(0).datasets.length - 1) {
                    mBar[i].bar = drawPartiallyRoundRect(rect, mBarRadius, mBarRadius, BARSTYLE.LAST);
                } else {
                    mBar[i].bar = new Path();
                    mBar[i].bar.addRect(rect, Path.Direction.CW);
                }
            }

            // get value
            int perc = Math.round((mDatasetCollections.get(0).datasets[i].data * 100) / mTotalValue);
            // For example, data 1 of a total of 3 gives "33%".
            String value = Integer.toString(perc) + "%";
            // The text is kept only when it fits inside the segment; both value paints share size
            // and boldness, so measuring with one serves for either.
            if (rect.width() > mValueTextBlack.measureText(value)) {
                mBar[i].value = value;
                mBar[i].valueX = rect.centerX() - (mValueTextBlack.measureText(value) / 2);
                // Centers the text vertically: with the bar spanning 0 to 40 the baseline is 20 +
                // 10 = 30.
                mBar[i].valueY = rect.centerY() + (mValueSize / 2);
            }

            // get paint
            mBar[i].paint = getUserPaint(mDatasetCollections.get(0).datasets[i].label);
        }

        // Must stay the last child, since measuring and layout loops stop one child short of the
        // end and treat this one as the bar.
        addView(new ChartView(getContext()));

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // The measured width is fixed at 540 whatever the width spec asks for.
        int measureWidth = 540;

        // Dataset Sets
        int measureHeight = getPaddingTop();
        // Starting at minus the gap lets the first label of a row add no gap: -10 + 10 + w = w.
        int rowWidth = -mLegendLabelMinPaddingRight;
        for (int i = 0; i < getChildCount() - 1; i++) {
            // Wraps against getWidth(), the width from the last layout; for example, with 300 free
            // and labels 120, 100, 90 the row reaches 230, then 330 breaks it, giving two rows.
            if (rowWidth + mLegendLabelMinPaddingRight + getChildAt(i).getMeasuredWidth() > getWidth()
                    - getPaddingLeft() - getPaddingRight() - mLegendPaddingLeft - mLegendPaddingRight) {
                rowWidth = -mLegendLabelMinPaddingRight;
                // Every row counts the first label's height, so labels are assumed to share one
                // height.
                measureHeight += getChildAt(0).getMeasuredHeight() + mLegendLabelPaddingBottom;
            }
            rowWidth += mLegendLabelMinPaddingRight + getChildAt(i).getMeasuredWidth();
        }
        // The last row of labels, when there are any.
        if (getChildCount() > 1) {
            measureHeight += getChildAt(0).getMeasuredHeight() + mLegendLabelPaddingBottom;
        }

        // Graph
        measureHeight += mLegendPaddingBottom + mBarHeight + getPaddingBottom();

        // Total height is top padding, legend rows with their bottom padding, the 30 legend gap,
        // the 40 bar and bottom padding.
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Before any data is set there are no children to place.
        if (getChildCount() == 0) {
            return;
        }

        // Dataset Sets
        int measureWidth = 0;
        // First pass finds the widest row, gaps included, using the same wrapping rule as
        // onMeasure.
        int rowWidth = -mLegendLabelMinPaddingRight;
        for (int i = 0; i < getChildCount() - 1; i++) {
            if (rowWidth + mLegendLabelMinPaddingRight + getChildAt(i).getMeasuredWidth() > getWidth()
                    - getPaddingLeft() - getPaddingRight() - mLegendPaddingLeft - mLegendPaddingRight) {
                measureWidth = Math.max(measureWidth, rowWidth);
                rowWidth = -mLegendLabelMinPaddingRight;
            }
            rowWidth += mLegendLabelMinPaddingRight + getChildAt(i).getMeasuredWidth();
        }
        measureWidth = Math.max(measureWidth, rowWidth);

        int rowTop = getPaddingTop();
        int labelX = 0;
        int laidOutCount = 0;
        rowWidth = 0;
        int rowLabelCount = 0;
        // Second pass sums label widths without gaps and breaks a row when the next label would
        // pass the widest row's width, then lays out the finished row.
        for (int i = 0; i < getChildCount() - 1; i++) {
            // A row can break once it holds a label.
            if (rowLabelCount > 0) {
                if (rowWidth + getChildAt(i).getMeasuredWidth() > measureWidth - getPaddingLeft() - getPaddingRight()
                        - mLegendPaddingLeft - mLegendPaddingRight) {
                    // Spreads the spare width evenly between a row's labels so the row fills the
                    // widest row. For example, widest row 300 with labels of 100 and 80 gives a
                    // 120 gap. A row of one label has no gap.
                    int xOffset = rowLabelCount > 1 ? (measureWidth - rowWidth) / (rowLabelCount - 1) : 0;
                    // Centers the block of widest-row width within this view.
                    labelX = (getWidth() - measureWidth) / 2;

                    for (int j = laidOutCount; j < laidOutCount + rowLabelCount; j++) {
                        getChildAt(j).layout(labelX, rowTop,
                                labelX + getChildAt(j).getMeasuredWidth(),
                                rowTop + getChildAt(j).getMeasuredHeight());
                        labelX += getChildAt(j).getMeasuredWidth() + xOffset;
                    }

                    rowTop += getChildAt(0).getMeasuredHeight();
                    laidOutCount += rowLabelCount;
                    rowLabelCount = 0;
                    rowWidth = 0;
                }
            }
            rowLabelCount++;
            rowWidth += getChildAt(i).getMeasuredWidth();
        }

        if (!(rowWidth == -mLegendLabelMinPaddingRight)) {
            labelX = (getWidth() - measureWidth) / 2;
            // The final row holds the last rowLabelCount labels just before the bar view. Its
            // labels use the fixed minimum gap and are not justified.
            for (int i = getChildCount() - rowLabelCount - 1; i < getChildCount() - 1; i++) {
                getChildAt(i).layout(labelX, rowTop,
                        labelX + getChildAt(i).getMeasuredWidth(),
                        rowTop + getChildAt(i).getMeasuredHeight());
                labelX += getChildAt(i).getMeasuredWidth() + mLegendLabelMinPaddingRight;
            }
            // The bar goes below the final row, when that row holds labels.
            if (rowLabelCount > 0) {
                rowTop += getChildAt(0).getMeasuredHeight();
            }
        }

        // Graph
        rowTop += mLegendPaddingBottom;
        // The bar view sits at the left padding with the size measureChildren gave it from this
        // view's own specs.
        View chartView = getChildAt(getChildCount() - 1);
        chartView.layout(getPaddingLeft(), rowTop, getPaddingLeft()
                        + chartView.getMeasuredWidth(), rowTop + chartView.getMeasuredHeight()
        );
    }

    /**
     * Builds a segment outline with two rounded corners on one end and square corners on the
     * other, relying on arcTo drawing a line from the current point to each arc's start.
     */
    protected Path drawPartiallyRoundRect(RectF rect, int rx, int ry, BARSTYLE barStyle) {
        RectF pathRect = new RectF();
        Path path = new Path();
        float startAngle = 0;
        // The corner box is twice each radius, so an arc in it has radius rx by ry.
        int hRadius = rx * 2;
        int vRadius = ry * 2;
        pathRect.bottom = vRadius;
        pathRect.right = hRadius;

        // Corner box positions as fractions of the free width and height: index 0 bottom-left, 1
        // top-left, 2 top-right, 3 bottom-right.
        int[] bx = {0, 0, 1, 1};
        int[] by = {1, 0, 0, 1};
        // Points for the FIRST walk: edge fraction plus a multiple of the corner box size.
        int[] bWidth = {0, 0, 0, 0, 1, 1, 1, 1};
        int[] bArcWidth = {1, 0, 0, 1, -1, 0, 0, -1};
        int[] bHeight = {1, 1, 0, 0, 0, 0, 1, 1};
        int[] bArcHeight = {0, -1, 1, 0, 0, 1, -1, 0};

        switch (barStyle) {
            case FIRST:
                // FIRST starts at (left + 2rx, bottom), arcs through the bottom-left box to the
                // left edge, climbs it, arcs through the top-left box to (left + 2rx, top), then
                // runs square to the top-right and bottom-right corners; the fill closes the path.
                path.moveTo(rect.left + bWidth[0] * rect.width() + bArcWidth[0] * hRadius, rect.top + bHeight[0] *
                                rect.height() + bArcHeight[0] * vRadius
                );
                for (int i = 1; i < 4; i++) {
                    if (i % 2 == 1) {
                        int target = i / 2;
                        pathRect.offsetTo(rect.left + bx[target] * (rect.width() - hRadius), rect.top + by[target]
                                * (rect.height() - vRadius));
                        // Each arc sweeps 90 degrees, starting 90 degrees past the last one,
                        // matching the corner reached.
                        startAngle += 90;
                        path.arcTo(pathRect, startAngle, 90);
                    }
                    path.lineTo(rect.left + bWidth[i] * rect.width() + bArcWidth[i] * hRadius, rect.top + bHeight[i] *
                                    rect.height() + bArcHeight[i] * vRadius
                    );
                }

                path.lineTo(rect.left + rect.width(), rect.top);
                path.lineTo(rect.left + rect.width(), rect.top + rect.height());
                break;
            case LAST:
                // LAST runs up the square left edge, arcs through the top-right box from 270
                // degrees and the bottom-right box from 360, then returns along the bottom to the
                // start.
                startAngle = 180;
                path.moveTo(rect.left, rect.top + rect.height());
                path.lineTo(rect.left, rect.top);

                for (int i = 4; i < 8; i++) {
                    if (i % 2 == 1) {
                        int target = i / 2;
                        pathRect.offsetTo(rect.left + bx[target] * (rect.width() - hRadius), rect.top + by[target]
                                * (rect.height() - vRadius));
                        startAngle += 90;
                        path.arcTo(pathRect, startAngle, 90);
                    }
                }
                path.lineTo(rect.left, rect.top + rect.height());
                break;
        }

        return path;
    }

    /**
     * A new label takes the next pool entry by map size: the first label gets entry 0, the second
     * entry 1, and so on, wrapping after mGraph.length labels.
     */
    protected Paint getUserPaint(String user) {
        Paint userPaint;
        if (mUserPaint.containsKey(user)) {
            userPaint = mUserPaint.get(user);
        } else {
            userPaint = mGraph[mUserPaint.size() % mGraph.length];
            mUserPaint.put(user, userPaint);
        }
        return userPaint;
    }

    protected Paint getContrastingPaint(Paint paint) {
        int color = paint.getColor();
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        // Weighted brightness: white gives 255 and yellow gives 225, both above 200, so they get
        // grey text; pure red gives 76 and gets white text.
        if (((r * 299) + (g * 587) + (b * 114)) / 1000 > 200) {
            return mValueTextBlack;
        } else {
            return mValueTextWhite;
        }
    }

    /**
     * One precomputed segment: its outline, fill paint, and optional percentage text with its
     * baseline position.
     */
    private class Bar {
        Path bar;
        Paint paint;
        String value;
        float valueX;
        float valueY;
    }

    private class ChartView extends View {

        public ChartView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Segments are drawn in order, each in its label's paint, with text in the grey or
            // white paint that contrasts with that fill.
            if (mBar != null) {
                for (Bar bar : mBar) {
                    canvas.drawPath(bar.bar, bar.paint);
                    if (bar.value != null) {
                        canvas.drawText(bar.value, bar.valueX, bar.valueY, getContrastingPaint(bar.paint));
                    }
                }
            }
        }
    }
}
