/*
 * Lays out the chart and list views on hand-made dataset collections and checks where their
 * children land. The collection helper builds one dataset per value with numbered labels. The
 * layout helper measures at an exact width, and at either an exact height or, when given 0, an
 * unspecified one; it then places the view at its measured height. Native graphics mode measures
 * text with real fonts, so label widths and wrapping follow the actual text.
 */
package com.drabedex.whatstat.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.drabedex.whatstat.AppTestCase;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.view.graph.BarChartView;
import com.drabedex.whatstat.view.graph.LineChartView;
import com.drabedex.whatstat.view.graph.PieChartView;
import com.drabedex.whatstat.view.graph.StackedBarChart;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The views that show query results, laid out as a card lays them out, with real text sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest extends AppTestCase {
	/**
	 * Each id follows the sample's number form with the index as its last digit, and the label and
	 * long label are the same.
	 */
	private static DatasetCollection collection(String label, int... data) {
		DatasetCollection collection = new DatasetCollection();
		collection.name = "Messages";
		collection.datasets = new Dataset[data.length];
		for (int i = 0; i < data.length; i++) {
			collection.datasets[i] = new Dataset();
			collection.datasets[i].id = "3161000000" + i + "@s.whatsapp.net";
			collection.datasets[i].label = label + i;
			collection.datasets[i].longlabel = label + i;
			collection.datasets[i].data = data[i];
		}
		return collection;
	}

	private static void layout(View view, int width, int height) {
		// A height of 0 means unspecified, so the view chooses its own height.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height == 0
				? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
				: View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, view.getMeasuredHeight());
	}

	@Test
	public void gridsAndTilesKeepToTheirRoom() {
		Top5View top5 = new Top5View(app, null);
		// Six users go in but only five rows exist, and the fifth row is shown.
		assertTrue(top5.setDatasetCollection(collection("User ", 9, 8, 7, 6, 5, 4)));
		assertEquals(5, top5.getChildCount());
		assertEquals(View.VISIBLE, top5.getChildAt(4).getVisibility());

		ContactGridView grid = new ContactGridView(app, null);
		layout(grid, 540, 0);
		// A grid with no contacts takes no height.
		assertEquals(0, grid.getMeasuredHeight());
	}

	@Test
	public void barLabelsThatFitTheirSlotAllShow() {
		BarChartView chart = new BarChartView(app);
		chart.setDatasetCollection(collection("Day", 1, 2, 3, 4, 5, 6, 7));
		layout(chart, 700, 200);
		// Children 7 to 13, the seven that follow the first seven, are the labels; at 700 px each
		// gets a width.
		for (int i = 0; i < 7; i++)
			assertTrue(chart.getChildAt(7 + i).getWidth() > 0);
	}

	@Test
	public void lineChartsWithoutDataOrWithZerosStayWhole() {
		LineChartView chart = new LineChartView(app);
		chart.setDatasetCollection(collection("Hour", 0, 0, 0));
		layout(chart, 540, 400);
		final List<Path> paths = new ArrayList<Path>();
		// The canvas records the paths that child 0 draws instead of painting them.
		chart.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(540, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPath(Path path, Paint paint) {
				paths.add(path);
			}
		});
		RectF bounds = new RectF();
		// Path 1 is the line. With all values zero it lies in the lower half and spans nearly the
		// full width.
		paths.get(1).computeBounds(bounds, true);
		// The line lies along the bottom of the graph.
		assertTrue(bounds.top > 200 && bounds.width() > 500);

		// The highest value at the first point: its highlight stays inside the chart.
		chart.setDatasetCollection(collection("Hour", 9, 1, 1));
		// With 9 at the first point, the highlight (child 2) sits near the left edge and must
		// neither start before 0 nor end past 540.
		chart.findTopValue();
		View highlight = chart.getChildAt(2);
		assertTrue(highlight.getLeft() >= 0 && highlight.getRight() <= 540);

		// A tap after the data is gone selects nothing.
		chart.clearDatasetCollections();
		View graph = chart.getChildAt(0);
		// The test passes if the down and up events on the emptied graph throw nothing.
		graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	@Test
	public void pieLabelsInColumnsShareTheirRows() {
		PieChartView pie = new PieChartView(app);
		// Twenty equal slices at 1080 px: the labels go in columns, the first and second sit side
		// by side in one row, and the last stays within the measured height.
		pie.setDatasetCollection(collection("Contact ", 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5));
		layout(pie, 1080, 0);
		View first = pie.getChildAt(0), second = pie.getChildAt(1), last = pie.getChildAt(19);
		assertEquals(first.getTop(), second.getTop());
		assertTrue(first.getRight() <= second.getLeft());
		assertTrue(last.getBottom() <= pie.getHeight());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void stackedBarLegendWrapsAboveTheBar() {
		StackedBarChart chart = new StackedBarChart(app, null);
		// A 540 px width is set before any data.
		chart.layout(0, 0, 540, 200);
		DatasetCollection two = collection("Anna de Vries and family ", 3, 1);
		assertTrue(chart.setDatasetCollection(two));
		layout(chart, 540, 0);
		View first = chart.getChildAt(0), second = chart.getChildAt(1), bar = chart.getChildAt(2);
		// At xhdpi the two long labels do not fit on one line, so the second wraps below the
		// first. The bar comes after both, at least 40 px above the measured bottom.
		assertTrue(second.getTop() >= first.getBottom());
		assertTrue(second.getRight() <= 540);
		assertTrue(bar.getTop() >= second.getBottom());
		assertTrue(chart.getMeasuredHeight() >= bar.getTop() + 40);

		// More distinct labels than the palette has paints.
		int[] many = new int[25];
		java.util.Arrays.fill(many, 1);
		// Setting a collection with 25 labels still returns true.
		assertTrue(chart.setDatasetCollection(collection("Member ", many)));
	}
}
