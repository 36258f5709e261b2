/*
 * Draws a countdown ring: two thin concentric circles around the view centre, a thick arc between
 * them that sweeps currentProgress out of maxProgress, and a two-line countdown and minutes label.
 * onMeasure stores the size that onDraw centres on. setMaxProgress needs a non-zero maximum before
 * the arc sweep is finite, and setCurrentProgress redraws through invalidate.
 */
package com.prinono.biochemical.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prinono.biochemical.utils.Language;

public class RoundProgressBarView extends View {
    public int currentProgress;
    private Paint mPaintBackCircle;

    private Paint mPaintInfrontCircle;
    private Paint mPaintText;

    private RectF mOval;
    private int mwidth;
    private int mheight;

    float maxProgress;

    private int minute = 0;

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
        invalidate();
    }

 public RoundProgressBarView(Context context) {
        super(context);
    }

    public void setMaxProgress(int max) {
        String ms = max +"f";
        // Appending "f" makes a float literal that parseFloat accepts, so 600 becomes "600f" and
        // then 600.0f.
        this.maxProgress = Float.parseFloat(ms);
    }
public RoundProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintBackCircle = new Paint();
        mPaintBackCircle.setColor(Color.parseColor("#8AAEAA"));
        mPaintBackCircle.setStrokeWidth(1);
        mPaintBackCircle.setAntiAlias(true);
        mPaintBackCircle.setStyle(Paint.Style.STROKE);


        mPaintInfrontCircle = new Paint();
        mPaintInfrontCircle.setColor(Color.parseColor("#8FB4AD"));
        // A stroke of 16 centred on the arc radius of 85 covers radii 77 to 93, which fills the
        // band between the 78 and 92 circles.
        mPaintInfrontCircle.setStrokeWidth(15+1);
        mPaintInfrontCircle.setAntiAlias(true);
        mPaintInfrontCircle.setStyle(Paint.Style.STROKE);


        mPaintText = new Paint();
        mPaintText.setColor(Color.BLACK);
        mPaintText.setTextSize(15);
        mPaintText.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Kept for onDraw, which centres everything on mwidth/2 and mheight/2 in integer pixels.
        mwidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        mheight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mwidth / 2, mheight / 2, 77 + 15, mPaintBackCircle);
        // 内圆
        canvas.drawCircle(mwidth / 2, mheight / 2, 63 + 15, mPaintBackCircle);
        // 进度圆弧
        RectF mRectF = new RectF(mwidth / 2 - 70 - 15, mheight / 2 - 70 - 15, mwidth / 2 + 70 + 15, mheight / 2 + 70 + 15);

        // The sweep starts at 3 o'clock and runs clockwise, so progress 150 of 600 draws 90
        // degrees.
        canvas.drawArc(mRectF, 0, currentProgress / maxProgress * 360, false, mPaintInfrontCircle);

        // minute starts at 0 and is only decremented, so this branch runs on every draw.
        minute--;
        if (minute <= 0){
            // Integer division by 60: 150 gives "2", while anything under 60 shows "<1".
            int m = currentProgress/60;
            String ms = "";
            if (m < 1) {
                ms = "<1";
            }else {
                ms = m+"";
            }
            // drawText draws one line, so the label and the minutes are drawn one under the other.
            canvas.drawText(Language.countdown, mwidth / 2 - 0, mheight / 2 + 0, mPaintText);
            canvas.drawText(ms+Language.minute, mwidth / 2 - 0, mheight / 2 + mPaintText.getTextSize(), mPaintText);
        }
    }
}
