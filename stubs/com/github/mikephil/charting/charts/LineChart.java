// Stand-in for MPAndroidChart, written from the project's calls: only the members it calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws each data set as a line through its entries, scaled so the data's x and y ranges fill the
 * view, with filled circles at the entries, the x labels from the axis formatter at every whole x
 * along the bottom, and the legend along the top. Sizes are in dp as in the library. Touch
 * zooming, dragging and scaling are accepted and not supported.
 */
public class LineChart extends View {
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, whereas the library writes its no-data text in the centre
        // of the view.
        if (data == null) return;
        float dp = getResources().getDisplayMetrics().density;
        float xMin = data.getXMin(), xMax = data.getXMax(), yMin = data.getYMin(), yMax = data.getYMax();
        // A single x or y value still needs a range to scale against.
        float xRange = xMax > xMin ? xMax - xMin : 1f, yRange = yMax > yMin ? yMax - yMin : 1f;
        float left = 16 * dp, right = getWidth() - 16 * dp;
        // The legend is always laid out at the top left, whereas the library's legend sits at the
        // bottom left by default.
        float top = (legend.isEnabled() ? legend.getTextSize() + 16 : 16) * dp;
        float bottom = getHeight() - (xAxis.isEnabled() ? xAxis.getTextSize() + 16 : 16) * dp;

        paint.setStyle(Paint.Style.FILL);
        if (xAxis.isEnabled()) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(xAxis.getTextSize() * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int x = (int) Math.ceil(xMin); x <= xMax; x++) {
                float px = left + (x - xMin) / xRange * (right - left);
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(x, xAxis), px, getHeight() - 8 * dp, paint);
            }
        }
        if (legend.isEnabled()) {
            paint.setTextSize(legend.getTextSize() * dp);
            paint.setTextAlign(Paint.Align.LEFT);
            float lx = left, form = legend.getFormSize() * dp, baseline = 8 * dp + legend.getTextSize() * dp;
            for (ILineDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor());
                canvas.drawRect(lx, baseline - form, lx + form, baseline, paint);
                lx += form + 4 * dp;
                paint.setColor(Color.BLACK);
                canvas.drawText(set.getLabel(), lx, baseline, paint);
                lx += paint.measureText(set.getLabel()) + 16 * dp;
            }
        }
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = left + (e.getX() - xMin) / xRange * (right - left);
                float py = bottom - (e.getY() - yMin) / yRange * (bottom - top);
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor(i));
                canvas.drawCircle(px, py, set.getCircleRadius() * dp, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * dp);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
        }
    }
}
