/*
 * Builds an MPAndroidChart line chart from one or two series of entries. showChart wraps each list
 * in a styled LineDataSet, using the list's index to choose its colour and label, and sets the
 * data. configureChart then styles the legend and axes and maps each x value to a gather-time
 * string, and invalidate redraws.
 */
package com.prinono.biochemical.view;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.prinono.biochemical.utils.Language;

import java.util.ArrayList;
import java.util.List;

public class ChartUtil {
    private static final int[] COLOR = {Color.RED, Color.BLUE};
    /**
     * Read once when the class is initialised, so later changes to those Language values do not
     * reach these labels.
     */
    private static final String[] LABEL = {Language.dominantWavelength,  Language.subWavelength};

    /**
     * 设置多线图表样式和数据
     * @param context 上下文
     * @param chart 图表对象
     * @param gatherTime 数据采集时间
     * @param entries 变长参数, 数据集
     */
    public static void showChart(Context context, LineChart chart, final String[] gatherTime, List<Entry>... entries) {
        List<ILineDataSet> dataSets = new ArrayList<>();

        // Index i picks COLOR[i] and LABEL[i], so at most two lists can be passed; a third throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i++) {
            List<Entry> entry = entries[i];
            LineDataSet dataSet = new LineDataSet(entry, LABEL[i]);
            dataSet.setColor(COLOR[i]);
            dataSet.setLineWidth(2f);
            dataSet.setCircleColor(COLOR[i]);
            dataSet.setCircleRadius(4f);
            dataSet.setValueTextSize(10f);
            dataSet.setDrawCircleHole(false);
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            dataSets.add(dataSet);
        }
        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);
        configureChart(chart, gatherTime);
        chart.invalidate();
    }

    private static void configureChart(LineChart chart, final String[] gatherTime) {
        chart.getLegend().setEnabled(true);
        chart.getLegend().setTextSize(12f);  // 设置图例字体大小
        chart.getLegend().setFormSize(12f); // 设置图例线条大小
        chart.getDescription().setEnabled(false);
        chart.setPinchZoom(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setGranularity(1f);
        // One label per gather time; with granularity 1 the axis steps in whole x units, which
        // match the array index used below.
        xAxis.setLabelCount(gatherTime.length);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setDrawGridLines(false);

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Casting truncates toward zero, so 2.7 shows gatherTime[2]; indexes outside the
                // array, such as 5 with four times, show an empty label.
                int index = (int) value;

                if (index >= 0 && index < gatherTime.length) {
                    return gatherTime[index];
                }
                return "";
            }
        });

        chart.getAxisRight().setEnabled(false);
    }


}
