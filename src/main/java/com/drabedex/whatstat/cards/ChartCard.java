/*
 * Shows one chart of message statistics for a contact and time period, chosen by a type from 0 to
 * 3. The type indexes three parallel arrays for the chart class, the query template and the header
 * text, so all of them must keep four entries in the same order. onUpdate formats the query and
 * loads a dataset collection. setDatasetCollection hides the spinner, sums the data and reports
 * success only when the total is above zero.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.whatstat.R;
import com.drabedex.whatstat.baseview.ChartView;
import com.drabedex.whatstat.baseview.DatasetCollectionView;
import com.drabedex.whatstat.baseview.ObjectView;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.view.graph.BarChartView;
import com.drabedex.whatstat.view.graph.LineChartView;
import com.drabedex.whatstat.view.graph.PieChartView;

public class ChartCard extends DatasetCollectionView implements ObjectView.OnDoneLoadingListener{
    ChartView mChartView;
    ViewGroup view;
    TextView mHeader;
    ProgressBar mProgressBar;
    /**
     * Chart kind per type: 0 is bar, 1 is line, and 2 and 3 are pie.
     */
    private int[] mChartType = new int[]{0, 1, 2, 2};
    /**
     * Each template is filled with the contact id, then the period. Type 1 with id "abc" and
     * "AllTime" gives "MessagecountPerHourCumulative/abc/AllTime".
     */
    protected String[] mQuery = new String[]{"MessagecountPerWeekdayCumulative/%1$s/%2$s", "MessagecountPerHourCumulative/%1$s/%2$s", "Messagecount/%1$s/%2$s/SortByData", "StartConversationcount/%1$s/%2$s/SortByData"};
    protected int[] mHeaderString = new int[]{R.string.txtMessagecountPerWeekdayCumulative, R.string.txtMessagecountPerHourCumulative, R.string.txtMessagecount, R.string.txtStartConversationcount};

    public ChartCard(Context context, int type) {
        super(context);
        mType = type;
        init();
    }

    public ChartCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init(){
        view = (ViewGroup) inflate(getContext(), R.layout.card_chart, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.chartView);

        // This reads mType, so the type must be set before init runs. The AttributeSet constructor
        // does not set it.
        switch(mChartType[mType]){
            case 0:
                mChartView = new BarChartView(getContext());
                break;
            case 1:
                mChartView = new LineChartView(getContext());
                break;
            case 2:
                mChartView = new PieChartView(getContext());
                break;
        }

        // Only type 2 gets this extra pie setup. Type 3 uses the plain pie chart.
        if(mType == 2){
            ((PieChartView)mChartView).isMessageGraph();
        }

        mChartView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        vg.addView(mChartView);
        // The empty onDoneLoading below ignores the chart's own signal, and the card reports
        // through doneLoading instead.
        mChartView.setOnDoneLoadingListener(this);
        mHeader = (TextView) view.findViewById(R.id.header);
        mHeader.setText(mHeaderString[mType]);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        addView(view);
    }

    @Override
    public void onUpdate() {
        mObjectFetcher.loadDatasetCollection(String.format(mQuery[mType], mId, mTimeperiod), this);
    }

    @Override
    public void setTimeperiod(String timeperiod){
        super.setTimeperiod(timeperiod);

        if(mDirty) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean setDatasetCollection(DatasetCollection datasetCollection) {
        mProgressBar.setVisibility(View.GONE);
        boolean result = super.setDatasetCollection(datasetCollection);

        if(result){
            int count = 0;

            for(int i = 0; i < datasetCollection.datasets.length; i++){
                count += datasetCollection.datasets[i].data;
            }

            // Values 3, 0 and 2 sum to 5 and show the chart. All zeros give 0, which returns false
            // as if the load had failed.
            if (count > 0) {
                mChartView.setDatasetCollection(datasetCollection);
                mChartView.findTopValue();
                doneLoading(true);
            }else{
                doneLoading(false);
                result = false;
            }
        }else{
            doneLoading(false);
        }

        return result;
    }

    @Override
    public void onDoneLoading(View view, boolean result) { }
}
