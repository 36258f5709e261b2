// Stand-in for MPAndroidChart, written from the project's calls: only the members it calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Recomputed on every call; MPAndroidChart caches these bounds until notifyDataChanged().
     */
    public float getXMin() {
        return extreme(true, false);
    }

    public float getXMax() {
        return extreme(true, true);
    }

    public float getYMin() {
        return extreme(false, false);
    }

    public float getYMax() {
        return extreme(false, true);
    }

    // Smallest or largest x or y over every entry of every set; 0 when there are no entries.
    private float extreme(boolean x, boolean max) {
        float result = max ? -Float.MAX_VALUE : Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = x ? set.getEntryForIndex(i).getX() : set.getEntryForIndex(i).getY();
                result = max ? Math.max(result, v) : Math.min(result, v);
            }
        }
        // With no entries, MPAndroidChart instead keeps Float.MAX_VALUE for minimums and
        // -Float.MAX_VALUE for maximums.
        return Math.abs(result) == Float.MAX_VALUE ? 0f : result;
    }
}
