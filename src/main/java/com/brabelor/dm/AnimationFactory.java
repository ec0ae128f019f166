package com.brabelor.dm;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {

	/**
	 * Slides a view in from one of its own heights below to its place. The caller sets the
	 * duration.
	 */
	public static Animation inFromBottom() {
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
	}
}
