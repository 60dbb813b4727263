/*
 * Builds ButtonCard, SpentTimeCard and StackedBarChart by hand on a started main screen. Each gets
 * a contact id and period, or a dataset collection, and the test checks what it shows or opens.
 */
package com.drabedex.whatstat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.whatstat.cards.ButtonCard;
import com.drabedex.whatstat.cards.SpentTimeCard;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.view.graph.StackedBarChart;

import org.junit.Test;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Cards and views that no page places still build and show their data.
 */
public class UnplacedCardsTest extends AppTestCase {
	@Test
	public void buttonCardOpensTheYouPageOfItsContact() throws Exception {
		FragmentActivity activity = startMainWithSample();
		ButtonCard card = new ButtonCard(activity);
		card.setContactId("#All");
		card.setTimeperiod("AllTime");
		// update has to report true for the sample totals before the button is tried.
		assertTrue(card.update());
		Device.settle();
		card.findViewById(R.id.button).performClick();
		Device.settle();
		assertEquals("#All", currentPage(activity).getContactId());
		// The click opens the "#All" page with type 2.
		assertEquals(2, currentPage(activity).getType());
	}

	@Test
	public void spentTimeCardShowsTheTimeSpent() throws Exception {
		FragmentActivity activity = startMainWithSample();
		SpentTimeCard card = new SpentTimeCard(activity);
		// A one-element array lets the anonymous listener record the result for the assertion.
		final boolean[] shown = new boolean[1];
		card.setOnDoneLoadingListener(new com.drabedex.whatstat.baseview.ObjectView.OnDoneLoadingListener() {
			@Override
			public void onDoneLoading(View view, boolean result) {
				shown[0] = result;
			}
		});
		card.setContactId("31610000001@s.whatsapp.net");
		card.setTimeperiod("AllTime");
		card.update();
		Device.settle();
		// You 200 x 2.0 s and Anna 401 x 0.25 s: 500 s.
		assertEquals("0 h 8 min", ((TextView) card.findViewById(R.id.txtSpentTime)).getText().toString());
		assertTrue(shown[0]);
	}

	@Test
	public void stackedBarChartShowsALabelAndABarPerDataset() throws Exception {
		FragmentActivity activity = startMainWithSample();
		StackedBarChart chart = new StackedBarChart(activity, null);
		// The chart is laid out at 540 by 200 before it gets data, so it has a size to fill.
		chart.layout(0, 0, 540, 200);
		DatasetCollection collection = new DatasetCollection();
		collection.datasets = new Dataset[]{new Dataset(), new Dataset()};
		collection.datasets[0].longlabel = "You";
		collection.datasets[0].label = "You";
		collection.datasets[0].data = 3;
		collection.datasets[1].longlabel = "Anna de Vries";
		collection.datasets[1].label = "Anna";
		collection.datasets[1].data = 1;
		assertTrue(chart.setDatasetCollection(collection));
		// Two datasets give three children here: child 1 is the TextView with Anna's long label,
		// and child 2 is a plain View rather than a ViewGroup.
		assertEquals(3, chart.getChildCount());
		assertEquals("Anna de Vries", ((TextView) chart.getChildAt(1)).getText().toString());
		assertTrue(chart.getChildAt(2) instanceof View && !(chart.getChildAt(2) instanceof ViewGroup));
	}
}
