/*
 * Draws a vertical list of adapter strings and turns finger drags and flings into changes of the
 * current item. Touch moves and the Scroller's fling both feed scrollRows, which keeps a pixel
 * offset and calls step once per full row passed; step goes through setCurrentItem, which notifies
 * every listener on each change. When the fling ends and the finger is up, computeScroll snaps the
 * offset to the nearest row. Row height is twice the text size, so the text size drives measuring,
 * drawing and scrolling.
 */
package com.selravan.kidsys.extra.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical number wheel: the current item sits in the middle row with the label after it, two
 * rows show above and below. Dragging or flinging moves the current item; a cyclic wheel wraps
 * around at its ends.
 */
public class WheelView extends View {

	/**
	 * Rows in the measured height; onDraw paints one extra row on each side.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private boolean cyclic;
	private String label;
	private int currentItem;
	/**
	 * Both add methods put listeners into this one list; during a drag it fires once per row
	 * stepped, not just when the wheel stops.
	 */
	private final List<OnWheelChangedListener> changedListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	// Pixels the rows are dragged away from their resting place (positive = downwards).
	private float offset;
	private float lastY;
	/**
	 * Fling position already applied, so computeScroll feeds only the change since the last frame.
	 */
	private int lastScrollerY;
	private VelocityTracker velocityTracker;
	private final Scroller scroller;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				context.getResources().getDisplayMetrics()));
		linePaint.setColor(Color.GRAY);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// With no adapter, or an empty one, the current item is left as it is.
		int count = itemCount();
		// A shorter list (31 days -> 28) keeps the current item inside it.
		if (count > 0 && currentItem >= count) {
			setCurrentItem(count - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Out of range: a cyclic wheel wraps the index, any other wheel ignores it. */
	public void setCurrentItem(int index) {
		int count = itemCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Brings any index into 0..count-1, negatives included: with 12 items, -1 gives 11 and
			// 13 gives 1.
			index = ((index % count) + count) % count;
		}
		// Listeners get the old and new index, and only when the index really changes.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changedListeners) {
				listener.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changedListeners.add(listener);
	}

	/** Same as {@link #addChangingListener}. */
	public void addChangedListener(OnWheelChangedListener listener) {
		changedListeners.add(listener);
	}

	/** Text size in pixels; the second argument is not used. */
	public void setTextSize(int size, int unused) {
		if (size > 0) {
			itemPaint.setTextSize(size);
			requestLayout();
			invalidate();
		}
	}

	/** Same as {@link #setTextSize}. */
	public void applyTextSize(int size, int unused) {
		setTextSize(size, unused);
	}

	/** Text size from the screen width in pixels: a twentieth of it. */
	public void setTextSizeForScreen(int screenWidth, int unused) {
		// A 720 px screen gives 36 px text, 72 px rows and a wheel 360 px tall.
		setTextSize(screenWidth / 20, unused);
	}

	private int itemCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int itemHeight() {
		return (int) (itemPaint.getTextSize() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Room in characters for the longest item, plus the label and its space; 2 more are added
		// as padding, so a 2-digit item with a 3-letter label measures 8 widths of "0".
		int chars = (adapter == null ? 2 : adapter.getMaximumLength()) + (label == null ? 0 : label.length() + 1);
		int width = (int) (itemPaint.measureText("0") * (chars + 2));
		int height = itemHeight() * VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = itemCount();
		int itemHeight = itemHeight();
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (count == 0) {
			return;
		}
		// Shift that puts the text's vertical centre on y, because drawText places the baseline.
		float baseline = -(itemPaint.ascent() + itemPaint.descent()) / 2f;
		// VISIBLE_ITEMS / 2 is 2 in integer division, so i runs -3..3: the outer rows draw text
		// that is sliding into view during a drag.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				if (!cyclic) {
					continue;
				}
				index = ((index % count) + count) % count;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			if (i == 0 && label != null) {
				text = text + " " + label;
			}
			float y = centerY + i * itemHeight + offset;
			// Fraction of 2.5 rows away from the middle, capped at 1, so alpha goes from 255 in
			// the middle down to 76 at the edges.
			float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (VISIBLE_ITEMS / 2f)));
			itemPaint.setColor(i == 0 ? Color.BLACK : Color.DKGRAY);
			itemPaint.setAlpha((int) (255 * (1f - 0.7f * distance)));
			canvas.drawText(text, centerX, y + baseline, itemPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastY = event.getY();
			// Stops a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollRows(event.getY() - lastY);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second; the fling starts at 0 with very wide bounds, so only
			// scrollRows' end checks stop it.
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			// A null tracker tells computeScroll that the finger is up, so it may settle.
			velocityTracker = null;
			lastScrollerY = 0;
			scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			scrollRows(y - lastScrollerY);
			lastScrollerY = y;
			invalidate();
		} else if (offset != 0 && velocityTracker == null) {
			// Settle on the nearest row.
			if (Math.abs(offset) > itemHeight() / 2f) {
				setCurrentItem(currentItem + (offset > 0 ? -1 : 1));
			}
			offset = 0;
			invalidate();
		}
	}

	/** Moves the rows by dy pixels, stepping the current item once per row passed. */
	private void scrollRows(float dy) {
		int itemHeight = itemHeight();
		offset += dy;
		// Loops let one large move pass several rows; a downward drag brings earlier items to the
		// middle, hence step(-1).
		while (offset >= itemHeight) {
			offset -= itemHeight;
			if (!step(-1)) {
				// At the end of a non-cyclic list the row cannot step, so the offset is dropped
				// instead of piling up.
				offset = 0;
			}
		}
		while (offset <= -itemHeight) {
			offset += itemHeight;
			if (!step(1)) {
				offset = 0;
			}
		}
		// Stops a non-cyclic wheel from being dragged past its first or last item, and stops any
		// fling running into it.
		if (!cyclic && ((currentItem == 0 && offset > 0) || (currentItem == itemCount() - 1 && offset < 0))) {
			offset = 0;
			scroller.forceFinished(true);
		}
		invalidate();
	}

	private boolean step(int delta) {
		int target = currentItem + delta;
		// A cyclic wheel leaves wrapping to setCurrentItem.
		if (!cyclic && (target < 0 || target >= itemCount())) {
			return false;
		}
		setCurrentItem(target);
		return true;
	}
}
