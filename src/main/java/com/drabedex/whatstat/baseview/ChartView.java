/*
 * Supplies chart subclasses with colour-coded Paint objects, built lazily from the colour array
 * loaded at construction. Fill and outline paints are cached in static maps keyed by integer id,
 * so all chart views share them. String keys are first mapped to sequential integers per view, so
 * the nth distinct key gets the nth colour.
 */
package com.drabedex.whatstat.baseview;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.drabedex.whatstat.R;

import java.util.HashMap;

public abstract class ChartView extends DatasetCollectionView {
    int[] colors;
    /**
     * Static, so a paint created for an id is reused by every ChartView and keeps the colour it
     * got from the first view that asked.
     */
    private static SparseArray<Paint> mPaints = new SparseArray<Paint>();
    private static SparseArray<Paint> mStrokePaints = new SparseArray<Paint>();
    protected boolean mForceLegend = false;
    private HashMap<String, Integer> mIds = new HashMap<String, Integer>();

    public ChartView(Context context) {
        super(context);
        init();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        colors = getResources().getIntArray(R.array.colors);
    }

    protected Paint getPaint(int id) {
        Paint paint = mPaints.get(id);
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1);
            // Ids wrap around the palette: with 8 colours, id 10 uses colour 2.
            paint.setColor(colors[id % colors.length]);
            mPaints.put(id, paint);
        }
        return paint;
    }

    protected Paint getStrokePaint(int id) {
        Paint paint = mStrokePaints.get(id);
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(2);
            // Outline uses the fill colour darkened to 80%
            int c = colors[id % colors.length];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            // Integer division truncates, so 255 becomes 204 and 100 becomes 80; the source
            // colour's alpha is dropped in favour of full opacity.
            r = r * 8 / 10;
            b = b * 8 / 10;
            g = g * 8 / 10;
            paint.setARGB(0xff, r, g, b);
            mStrokePaints.put(id, paint);
        }
        return paint;
    }

    protected Paint getPaint(String id) {
        Integer i = mIds.get(id);
        if (i == null) {
            // The map size before insertion becomes the index, so keys get 0, 1, 2 and so on in
            // order of first request.
            mIds.put(id, mIds.size());
        }
        return getPaint(mIds.get(id));
    }

    protected Paint getStrokePaint(String id) {
        Integer i = mIds.get(id);
        if (i == null) {
            mIds.put(id, mIds.size());
        }
        return getStrokePaint(mIds.get(id));
    }

    public void findTopValue() {
    }
}
