/*
 * Runs flip animations on views. flip plays two inflated animator resources at once, one on the
 * front view and one on the back view. flipImage turns one ImageView edge-on, swaps its drawable,
 * then finishes the turn. The four AnimatorSet fields are static, so each flip call replaces the
 * sets stored by the previous call.
 */
package com.dallavan.weatherapp.customviews;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

public class CardFlipAnimator {
	private static String TAG = "a";
	private static AnimatorSet leftInAnimator;
	private static AnimatorSet rightOutAnimator;
	private static AnimatorSet leftOutAnimator;
	private static AnimatorSet rightInAnimator;
	public static void flip (final Context context, final View front, final View back, boolean isLeft) {
		// Each call inflates all four sets and builds both directions, although only one of them
		// is started below.
		leftInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator (context, R.animator.card_flip_left_in);
		rightOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator (context, R.animator.card_flip_right_out);
		leftOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator (context, R.animator.card_flip_left_out);
		rightInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator (context, R.animator.card_flip_right_in);

		AnimatorSet leftSet = new AnimatorSet ();
		AnimatorSet rightSet = new AnimatorSet ();
		leftInAnimator.setTarget (front);
		rightOutAnimator.setTarget (back);
		leftSet.playTogether (leftInAnimator, rightOutAnimator);

		leftOutAnimator.setTarget (front);
		rightInAnimator.setTarget (back);
		rightSet.playTogether (rightInAnimator, leftOutAnimator);

		// When isLeft is true, front plays left-in while back plays right-out; when false, back
		// plays right-in while front plays left-out.
		if (isLeft) {
			leftSet.start();
		} else {
			rightSet.start();
		}
	}
	public static void flipImage(final ImageView imageView, final int drawable){
		imageView.setRotationY(0);
		imageView.animate().rotationY(90).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				imageView.setImageResource(drawable);
				// Rotations of 90 and 270 are both edge-on, so the drawable swap is not visible;
				// going on from 270 to 360 keeps the turn in one direction and ends facing the
				// viewer.
				imageView.setRotationY(270);
				// The listener is cleared because a ViewPropertyAnimator keeps its listener for
				// later animations; leaving it set would run this callback again when the second
				// half ends.
				imageView.animate().rotationY(360).setListener(null);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
	}
}
