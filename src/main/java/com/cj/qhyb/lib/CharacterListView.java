/*
 * Draws the letters given through setB in equal-height slots from top to bottom and maps a
 * vertical touch to a slot index. While a finger is down, it tints the background, highlights the
 * touched letter and reports it to the listener once per change. Lifting or cancelling clears the
 * highlight and the tint.
 */
package com.cj.qhyb.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 右侧A-Z字母条：按住或滑过时通知手指下的字母
 */
public class CharacterListView extends View {
	private String[] letters = {};
	private int chosen = -1;
	private Paint paint = new Paint();
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public CharacterListView(Context context) {
		super(context);
	}

	public CharacterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setB(String[] letters) {
		this.letters = letters;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.length == 0) {
			return;
		}
		// Each slot is the height divided by the count. For example, 27 letters in 540px give 20px
		// slots, a 12px text size and a baseline 16px into each slot.
		float singleHeight = (float) getHeight() / letters.length;
		paint.setAntiAlias(true);
		paint.setTextSize(singleHeight * 0.6f);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == chosen ? Color.parseColor("#2D9A9F") : Color.parseColor("#666666"));
			float x = getWidth() / 2 - paint.measureText(letters[i]) / 2;
			float y = singleHeight * i + singleHeight * 0.8f;
			canvas.drawText(letters[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The same slot arithmetic in reverse. For example, y=250 in a 540px view with 27 letters
		// gives (int)12.5 = 12. Indexes outside 0 to count-1, from dragging past the ends, are
		// ignored below.
		int touched = (int) (event.getY() / getHeight() * letters.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setBackgroundColor(Color.parseColor("#40000000"));
			// The touched != chosen check stops the listener from firing again while the finger
			// stays inside one slot.
			if (touched != chosen && touched >= 0 && touched < letters.length) {
				chosen = touched;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[touched]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			chosen = -1;
			invalidate();
			break;
		}
		// Always consuming the event keeps the MOVE and UP events of the gesture coming to this
		// view.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
