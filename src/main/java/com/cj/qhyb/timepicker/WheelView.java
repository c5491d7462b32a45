/*
 * Draws an adapter's items as a vertical wheel and turns vertical drags into changes of the
 * current index. Touch moves add up a pixel offset that shifts the drawn rows. Each full
 * itemHeight of offset moves currentItem one step through setCurrentItem, which notifies the
 * changing listeners, and lifting the finger drops whatever offset is left. An adapter must be set
 * before the view is measured or drawn.
 */
package com.cj.qhyb.timepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * 竖直滚轮：显示当前项和上下各两项，上下拖动一项一项地切换
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;

	int itemHeight;
	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private int lastY;
	private int scrollingOffset;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				context.getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		// A row is twice the text size tall; measuring, drawing and the drag step all use this
		// height.
		itemHeight = (int) (paint.getTextSize() * 2);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// Listeners are told only about real changes, with the old and new index; the index itself
		// is not range-checked.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Room for the widest value, counted in '0' widths, plus one row height of side padding;
		// the height fits the five visible rows.
		int width = (int) (paint.measureText("0") * adapter.getMaximumLength()) + itemHeight;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getHeight() / 2;
		paint.setColor(Color.parseColor("#E0F0F1"));
		canvas.drawRect(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2, paint);
		int count = adapter.getItemsCount();
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				// The double modulo keeps negative indices in range: index -1 with 12 items gives
				// (-1 + 12) % 12 = 11.
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setColor(i == 0 ? Color.parseColor("#2D9A9F") : Color.parseColor("#999999"));
			// Rows sit itemHeight apart around the centre and all move by the drag offset.
			// Subtracting half of descent plus ascent puts the middle of the text, not its
			// baseline, on the row centre.
			float y = center + i * itemHeight + scrollingOffset - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(adapter.getItem(index), getWidth() / 2, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			scrollingOffset = 0;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			scrollingOffset += y - lastY;
			lastY = y;
			// 往下拖出上一项，往上拖出下一项
			while (Math.abs(scrollingOffset) >= itemHeight) {
				// A downward drag (positive offset) brings up the previous item. With itemHeight
				// 100, an offset of 250 takes two steps back and leaves 50.
				int step = scrollingOffset > 0 ? -1 : 1;
				int index = currentItem + step;
				if (isCyclic) {
					index = (index + adapter.getItemsCount()) % adapter.getItemsCount();
				} else if (index < 0 || index >= adapter.getItemsCount()) {
					// A non-cyclic wheel stops at its ends and drops the offset, so the rows do
					// not drift past the first or last item.
					scrollingOffset = 0;
					break;
				}
				scrollingOffset += step * itemHeight;
				setCurrentItem(index);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Dropping the leftover offset snaps the rows back onto the current item.
			scrollingOffset = 0;
			invalidate();
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
			break;
		}
		// Returning true for every action keeps the rest of the gesture coming to this view.
		return true;
	}
}
