// Stand-in for MPAndroidChart, written from the project's calls: only the members it calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Labels are drawn at each whole x value through the formatter; granularity, label count and grid
 * lines are accepted and not drawn.
 */
public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter = new ValueFormatter() {
    };

    public void setGranularity(float granularity) {
    }

    public void setLabelCount(int count) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    /**
     * A null formatter is stored as it is, whereas the library falls back to its default axis
     * formatter.
     */
    public void setValueFormatter(ValueFormatter f) {
        valueFormatter = f;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
