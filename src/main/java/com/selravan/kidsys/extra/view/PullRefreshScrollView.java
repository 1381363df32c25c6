/*
 * Wraps caller content in a ScrollView and adds a pull-to-refresh header above it. The single
 * scroll child is an inflated container: its header area holds headView, and its content area
 * receives views from setContentView or setView. A negative top padding equal to the header's
 * measured height hides the header. onTouchEvent moves that padding as the finger drags and steps
 * currentState through done, pull, release and refreshing. Releasing past the threshold calls
 * onRefresh, and finishRefresh then animates the header closed through the Scroller and
 * computeScroll. Touches drive refreshing only after setCanRefresh(true).
 */
package com.selravan.kidsys.extra.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.selravan.kidsys.R;

/**
 * 自定义的下拉刷新ScrollView类，可以设置自定义View
 */
public class PullRefreshScrollView extends ScrollView {
	/**
	 * 默认的ScrollView容器
	 */
	private LinearLayout container;
	/**
	 * ScrollView容器里面的内容
	 */
	private LinearLayout contentLayout;
	/**
	 * 头部View
	 */
	private LinearLayout headView;
	/**
	 * 提示文字显示区域
	 */
	private TextView tipsTextView;
	/**
	 * 最近一次更新时间
	 */
	private TextView lastUpdatedTextView;
	/**
	 * 箭头
	 */
	private ImageView arrowImageView;
	/**
	 * 进度条
	 */
	private ProgressBar progressBar;
	/**
	 * 动画
	 */
	private RotateAnimation rotateUpAnimation, rotateDownAnimation;
	/**
	 * 头部总高度
	 */
	private int headHeight;
	private final int STATE_RELEASE = 0;
	private final int STATE_PULL = 1;
	private final int STATE_REFRESHING = 2;
	private final int STATE_DONE = 3;
	private final int STATE_HOLD = 4;
	private final int STATE_AUTO = 5;
	private final int STATE_REFRESH_ALT = 2;
	private int currentState = STATE_DONE;
	/**
	 * 用于保证startY的值在一个完整的touch事件中始终不变
	 */
	private int startY;
	/**
	 * pulling marks that the current gesture began, or arrived, at the top of the scroll range, so
	 * startY holds a valid origin. flipped marks that the arrow was turned up by the release
	 * state.
	 */
	private boolean pulling;
	private boolean flipped;
	private final int scrollDuration = 400;
	private Scroller scroller;
	private boolean canRefresh;
	private PullRefreshListener listener;
	/**
	 * Field initializers run after the superclass constructor returns, so getContext() already
	 * returns the context here.
	 */
	private String releaseText = getContext().getString(
			R.string.release_to_refresh);
	private String pullText = getContext().getString(R.string.pull_to_refresh);
	private String refreshingText = getContext()
			.getString(R.string.refreshing);

	public PullRefreshScrollView(Context context) {
		super(context);
		initView(context);
	}

	public PullRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void notifyRefresh() {
		if (listener != null) {
			listener.onRefresh();
		}
	}

	@SuppressLint("NewApi")
	private void initView(Context context) {
		// setOverScrollMode exists only from API 9, hence the version check and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= 9) {
			this.setOverScrollMode(OVER_SCROLL_NEVER);
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		container = (LinearLayout) inflater.inflate(
				R.layout.vw_xscrollview_layout, null);
		contentLayout = (LinearLayout) container.findViewById(R.id.content_layout);
		scroller = new Scroller(context, new DecelerateInterpolator());
		// Inflating against this view with attachToRoot false gives the header layout params
		// without attaching it here; it is attached to the header area below.
		headView = (LinearLayout) inflater.inflate(R.layout.pull_refresh_head,
				this, false);
		arrowImageView = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		progressBar = (ProgressBar) headView
				.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);
		LinearLayout header_ll = (LinearLayout) container
				.findViewById(R.id.header_layout);
		header_ll.addView(headView);

		// The header is measured by hand before any layout pass so that headHeight is known when
		// updateHeader(false) hides it right after. Height is exact when the params give a
		// positive height and unspecified otherwise.
		measureChild(headView);
		headHeight = headView.getMeasuredHeight();
		updateHeader(false);

		// fillAfter keeps the arrow at its end angle, so rotateDownAnimation starts from the -180
		// degrees where the up rotation left it.
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnimation.setInterpolator(new LinearInterpolator());
		rotateUpAnimation.setDuration(250);
		rotateUpAnimation.setFillAfter(true);

		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setInterpolator(new LinearInterpolator());
		rotateDownAnimation.setDuration(200);
		rotateDownAnimation.setFillAfter(true);

		addView(container);
	}

	private void measureChild(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * With animate true, the header padding is animated to its target through scroller and
	 * computeScroll. With false, it is set at once.
	 */
	private void updateHeader(boolean animate) {
		// The refreshing target padding is 0, which shows the header fully, and the done target is
		// -headHeight, which hides it. Pull and release change only the arrow, progress bar and
		// text, because onTouchEvent sets their padding directly.
		boolean scrolling = false;
		int topMargin = 0;
		switch (currentState) {
		case STATE_REFRESHING:
			if (animate) {
				scrolling = true;
				topMargin = 0;
			} else {
				scrolling = false;
				headView.setPadding(0, topMargin, 0, 0);
			}
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText(refreshingText);
			break;
		case STATE_DONE:
		default:
			if (animate) {
				scrolling = true;
				topMargin = headHeight * -1;

			} else {
				scrolling = false;
				headView.setPadding(0, headHeight * -1, 0, 0);
			}
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setImageResource(R.drawable.arrow_icon_to_down);
			tipsTextView.setText(pullText);
			break;
		case STATE_PULL:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			// The arrow turns back down only when flipped shows that the release state turned it
			// up, so repeated pull updates do not replay the rotation.
			if (flipped) {
				flipped = false;
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(rotateDownAnimation);
				tipsTextView.setText(pullText);
			} else {
				tipsTextView.setText(pullText);
			}
			break;
		case STATE_RELEASE:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(rotateUpAnimation);
			tipsTextView.setText(releaseText);
			break;
		}
		// The animation starts from the current padding. With headHeight 120 and padding 30,
		// closing runs startScroll(0, 30, 0, -150, 400). forceFinished stops an earlier run so two
		// animations do not compete.
		if (animate && scrolling) {
			int curr = headView.getPaddingTop();
			scroller.forceFinished(true);
			scroller.startScroll(0, curr, 0, topMargin - curr, scrollDuration);
		}
		headView.invalidate();
	}

	private void startRefreshing() {
		currentState = STATE_REFRESHING;
		updateHeader(true);
		// The listener is told only after the header has started opening into the refreshing
		// state.
		notifyRefresh();
	}

	/**
	 * Closes the header and shows the time of the refresh, so that the next pull can refresh again.
	 */
	public void finishRefresh(String time) {
		currentState = STATE_DONE;
		setRefreshTime(time);
		updateHeader(true);
	}

	@Override
	public void computeScroll() {
		// The Scroller animates the header's top padding, not the scroll position, and each step
		// writes its current value before ScrollView handles its own scrolling.
		if (scroller.computeScrollOffset()) {
			headView.setPadding(0, scroller.getCurrY(), 0, 0);
		}
		super.computeScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int y = (int) ev.getY();
		// Any touch stops a running header animation, leaving the padding where it stopped.
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
		if (canRefresh) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getScrollY() == 0 && !pulling) {
					pulling = true;
					startY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On release, done re-closes the header, pull falls back to done and closes it,
				// and release starts refreshing. While refreshing, the header stays open.
				if (!(currentState == STATE_REFRESHING || currentState == STATE_AUTO || currentState == STATE_HOLD)) {
					if (currentState == STATE_DONE) {
						updateHeader(true);
					}
					if (currentState == STATE_PULL) {
						currentState = STATE_DONE;
						updateHeader(true);
					}
					if (currentState == STATE_RELEASE) {
						startRefreshing();
					}
				}
				pulling = false;
				flipped = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A move can start tracking partway through a gesture once the content reaches the
				// top, taking the current y as origin.
				if (!pulling && getScrollY() == 0) {
					pulling = true;
					startY = y;
				}
				if (currentState == STATE_REFRESHING || !pulling
						|| currentState == STATE_AUTO
						|| currentState == STATE_HOLD) {
					break;
				}
				// Release is checked before pull and done, so a state reached in one block is
				// handled by the next within the same event; for example, done turning into pull
				// gets its padding in the same move. scrollTo(0, 0) keeps the content pinned while
				// the header is dragged.
				if (currentState == STATE_RELEASE) {
					scrollTo(0, 0);
					if ((y - startY) / 2 < headHeight && y - startY > 0) {
						currentState = STATE_PULL;
						updateHeader(false);
					} else if (y - startY <= 0) {
						currentState = STATE_DONE;
						updateHeader(false);
					}
				}
				if (currentState == STATE_PULL) {
					scrollTo(0, 0);
					// The header follows half the finger distance using integer division. With
					// headHeight 120, a 100 pixel drag stays in pull with padding -70. At 240 the
					// half reaches 120, the state becomes release and the padding is 0. Dropping
					// back below 240 returns to pull and turns the arrow down.
					if ((y - startY) / 2 >= headHeight) {
						currentState = STATE_RELEASE;
						flipped = true;
						updateHeader(false);
					} else if (y - startY <= 0) {
						currentState = STATE_DONE;
						updateHeader(false);
					}
				}
				if (currentState == STATE_DONE && y - startY > 0) {
					currentState = STATE_PULL;
					updateHeader(false);
				}
				if (currentState == STATE_PULL) {
					final int topMargin = headHeight * -1
							+ (y - startY) / 2;
					headView.setPadding(0, topMargin, 0, 0);
				}
				if (currentState == STATE_RELEASE) {
					final int topMargin = (y - startY) / 2
							- headHeight;
					headView.setPadding(0, topMargin, 0, 0);
				}
				break;
			}
		}
		// ScrollView's own handling always runs, so the content still scrolls normally.
		return super.onTouchEvent(ev);
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	/**
	 * Replaces any earlier content, while setView appends to it.
	 */
	public void setContentView(ViewGroup viewGroup){
		if(container != null){
			if(contentLayout == null){
				contentLayout = (LinearLayout) container.findViewById(R.id.content_layout);
			}
			if(contentLayout.getChildCount() > 0){
				contentLayout.removeAllViews();
			}
			contentLayout.addView(viewGroup);
		}
	}
	public void setPullRefreshListener(PullRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshTime(String time) {
		// A null time keeps the text already shown.
		if (time != null) {
			lastUpdatedTextView.setText(time);
		}
	}
	/**
	 * 添加View进ScrollView容器中
	 */
	public void setView(View view) {
		if(container != null){
			if(contentLayout == null){
				contentLayout = (LinearLayout) container.findViewById(R.id.content_layout);
			}
			contentLayout.addView(view);
		}
	}
	/**
	 * onRefresh is called from startRefreshing during touch handling, once for each release past
	 * the threshold.
	 */
	public interface PullRefreshListener {
		public void onRefresh();
	}
}
