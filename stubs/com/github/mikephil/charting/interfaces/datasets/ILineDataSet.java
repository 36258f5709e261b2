// Stand-in for MPAndroidChart, written from the project's calls: only the members it calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    String getLabel();

    int getColor();

    float getLineWidth();

    int getCircleColor(int index);

    float getCircleRadius();
}
