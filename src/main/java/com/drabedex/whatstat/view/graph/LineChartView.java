/*
 * Draws one or more numeric series as a line chart with a faint fill, a Y grid in four steps, X
 * labels thinned to fit, an optional legend, and a box listing each series' value at a touched
 * point. Data enters through setDatasetCollection; initDatasetCollections computes a rounded top
 * value and then, once the view has a size, prepareDraw turns the series into Paths and places the
 * child views by hand, because onLayout does nothing. Four children share this state: LineChart
 * draws grid, labels and lines and handles gestures, LegendView draws Y labels and legend,
 * SelectionboxView draws the picked values, and a TextView marks the peak via findTopValue.
 * mSelectedI, set by the gestures, links touch handling to the selection box drawing.
 */
package com.drabedex.whatstat.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.ChartView;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.util.util;

/**
 * Hosts its children itself: each is added once in initLineChartView and placed in prepareDraw,
 * initSelectionbox or findTopValue rather than in the layout pass.
 */
public class LineChartView extends ChartView {

	/**
	 * Top value of the line graph
	 */
	private int mTopValue;
	/**
	 * Largest raw data value over all collections; at zero, prepareDraw builds no Y axis labels.
	 */
	private int mMaxValue = 0;

	private LineChart mChartView;
	private LegendView mLegendView;
	private TextView mHighLightView;
	private SelectionboxView mSelectionboxView;

	private Paint mTextLabel;
	private Paint mTextLabelWhite;
	private Paint mTextHeader;

	private Paint mGridText;
	private Paint mGridLine;
	private Paint mBlackLine;
	/**
	 * Two paints per resource color: the first half solid, the second half dashed.
	 */
	private Paint[] mGraphLine;
	private Paint[] mFill;

	private Graph[] mGraph;

	private String[] mDataLabel;

	private LegendLabel[] mLegendLabel;

	private Label[] mLabel;

	private Path mGrid;

	/**
	 * Horizontal pixels between neighbouring points, so the first point sits at 0 and the last at
	 * mGraphWidth.
	 */
	private float mDatawidth;
	private float mGraphWidth;
	private float mGraphHeight;
	/**
	 * Top of the plot area, below the legend when one is shown.
	 */
	private float mGraphY;
	private float mGraphX;

	private float mLabelSize;

	private float mLegendPaddingTop;
	private float mLegendPaddingLeft;
	private float mLegendPaddingBottom;
	private float mLegendLabelPaddingBottom;
	private float mLegendLabelPaddingRight;

	private float mSelectionboxPaddingTop;
	private float mSelectionboxPaddingLeft;
	/**
	 * The initializer is replaced by a dp-based value in initLineChartView.
	 */
	private float mSelectionboxPaddingRight = 20;
	private float mSelectionboxPaddingBottom;
	private float mSelectionboxLabelPaddingLeft;
	private float mSelectionboxLabelPaddingBottom;

	private float mSelectionboxX;
	private float mSelectionboxY;

	/**
	 * Pixels per data unit: value v is drawn at mGraphY + mGraphHeight - v * mYFactor.
	 */
	private float mYFactor;
	private int mMinHeight;

	private float mTextSize;

	private int mGraphStrokeWidth;

	private float mLabelPaddingRight;

	private float mDotRadius;

	/**
	 * Index of the selected point in every collection, or -1 when nothing is selected; gestures
	 * set it and SelectionboxView reads it.
	 */
	private int mSelectedI = -1;

	public LineChartView(Context context) {
		super(context);
		initLineChartView(context);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLineChartView(context);
	}

	/**
	 * initializes all components
	 */
	public void initLineChartView(Context context) {
		mMinHeight = util.convertDpToPixel(180, context);
		mTextSize = util.convertDpToPixel(14, context);
		mLabelSize = util.convertDpToPixel(10, context);
		mLegendPaddingTop = util.convertDpToPixel(8, context);
		mLegendPaddingLeft = util.convertDpToPixel(12, context);
		mLegendPaddingBottom = util.convertDpToPixel(12, context);
		mLegendLabelPaddingBottom = util.convertDpToPixel(4, context);
		mLegendLabelPaddingRight = util.convertDpToPixel(8, context);

		mSelectionboxPaddingTop = util.convertDpToPixel(5, context);
		mSelectionboxPaddingLeft = util.convertDpToPixel(15, context);
		mSelectionboxPaddingRight = util.convertDpToPixel(20, context);
		mSelectionboxPaddingBottom = util.convertDpToPixel(15, context);
		mSelectionboxLabelPaddingLeft = util.convertDpToPixel(15, context);
		mSelectionboxLabelPaddingBottom = util.convertDpToPixel(5, context);
		mGraphStrokeWidth = util.convertDpToPixel(3, context);
		mLabelPaddingRight = util.convertDpToPixel(10, context);

		mDotRadius = util.convertDpToPixelFloat(3, context);

		mGridLine = new Paint();
		mGridLine.setStyle(Style.STROKE);
		mGridLine.setStrokeWidth(1);
		mGridLine.setColor(0xffd7d7d7);
		mGridText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridText.setColor(0xFF888888);
		mGridText.setTextSize(mLabelSize);

		mTextLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextLabel.setColor(0xFF000000);
		mTextLabel.setTextSize(mLabelSize);
		mTextLabelWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextLabelWhite.setColor(0xFFFFFFFF);
		mTextLabelWhite.setTextSize(mLabelSize);

		mTextHeader = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextHeader.setColor(0xFF000000);
		mTextHeader.setTextSize(mLabelSize);
		mTextHeader.setFakeBoldText(true);

		mBlackLine = new Paint();
		mBlackLine.setColor(0xff000000);

		// Get the colors for the graph
		int[] color = getResources().getIntArray(R.array.Graph);
		mGraphLine = new Paint[color.length * 2];
		for (int i = 0; i < color.length * 2; i++) {
			mGraphLine[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			mGraphLine[i].setStyle(Style.STROKE);
			mGraphLine[i].setStrokeWidth(mGraphStrokeWidth);
			mGraphLine[i].setStrokeCap(Cap.ROUND);
			mGraphLine[i].setColor(color[i % color.length]);
			// i / color.length is 0 for the first half and 1 for the second, so only the second
			// half gets the 10-on, 20-off dash.
			switch (i / color.length) {
			case 1:
				mGraphLine[i].setPathEffect(new DashPathEffect(new float[] { 10f, 20f }, 0));
				break;
			case 2:
				mGraphLine[i].setPathEffect(new DashPathEffect(new float[] { 10f, 10f }, 0));
				break;
			}
		}
		mFill = new Paint[color.length * 2];
		for (int i = 0; i < color.length * 2; i++) {
			mFill[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			mFill[i].setStyle(Style.FILL);
			// The mask keeps only the low four bits of the alpha byte, so an opaque line color
			// gives a fill with alpha 0x0F, a faint tint of the same hue.
			mFill[i].setColor(mGraphLine[i].getColor() & 0xfffffff);
		}

		mTextLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextLabel.setTextSize(mLabelSize);
		mTextLabel.setColor(0xFF000000);

		// The chart is added first, so the legend, peak marker and selection box added after it
		// are drawn over it.
		mChartView = new LineChart(getContext());
		addView(mChartView);
		mLegendView = new LegendView(getContext());
		addView(mLegendView);
		mHighLightView = new TextView(getContext());
		mHighLightView.setTextColor(0xffffffff);
		addView(mHighLightView);
		mSelectionboxView = new SelectionboxView(getContext());
		addView(mSelectionboxView);
	}

	@Override
	public boolean setDatasetCollection(DatasetCollection datasetCollection) {
		if (super.setDatasetCollection(datasetCollection)) {
			// A line needs at least two points: prepareDraw divides the width by the point count
			// minus one, so a one-point collection instead empties mDatasetCollections.
			if (datasetCollection.datasets.length > 1)
				initDatasetCollections();
			else
				mDatasetCollections.clear();
		} else {
			// When the superclass rejects the collection, nothing here is recomputed.
			return false;
		}
		return true;
	}

	@Override
	public void clearDatasetCollections() {
		super.clearDatasetCollections();
		// With mGraph null, LegendView and LineChart skip drawing until prepareDraw runs again.
		mGraph = null;
		mDataLabel = null;
		mLegendLabel = null;
	}

	/**
	 * initializes everything that has to do with the data
	 */
	protected void initDatasetCollections() {
		// Indices from the previous data may not exist in the new data, so any selection is
		// dropped.
		mSelectedI = -1;

		mMaxValue = 0;
		for (DatasetCollection stats : mDatasetCollections)
			for (Dataset data : stats.datasets)
				mMaxValue = Math.max(mMaxValue, data.data);

		mTopValue = mMaxValue;
		// The top becomes a multiple of 4, so the four grid labels stay whole numbers, coarsened
		// by tens and then fives. Example: max 37 gives roundUp(37, 4) = 10, then roundUp(10, 5) =
		// 2 with factor 20, so the top is 40; max 1000 gives 250, then 25 with factor 40, then 5
		// with factor 200, so the top is 1000. A max of 0 gives a top of 0.
		int factor = 4;
		mTopValue = roundUp(mTopValue, 4);
		while (mTopValue > 100) {
			mTopValue = roundUp(mTopValue, 10);
			factor *= 10;
		}
		if (mTopValue > 5) {
			mTopValue = roundUp(mTopValue, 5);
			factor *= 5;
		}
		mTopValue *= factor;

		requestLayout();
		// Called directly so the paths are rebuilt for the new data when the view already has a
		// size, without waiting for a size change.
		onSizeChanged(getWidth(), getHeight(), 0, 0);

		// Both children draw from the rebuilt state, so both are redrawn.
		mChartView.invalidate();
		mLegendView.invalidate();
	}

	/**
	 * Marks the highest point over all collections with the highlight TextView. Strict > keeps the
	 * first of equal peaks and ignores values of zero or less, so with no positive value the
	 * marker is left as it was. Its position uses mGraphY, mGraphHeight, mYFactor and mDatawidth,
	 * so it only fits the chart after prepareDraw has run.
	 */
	@Override
	public void findTopValue() {
		int numOfTopI = -1;
		int numOfTopJ = -1;
		int numOfTopValue = 0;
		for (int i = 0; i < mDatasetCollections.size(); i++)
			for (int j = 0; j < mDatasetCollections.get(i).datasets.length; j++)
				if (mDatasetCollections.get(i).datasets[j].data > numOfTopValue) {
					numOfTopValue = mDatasetCollections.get(i).datasets[j].data;
					numOfTopI = i;
					numOfTopJ = j;
				}
		if (numOfTopI != -1) {
			mHighLightView.setVisibility(VISIBLE);
			mHighLightView.setText(mDatasetCollections.get(numOfTopI).datasets[numOfTopJ].longlabel);
			mHighLightView.setBackgroundResource(R.drawable.background_indicator);
			// Measured unbounded in both directions so the view reports its natural text size,
			// which sets the marker width.
			mHighLightView.measure(MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
					0, MeasureSpec.UNSPECIFIED));
			int width = mHighLightView.getMeasuredWidth();
			mSelectionboxY = mGraphY + mGraphHeight - mDatasetCollections.get(numOfTopI).datasets[numOfTopJ].data * mYFactor;
			// Starts 10px left of the top point, clamped so the highlight fits the view. The
			// highlight starts at this x and extends rightward.
			mSelectionboxX = Math.min(getWidth() - width, Math.max(0, numOfTopJ * mDatawidth - 1 * 10));
			mHighLightView.layout((int) mSelectionboxX, (int) mSelectionboxY, (int) mSelectionboxX + width, (int) (mSelectionboxY + mHighLightView.getMeasuredHeight()));
			mHighLightView.invalidate();
			mHighLightView.requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is taken as offered in every mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Only an exact height is obeyed; otherwise the chart takes the offered size but no less
		// than 180dp, which also covers an unspecified size of 0.
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = Math.max(mMinHeight, heightSize);
		}

		setMeasuredDimension(width, height);

	}

	/**
	 * Left empty: the children are positioned by prepareDraw, initSelectionbox and findTopValue
	 * instead.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(getWidth(), getHeight(), oldw, oldh);

		// Paths are rebuilt only with a real size and at least two points in the first collection,
		// which prepareDraw needs for its point spacing.
		if (getWidth() > 0 && getHeight() > 0) {
			if (mDatasetCollections.size() > 0 && mDatasetCollections.get(0).datasets.length > 1)
				prepareDraw();
		}
	}

	/**
	 * @param x
	 * @param multiple
	 * @return ceiling of x / multiple
	 */
	public static int roundUp(int x, int multiple) {
		// A zero multiple yields 0 rather than an ArithmeticException.
		if (multiple == 0) {
			return 0;
		}
		// Example: roundUp(37, 4) = (37 + 3) / 4 = 10.
		return (x + multiple - 1) / multiple;
	}

	/**
	 * prepares everything for the graph to be drawn
	 */
	private void prepareDraw() {

		// Horizontal size for each data point
		mGraphWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Example: 300px of width and 7 points give 50px per step, putting point 6 at 300.
		mDatawidth = mGraphWidth / (mDatasetCollections.get(0).datasets.length - 1);

		// A legend is built when forced or when there are several collections, and it pushes the
		// plot area down below its last row.
		if (mForceLegend || mDatasetCollections.size() > 1) {
			// Prepare positions for the legend labels
			float labelWidth;
			float x = getPaddingLeft() + mLegendPaddingLeft;
			float y = getPaddingTop() + mLegendPaddingTop + mTextSize;

			mLegendLabel = new LegendLabel[mDatasetCollections.size()];
			for (int i = 0; i < mDatasetCollections.size(); i++) {
				mLegendLabel[i] = new LegendLabel();
				mLegendLabel[i].label = mDatasetCollections.get(i).name;

				// Check if label is still inside the graph, else put it in the next line
				labelWidth = mTextLabel.measureText(mLegendLabel[i].label) + 3 * mLegendLabelPaddingRight;
				// Each entry takes its text width plus three paddings: one for the indicator line,
				// one gap before the text and one after it.
				if (x + labelWidth > mGraphWidth) {
					x = getPaddingLeft() + mLegendPaddingLeft;
					y += mTextSize + mLegendLabelPaddingBottom;
				}

				// Create the Line Indicator for the legend
				mLegendLabel[i].indicator = new Path();
				// The indicator sits a third of the text size above the text baseline.
				mLegendLabel[i].indicator.moveTo(x, y - mTextSize / 3);
				mLegendLabel[i].indicator.lineTo(mLegendLabelPaddingRight + x, y - mTextSize / 3);

				// Set the label position
				mLegendLabel[i].x = x + 2 * mLegendLabelPaddingRight;
				mLegendLabel[i].y = y;
				x += mTextLabel.measureText(mLegendLabel[i].label) + 3 * mLegendLabelPaddingRight;
			}
			// The extra mLabelSize leaves room above the top grid line for the top Y label.
			mGraphY = y + mLegendPaddingBottom + mLabelSize;
		} else {
			// Without a legend the plot starts just low enough for the top Y label and a dot's
			// radius.
			mGraphY = getPaddingTop() + mDotRadius + mLabelSize;
		}

		mGraphX = getPaddingLeft();
		// Graph height is the total height minus:
		// - the graph top (padding top, legend)
		// - padding bottom
		// - graph bottom padding (a little bit large to allow all data labels below graph)
		mGraphHeight = (float) (getHeight() - mGraphY - getPaddingBottom() - 1.5 * mLabelSize);
		// With every value zero the top is zero too, and the points lie on the bottom line.
		mYFactor = mTopValue > 0 ? mGraphHeight / mTopValue : 0;

		// Every collection is spaced with mDatawidth from the first collection's length, so point
		// j of each lands at the same x.
		mGraph = new Graph[mDatasetCollections.size()];
		for (int i = 0; i < mDatasetCollections.size(); i++) {
			// Creating the graph
			mGraph[i] = new Graph();
			mGraph[i].graph = new Path();
			for (int j = 0; j < mDatasetCollections.get(i).datasets.length; j++) {
				float dataX = j * mDatawidth;
				// The end points move inward by half a dot radius, 1.5dp, which equals half the
				// 3dp stroke width, so the round caps stay inside the clip at the plot edges.
				if (j == 0) {
					dataX += mDotRadius / 2;
				} else if (j == mDatasetCollections.get(i).datasets.length - 1) {
					dataX -= mDotRadius / 2;
				}
				float dataY = mGraphY + mGraphHeight - mDatasetCollections.get(i).datasets[j].data * mYFactor;
				if (j == 0) {
					mGraph[i].graph.moveTo(dataX, dataY);
				} else {
					mGraph[i].graph.lineTo(dataX, dataY);
				}
			}

			// Prepare fill for under graph
			// from bottom right to bottom left
			mGraph[i].fill = new Path(mGraph[i].graph);
			// The copy is taken before the dots are added, so the fill holds only the line; it
			// closes to the bottom right, the bottom left and back up to the first value at x 0.
			mGraph[i].fill.lineTo(mGraphWidth, mGraphY + mGraphHeight);
			mGraph[i].fill.lineTo(0, mGraphY + mGraphHeight);
			mGraph[i].fill.lineTo(0, mGraphY + mGraphHeight - mDatasetCollections.get(i).datasets[0].data * mYFactor);

			// Dots mark only interior points and only when neighbours are more than 2.5 radii
			// apart; drawn with the stroke paint they appear as rings. Example: a 3px radius needs
			// more than 7.5px between points.
			if (mDatawidth > mDotRadius * 2.5) {
				for (int j = 1; j < mDatasetCollections.get(i).datasets.length - 1; j++) {
					float dataX = j * mDatawidth;
					float dataY = mGraphY + mGraphHeight - mDatasetCollections.get(i).datasets[j].data * mYFactor;
					mGraph[i].graph.moveTo(dataX, dataY);
					mGraph[i].graph.addCircle(dataX, (dataY), mDotRadius, Direction.CCW);
				}
			}

			// Collection i takes paint i, so collections past the color count use the dashed
			// copies of the same colors.
			mGraph[i].graphPaint = mGraphLine[i];
			mGraph[i].fillPaint = mFill[i];
		}

		// Creation of the data label texts (the number beside the horizontal lines)
		int horizontalCount = 4;
		// Without any positive value there is no scale to print, so the Y labels are not rebuilt.
		if (mMaxValue > 0) {
			mDataLabel = new String[horizontalCount];
			for (int i = 0; i < horizontalCount; i++) {
				if (i == 0) {
					// The top row uses the txtMessages format and the others txtInteger; with a
					// top of 40 the rows read 40, 30, 20 and 10 from top to bottom, with no label
					// at zero.
					mDataLabel[i] = getResources().getString(R.string.txtMessages, mTopValue * (horizontalCount - i) / horizontalCount);
				} else {
					mDataLabel[i] = getResources().getString(R.string.txtInteger, mTopValue * (horizontalCount - i) / horizontalCount);
				}
			}
		}

		// Creation of the horizontal lines and the time labels
		mGrid = new Path();
		// Lines for Y axis label
		for (int i = 0; i < horizontalCount; i++) {
			// Only rows at 0, 1/4, 2/4 and 3/4 of the height are grid lines; the bottom edge is
			// the black line drawn in LineChart.onDraw.
			float hY = mGraphY + mGraphHeight * i / horizontalCount;
			mGrid.moveTo(0, hY);
			mGrid.lineTo(mGraphWidth, hY);
		}

		// Vars to include the labels in the grid
		float maxLabelWidth = 0;
		for (int i = 0; i < mDatasetCollections.get(0).datasets.length; i++) {
			maxLabelWidth = Math.max(maxLabelWidth, mTextLabel.measureText(mDatasetCollections.get(0).datasets[i].label));
		}
		float lastLabelX = mGraphWidth - mTextLabel.measureText(mDatasetCollections.get(0).datasets[mDatasetCollections.get(0).datasets.length - 1].label);
		int iLabel = 1;
		// iEvery is the number of steps between labelled points. Example: a widest label of 40px,
		// a 10px padding and 25px steps give ceil(70 / 25) = 3, so every third point is labelled.
		int iEvery = (int) Math.ceil((1.5 * maxLabelWidth + mLabelPaddingRight) / mDatawidth);

		// Creating labels for the X axis
		mLabel = new Label[roundUp(mDatasetCollections.get(0).datasets.length, iEvery)];
		mLabel[0] = new Label();
		// The first label is left-aligned at 0 and gets no vertical grid line.
		mLabel[0].x = 0;
		mLabel[0].label = mDatasetCollections.get(0).datasets[0].label;

		for (int i = iEvery; i < mDatasetCollections.get(0).datasets.length; i += iEvery) {
			String date = mDatasetCollections.get(0).datasets[i].label;
			float x = i * mDatawidth;

			mLabel[iLabel] = new Label();
			mGrid.moveTo(x, mGraphY);
			mGrid.lineTo(x, mGraphY + mGraphHeight);

			// Set text position for the labels under the x axis
			mLabel[iLabel].label = date;
			// Labels are centred under their point, but one whose left edge would reach lastLabelX
			// is pinned there so it ends flush with the right edge.
			mLabel[iLabel].x = x - mTextLabel.measureText(date) / 2;
			if (lastLabelX <= x - mTextLabel.measureText(date) / 2) {
				mLabel[iLabel].x = lastLabelX;
			}
			iLabel++;
		}

		// Layout for the child views (Legend, graph and labels)
		mLegendView.layout(0, 0, getWidth(), getHeight());
		// The chart starts at mGraphX, so inside it x 0 is the first point; its height includes
		// the label band under the plot.
		mChartView.layout((int) mGraphX, 0, (int) (mGraphX + mGraphWidth), (int) (mGraphY + mGraphHeight + 1.5 * mLabelSize));
		// Provisional placement that initSelectionbox moves and resizes; the height is top
		// padding, one header line, one row per collection and bottom padding.
		mSelectionboxView.layout(0, 0, 200, (int) (mSelectionboxPaddingTop + mTextSize + mDatasetCollections.size() * (mTextSize + mSelectionboxLabelPaddingBottom) + mSelectionboxPaddingBottom));
	}

	/**
	 * Draws the Y labels and the legend over the full view area, once mGraph exists.
	 */
	private class LegendView extends View {
		public LegendView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mGraph == null)
				return;
			// Draw data labels for the Y axis
			if (mDataLabel != null) {
				// Each label sits a third of its text size above its grid row, the rows a quarter
				// of mGraphHeight apart.
				for (int i = 0; i < mDataLabel.length; i++)
					canvas.drawText(mDataLabel[i], mGraphX, mGraphY - mLabelSize / 3 + i * mGraphHeight / 4, mGridText);
			}
			if (mLegendLabel != null) {
				// Draw the Legend
				for (int i = 0; i < mLegendLabel.length; i++) {
					canvas.drawText(mLegendLabel[i].label, mLegendLabel[i].x, mLegendLabel[i].y, mTextLabel);
					// The indicator uses the series' own paint so it shows the same color and
					// dash.
					canvas.drawPath(mLegendLabel[i].indicator, mGraph[i].graphPaint);
				}
			}
		}
	}

	/**
	 * This View contains the graph and listen to scroll / tap events
	 */
	private class LineChart extends View implements OnGestureListener {

		/**
		 * mOldX is the x of the last selection; taps and drags within mMaxXDistance (40px) of it
		 * act on the current selection.
		 */
		GestureDetector gestureScanner;
		float mOldX;
		float mMaxXDistance = 40;

		public LineChart(Context context) {
			super(context);
			gestureScanner = new GestureDetector(context, this);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (mGraph == null)
				return;

			// Draw the grid
			canvas.drawPath(mGrid, mGridLine);

			// prepare and draw the labels under the X axis
			for (Label l : mLabel)
				canvas.drawText(l.label, l.x, mGraphY + mGraphHeight + mLabelSize - 1, mTextLabel);

			// Clip the Graph not to exceed the graph area
			canvas.clipRect(0, 0, mGraphWidth, mGraphY + mGraphHeight);

			// Draw the graph (and the fill for it)
			for (Graph g : mGraph) {
				// Line first and fill after, so the translucent fill lies over the stroke.
				canvas.drawPath(g.graph, g.graphPaint);
				canvas.drawPath(g.fill, g.fillPaint);
			}

			// Draw a black line at the bottom of the graph
			canvas.drawLine(0, mGraphY + mGraphHeight - 1, mGraphWidth, mGraphY + mGraphHeight - 1, mBlackLine);
		}

		/**
		 * Selects the point nearest the touch, then sizes and places the selection box for it; the
		 * touch x is kept in mOldX for the distance checks.
		 */
		private void initSelectionbox(MotionEvent e) {
			float textWidth, width;
			// Without data (cleared, or a single point dropped) there is nothing to select.
			if (mDatasetCollections.isEmpty())
				return;
			mOldX = e.getX();

			// get the closest X axis value
			mSelectedI = Math.round(mOldX / mDatawidth);
			// Example: x 130 with 50px steps rounds 2.6 to 3; the clamp keeps touches past either
			// end on the first or last point.
			mSelectedI = Math.max(0, Math.min(mSelectedI, mDatasetCollections.get(0).datasets.length - 1));

			// calculate the Box Width
			textWidth = mTextHeader.measureText(mDatasetCollections.get(0).datasets[mSelectedI].longlabel);
			for (int i = 0; i < mDatasetCollections.size(); i++) {
				textWidth = Math.max(textWidth,
						mSelectionboxLabelPaddingLeft +
								mTextLabel.measureText(String.format("%s: %,d", mDatasetCollections.get(i).name, mDatasetCollections.get(i).datasets[mSelectedI].data)) +
								mSelectionboxLabelPaddingLeft);
			}
			// Example: a 143px width becomes 15 * roundUp(143, 15) = 150 after the next step.
			width = mSelectionboxPaddingRight + textWidth;
			// Round up width to a multiple of 15
			width = 15 * roundUp((int) width, 15);

			// The box sits at a fixed y and starts at the touch x, moved left where needed so it
			// ends within the chart's width.
			mSelectionboxY = 20;
			mSelectionboxX = Math.min(getWidth() - width, Math.max(0, e.getX()));

			mSelectionboxView.layout((int) (mSelectionboxX), (int) mSelectionboxY, (int) (mSelectionboxX + width), (int) (mSelectionboxY + mSelectionboxPaddingTop + mTextSize + mDatasetCollections.size() * (mTextSize + mSelectionboxLabelPaddingBottom) + mSelectionboxPaddingBottom));

			mSelectionboxView.invalidate();
			mHighLightView.invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Always consumes the event so the detector keeps getting the rest of the gesture.
			gestureScanner.onTouchEvent(event);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			initSelectionbox(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A drag only moves an existing selection, and only while the finger stays within 40px
			// of it; each step resets mOldX, so a steady drag can follow the line. The call asks
			// the view's ancestors not to intercept the rest of the gesture.
			if (mSelectedI != -1 && Math.abs(mOldX - e2.getX()) <= mMaxXDistance) {
				requestDisallowInterceptTouchEvent(true);
				initSelectionbox(e2);
			} else {
				return false;
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap near the current selection clears it, after which the box draws nothing; any
			// other tap selects the point under it.
			if (mSelectedI != -1 && Math.abs(mOldX - e.getX()) <= mMaxXDistance) {
				mSelectedI = -1;
				mSelectionboxView.invalidate();
			} else {
				initSelectionbox(e);
			}
			return true;
		}
	}

	/**
	 * Draws the card for mSelectedI: a header from the first collection's long label and one
	 * "name: value" row per collection beside a short line in that series' paint.
	 */
	private class SelectionboxView extends View {
		public SelectionboxView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (mSelectedI == -1 || (mSelectedI < 0 && mSelectedI > mDatasetCollections.get(0).datasets.length) || mDatasetCollections.size() <= 0)
				return;

			int i = mSelectedI;

			NinePatchDrawable npd = (NinePatchDrawable) getResources().getDrawable(R.drawable.card_background);
			// The nine-patch card is stretched to the box bounds set in initSelectionbox.
			npd.setBounds(0, 0, getWidth(), getHeight());
			npd.draw(canvas);

			// and header
			canvas.drawText(mDatasetCollections.get(0).datasets[i].longlabel, mSelectionboxPaddingLeft, mSelectionboxPaddingTop + mTextSize, mTextHeader);

			for (int j = 0; j < mDatasetCollections.size(); j++) {
				// draw the color symbol for each line
				int x = (int) mSelectionboxPaddingLeft;
				// The color line sits half a text size above the row's baseline; row j's baseline
				// is one header line plus j + 1 row heights below the top padding.
				int y = (int) (mSelectionboxPaddingTop + mTextSize / 2 + (j + 1) * (mTextSize + mSelectionboxLabelPaddingBottom));
				canvas.drawLine(x, y, x + 10, y, mGraph[j].graphPaint);

				// draw the box like this: "Label: <number>"
				canvas.drawText(
						String.format("%s: %,d",
								mDatasetCollections.get(j).name,
								mDatasetCollections.get(j).datasets[i].data),
						mSelectionboxPaddingLeft + mSelectionboxLabelPaddingLeft,
						mSelectionboxPaddingTop + mTextSize + (j + 1) * (mTextSize + mSelectionboxLabelPaddingBottom),
						mTextLabel);
			}
		}
	}

	// @formatter:off
	/*
	 *
	 *
	 *
	 *          						Classes to hold the different elements
	 *
	 *
	 *
	 */
	// @formatter:on

	private class Graph {
		/**
		 * graph holds the line and its dots; fill is the closed area under the line.
		 */
		Path graph;
		Path fill;

		Paint graphPaint;
		Paint fillPaint;
	}

	private class Label {
		/**
		 * Text and left x of an X axis label; the shared baseline is set in onDraw.
		 */
		String label;
		float x;
	}

	private class LegendLabel {
		/**
		 * Legend line sample, text and text baseline, all in LegendView coordinates.
		 */
		Path indicator;
		String label;
		float x;
		float y;
	}
}
