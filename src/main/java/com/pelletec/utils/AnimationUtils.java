package com.pelletec.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Builds fade animations that show or hide a view.
 */
public class AnimationUtils {

	/**
	 * Showing makes the view visible when the fade in starts; hiding makes it gone when the fade
	 * out ends.
	 */
	public static Animation createViewShowHideAnimation(final View view, final boolean show, int durationMs) {
		Animation animation = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
		animation.setDuration(durationMs);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (show) {
					view.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationEnd(Animation animation) {
				if (!show) {
					view.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) { }
		});
		return animation;
	}
}
