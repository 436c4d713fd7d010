/*
 * Draws a horizontal progress line with its percentage as text at the line's end. setProgress
 * stores the value and invalidates the view, so onDraw repaints it.
 */
package org.egret.chunfeng.numberprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class NumberProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 16 scaled pixels, so the label follows the user's font size setting.
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {      //进度条，后面是百分比
        String text = progress + "%";
        // The bar may span only the width left after the label, so the text always fits. For
        // example, width 500, a 40-pixel label and progress 50 give reached = 460 * 50 / 100 =
        // 230.
        float reached = (getWidth() - paint.measureText(text)) * progress / 100;
        float middle = getHeight() / 2f;
        paint.setColor(Color.rgb(255, 136, 0));
        canvas.drawRect(0, middle - 4, reached, middle + 4, paint);
        paint.setColor(Color.WHITE);
        // Ascent is negative, so subtracting the mean of ascent and descent centres the text on
        // the line.
        canvas.drawText(text, reached, middle - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
