/*
 * Stands in for the kankan wheel widget's WheelView (kankan.wheel.widget), a library that is not
 * served here: a small wheel that shows its current item between its neighbours and is turned
 * by dragging up (next items) or down (previous items), one item per item height.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {

	/** Items shown above and below the current one. */
	private static final int NEIGHBOURS = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float itemHeight;
	private ArrayWheelAdapter<?> adapter;
	private int currentItem = 0;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().scaledDensity;
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		itemHeight = 36 * density;
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
		invalidate();
	}

	/** An index outside the items is ignored, as the wheel does not cycle. */
	public void setCurrentItem(int index) {
		// Unlike the library's WheelView, no change listeners are told of the new item, and a drag
		// moves in whole items without scrolling smoothly between them.
		if (adapter != null && index >= 0 && index < adapter.getItemsCount()) {
			currentItem = index;
			invalidate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (3 * itemHeight), widthMeasureSpec),
				resolveSize((int) ((2 * NEIGHBOURS + 1) * itemHeight), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		float centerY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
		for (int i = -NEIGHBOURS; i <= NEIGHBOURS; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= adapter.getItemsCount()) {
				continue;
			}
			// the current item in black, its neighbours fading with the distance
			paint.setColor(i == 0 ? Color.BLACK : Color.argb(200 - 60 * Math.abs(i), 0, 0, 0));
			canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f,
					centerY + i * itemHeight, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			int steps = (int) ((lastY - event.getY()) / itemHeight);
			if (steps != 0 && adapter != null) {
				lastY -= steps * itemHeight;
				setCurrentItem(Math.max(0, Math.min(currentItem + steps, adapter.getItemsCount() - 1)));
			}
			break;
		}
		return true;
	}
}
