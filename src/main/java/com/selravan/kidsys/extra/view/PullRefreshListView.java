/*
 * ListView whose first header row is a pull-to-refresh panel hidden by a negative top padding
 * equal to its measured height. onTouchEvent moves the state from DONE to PULL to RELEASE as the
 * finger drags down from the top, and update() sets the panel's arrow, spinner and tip for each
 * state. Ending the gesture in RELEASE calls refresh(), which shows the spinner and calls
 * onRefresh; pulls are then ignored until finishRefresh. Nothing happens until
 * setCanRefresh(true).
 */
package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selravan.kidsys.R;

/**
 * ListView with a pull-to-refresh header (pull_refresh_head) as its one header row, so item
 * positions passed to listeners are one more than adapter positions. Pulled down by more than
 * the header's height from the top and released, it shows "refreshing" and calls onRefresh until
 * finishRefresh.
 */
public class PullRefreshListView extends ListView {

	public interface PullRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headHeight;
	private int state = STATE_DONE;
	/**
	 * Y at which the pull began, or -1 while the gesture has not reached the top.
	 */
	private int startY = -1;
	private boolean canRefresh;
	private PullRefreshListener listener;

	public PullRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pull_refresh_head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured unconstrained before any layout so headHeight is known and the panel can be
		// hidden at once.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		addHeaderView(headView, null, false);
		update();
	}

	private void update() {
		switch (state) {
		case STATE_REFRESHING:
			// Zero padding shows the panel at its natural height; PULL and RELEASE leave the
			// padding to onTouchEvent.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText(R.string.refreshing);
			break;
		case STATE_RELEASE:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.release_to_refresh);
			break;
		case STATE_PULL:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		default:
			// A top padding of minus the full height pushes the whole panel above the list's top
			// edge.
			headView.setPadding(0, -headHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageResource(R.drawable.arrow_icon_to_down);
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (canRefresh && state != STATE_REFRESHING) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A first visible position of 0 means the header row is the first row laid out, so
				// a pull may start here.
				startY = getFirstVisiblePosition() == 0 ? y : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY < 0 && getFirstVisiblePosition() == 0)
					startY = y;
				if (startY >= 0) {
					// Halved so the panel follows the finger at half speed: with headHeight 60, a
					// 100 px drag gives 50, PULL and padding -10; a 130 px drag gives 65, RELEASE
					// and padding 5.
					int pulled = (y - startY) / 2;
					if (pulled > 0) {
						state = pulled >= headHeight ? STATE_RELEASE : STATE_PULL;
						update();
						headView.setPadding(0, pulled - headHeight, 0, 0);
					} else if (state != STATE_DONE) {
						state = STATE_DONE;
						update();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				// Ending in RELEASE, by lift or by cancel, starts a refresh; ending in PULL snaps
				// the panel back.
				if (state == STATE_RELEASE) {
					refresh();
				} else if (state != STATE_DONE) {
					state = STATE_DONE;
					update();
				}
				break;
			}
		}
		// The event always reaches the list too, so scrolling and row clicks still work during a
		// pull.
		return super.onTouchEvent(ev);
	}

	/** Shows the header as refreshing and asks the listener to refresh. */
	public void refresh() {
		state = STATE_REFRESHING;
		update();
		// Scrolls to the header so the spinner is in view.
		setSelection(0);
		// With no listener the view still stays in REFRESHING until finishRefresh.
		if (listener != null)
			listener.onRefresh();
	}

	/** Closes the header and shows the time of the refresh. */
	public void finishRefresh(String time) {
		state = STATE_DONE;
		setRefreshTime(time);
		update();
	}

	public void setRefreshTime(String time) {
		// A null time keeps the previous text.
		if (time != null)
			lastUpdatedTextView.setText(time);
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	public void setPullRefreshListener(PullRefreshListener listener) {
		this.listener = listener;
	}
}
