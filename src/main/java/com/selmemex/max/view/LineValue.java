/*
 * Draws a red cursor for a chart: a vertical line at a given x plus a red box at the top showing a
 * value and its x label in white. Callers update the position and text through setDrawData, which
 * triggers a redraw.
 */
package com.selmemex.max.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineValue extends View {

    private float x = 0;
    private String value="0";
    private String xLabel="11:11";
    /**
     * Static, so a change applies to every LineValue instance on its next draw.
     */
    public static int TEXT_SIZE =18;

    public LineValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawData(float x, String value, String xLabel) {
        this.x = x;
        this.value=value;
        this.xLabel=xLabel;
        // Schedules onDraw so the new position and text appear.
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height=getHeight();
        // Box half-width from 24 slots after 100 pixels of margins; for example, width 580 gives w
        // = 20, so the box spans x-40 to x+40.
        int w=(width - 80 - 20) / 24;
        // An x of 0 hides the cursor entirely.
        if (x!=0){
            Paint paint_line = new Paint();
            paint_line.setAntiAlias(true);// 消除锯齿
            paint_line.setStyle(Paint.Style.FILL_AND_STROKE);
            paint_line.setColor(Color.RED);
            // Line runs from four fifths of the height up to the top; height 500 draws from y 400
            // to 0.
            canvas.drawLine(x, height-height/5, x, 0, paint_line);
            Paint paint_rect = new Paint();
            paint_rect.setAntiAlias(true);// 消除锯齿
            paint_rect.setStyle(Paint.Style.FILL_AND_STROKE);
            paint_rect.setColor(Color.RED);
            // The box is 60 pixels tall, holding the value at baseline 25 and the label at
            // baseline 50.
            canvas.drawRect(x-w - 20, 0, x+w+ 20, 60, paint_rect);
            Paint paint_text_value = new Paint();
            paint_text_value.setColor(Color.WHITE);
            paint_text_value.setTextSize(TEXT_SIZE);
            paint_text_value.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(value,x,25,paint_text_value);
            Paint paint_text_label = new Paint();
            paint_text_label.setColor(Color.WHITE);
            paint_text_label.setTextSize(TEXT_SIZE);
            paint_text_label.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xLabel,x,50,paint_text_label);
        }
    }
}
