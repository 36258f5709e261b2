/*
 * Draws 45 small filled dots evenly spaced on a ring around the view centre, labelled "A" for
 * index 0 and with their number otherwise. Colours live in circleColors and start grey.
 * setCircleColor changes one colour and setAllCirclesColor changes all of them, and each redraws
 * through invalidate.
 */
package com.prinono.biochemical.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private static final int NUM_CIRCLES = 45;
    private static final float RADIUS = 13;
    private int[] circleColors;
    private Paint paint;
    private Paint textPaint;
    private float bigCircleRadius = 220; // 设置大圆圈半径

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20); // 设置文本大小
        textPaint.setTextAlign(Paint.Align.CENTER); // 文本居中对齐

        circleColors = new int[NUM_CIRCLES];
        for (int i = 0; i < NUM_CIRCLES; i++) {
            circleColors[i] = Color.GRAY; // 默认颜色为灰色
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        canvas.save();
        // After this rotation, angle 0 points up instead of right, so dot 0 sits at the top and
        // the indices advance clockwise.
        canvas.rotate(-90, centerX, centerY); // 逆时针旋转90度

        for (int i = 0; i < NUM_CIRCLES; i++) {
            // Dots are 2π/45 apart, which is 8 degrees, so dot 9 sits a quarter turn from dot 0.
            double angle = i * (2 * (float) Math.PI / NUM_CIRCLES);
            float x = (float) (centerX + bigCircleRadius * Math.cos(angle));
            float y = (float) (centerY + bigCircleRadius * Math.sin(angle));
            paint.setColor(circleColors[i]);
            canvas.drawCircle(x, y, RADIUS, paint);
            canvas.save();
            // Together with the earlier -90 turn, each label ends up rotated 90 degrees clockwise
            // on screen about its dot centre.
            canvas.rotate(-180, x, y); // 逆时针旋转180度
            String text = (i == 0) ? "A" : String.valueOf(i); // 第一组显示字母"A"，其他显示数字
            // Moving the baseline down by a third of the text size, about 6.7 px at size 20,
            // roughly centres the text vertically on the dot.
            canvas.drawText(text, x, y + textPaint.getTextSize() / 3, textPaint); // 绘制文本
            canvas.restore();
        }
    }

    public void setCircleColor(int groupNumber, int color) {
        // Out-of-range group numbers are ignored and cause no redraw.
        if (groupNumber >= 0 && groupNumber < NUM_CIRCLES) {
            circleColors[groupNumber] = color;
            invalidate();
        }
    }

    public void setAllCirclesColor(int color) {
        for (int i = 0; i < NUM_CIRCLES; i++) {
            circleColors[i] = color;
        }
        invalidate();
    }
}
