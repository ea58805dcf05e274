/*
 * An empty adapter for Animator.AnimatorListener: subclasses override only the callbacks they
 * need, and the rest stay no-ops.
 */
package com.dorrobex.FNPhotograph;

import android.animation.Animator;

/**
 * An Animator listener whose callbacks do nothing unless overridden.
 */
public class OnAnimationListener implements Animator.AnimatorListener {
	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
