package com.selmemex.max.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a grey ring and, over it from the top clockwise, an arc for the part of the goal that is
 * reached. A progress of 100 or more closes the ring.
 */
public class GoalProgressbar extends View {

	private int progress = 0;

	public GoalProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int percent) {
		this.progress = percent;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring is a twelfth of the smaller side thick and sits inside the view.
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		// Half the stroke is taken off so the stroke's outer edge touches the view. For example, a
		// 120 x 120 view gets stroke 10 and radius 55, so the outer edge is at 60.
		float radius = Math.min(getWidth(), getHeight()) / 2f - stroke / 2;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

		Paint paint = new Paint();
		paint.setAntiAlias(true);// 消除锯齿
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);

		paint.setColor(0xFF1565C0);
		// The arc starts at the top (-90). For example, progress 45 sweeps 162 degrees, and any
		// value above 100 is held at a full 360.
		canvas.drawArc(oval, -90, 360f * Math.min(progress, 100) / 100, false, paint);
	}
}
