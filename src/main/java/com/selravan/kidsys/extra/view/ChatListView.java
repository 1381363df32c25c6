package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * Chat list that loads older messages when pulled down from its top: a spinner header grows with
 * the pull, and a release past the threshold calls the callback until onRefreshComplete.
 */
public class ChatListView extends ListView {

	public interface PullRefreshCallback {
		void onPullRefresh();
	}

	private static final int IDLE = 0, PULLING = 1, REFRESHING = 2;

	private LinearLayout header;
	private int threshold;
	private int state = IDLE;
	private boolean canRefresh;
	private float startY = -1;
	private PullRefreshCallback callback;

	public ChatListView(Context context) {
		super(context);
		init(context);
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// 48 dp, e.g. 96 px at density 2.
		threshold = (int) (48 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		// The spinner and its margins fill exactly threshold, so the padding below can hide it all.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(threshold / 2, threshold / 2);
		params.topMargin = params.bottomMargin = threshold / 4;
		header.addView(new ProgressBar(context), params);
		// Padding of -threshold hides the whole header until a pull.
		setHeaderHeight(0);
		// Not selectable, so the header is never reported as a clicked item.
		addHeaderView(header, null, false);
	}

	private void setHeaderHeight(int height) {
		// The spinner sits at the bottom of the header, which hides it by negative top padding.
		header.setPadding(0, height - threshold, 0, 0);
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	public void setPullRefreshListener(PullRefreshCallback callback) {
		this.callback = callback;
	}

	public void onRefreshComplete() {
		state = IDLE;
		setHeaderHeight(0);
	}

	/** Positions are the adapter's, so the header is skipped. */
	@Override
	public void setSelection(int position) {
		super.setSelection(position + getHeaderViewsCount());
	}

	private boolean atTop() {
		// the collapsed header has no height, so the oldest message may be the first one laid out
		return getFirstVisiblePosition() <= getHeaderViewsCount()
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (canRefresh && state != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag that starts away from the top is not a pull; -1 marks that.
				startY = atTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that reaches the top while moving starts the pull from there.
				if (startY < 0 && atTop()) {
					startY = ev.getY();
				}
				if (startY >= 0) {
					// The header grows at half the finger travel, e.g. a 200 px drag shows 100 px.
					int pulled = (int) ((ev.getY() - startY) / 2);
					if (pulled > 0) {
						state = PULLING;
						// Capped at twice the threshold. super.setSelection skips this class's
						// header offset and keeps the header row in view; returning true stops the
						// list scrolling with the drag.
						setHeaderHeight(Math.min(pulled, threshold * 2));
						super.setSelection(0);
						return true;
					} else if (state == PULLING) {
						state = IDLE;
						setHeaderHeight(0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == PULLING) {
					// Distance is measured again at release. Only an ACTION_UP with a callback
					// refreshes; a cancel always collapses.
					boolean far = (ev.getY() - startY) / 2 >= threshold;
					startY = -1;
					if (far && ev.getAction() == MotionEvent.ACTION_UP && callback != null) {
						state = REFRESHING;
						// Held at exactly the spinner's height, and touches pass straight through
						// until onRefreshComplete.
						setHeaderHeight(threshold);
						callback.onPullRefresh();
					} else {
						onRefreshComplete();
					}
					return true;
				}
				startY = -1;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
