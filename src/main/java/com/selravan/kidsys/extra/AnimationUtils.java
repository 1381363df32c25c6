package com.selravan.kidsys.extra;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Small view animations: arrow rotation for expandable rows, and the map info window's entry and
 * exit (the window spins and scales in, its side buttons slide in from their own side).
 */
public class AnimationUtils {

	/**
	 * Milliseconds, shared by the window and its side buttons so they finish together.
	 */
	private static final long INFO_DURATION = 250;
	/** The info-window animation running on each view, so a show can stop a pending hide. */
	private static final Map<View, Animator> running = new WeakHashMap<View, Animator>();

	/** Rotates from one angle to another and keeps the final angle; duration 0 jumps. */
	public static void animateRotation(View view, float fromDegrees, float toDegrees, long duration) {
		// The animator leaves the view at toDegrees when it ends.
		ObjectAnimator oa = ObjectAnimator.ofFloat(view, "rotation", fromDegrees, toDegrees);
		oa.setDuration(duration);
		oa.start();
	}

	/** Entry of an info window already made VISIBLE; it spins and grows about its centre. */
	public static void showWithSpin(View view, float pivotX, float pivotY) {
		// A pending hide has to be cancelled first, or its end listener could set the view GONE
		// after this show begins.
		cancelRunning(view);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "rotation", -90, 0),
				ObjectAnimator.ofFloat(view, "scaleX", 0, 1),
				ObjectAnimator.ofFloat(view, "scaleY", 0, 1),
				ObjectAnimator.ofFloat(view, "alpha", 0, 1));
		set.setDuration(INFO_DURATION);
		// The cleanup listener is added before put, and it removes the entry only while the entry
		// is still this set, so an older set's end never drops a newer one.
		forgetWhenDone(view, set);
		running.put(view, set);
		set.start();
	}

	/** Exit of an info window; it ends GONE unless it is shown again meanwhile. */
	public static void hideWithSpin(final View view, float pivotX, float pivotY) {
		cancelRunning(view);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -90),
				ObjectAnimator.ofFloat(view, "scaleX", 1, 0),
				ObjectAnimator.ofFloat(view, "scaleY", 1, 0),
				ObjectAnimator.ofFloat(view, "alpha", 1, 0));
		set.setDuration(INFO_DURATION);
		set.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancel is followed by onAnimationEnd, and this flag keeps a cancelled hide
				// from making the view GONE.
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					view.setVisibility(View.GONE);
				}
			}
		});
		forgetWhenDone(view, set);
		running.put(view, set);
		set.start();
	}

	private static void forgetWhenDone(final View view, Animator set) {
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (running.get(view) == animation) {
					running.remove(view);
				}
			}
		});
	}

	private static void cancelRunning(View view) {
		Animator previous = running.remove(view);
		if (previous != null) {
			previous.cancel();
		}
	}

	/** Slides a side button in: fromRight false = from the left, true = from the right. */
	public static void slideIn(View view, boolean fromRight) {
		// The start is one full width off its own side, for example -120 for a 120 px view. A
		// width of 0 before layout gives no visible slide.
		float start = fromRight ? view.getWidth() : -view.getWidth();
		ObjectAnimator oa = ObjectAnimator.ofFloat(view, "translationX", start, 0);
		oa.setDuration(INFO_DURATION);
		oa.start();
	}

	/** Slides a side button out towards its own side. */
	public static void slideOut(View view, boolean toRight) {
		float end = toRight ? view.getWidth() : -view.getWidth();
		ObjectAnimator oa = ObjectAnimator.ofFloat(view, "translationX", 0, end);
		oa.setDuration(INFO_DURATION);
		oa.start();
	}
}
