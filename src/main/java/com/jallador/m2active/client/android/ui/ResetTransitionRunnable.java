package com.jallador.m2active.client.android.ui;

/*
 * Reset the transition state now that the animation has played.
 */
class ResetTransitionRunnable implements Runnable {
	
	final NavigationController.AnimationEndListener listener;	
	ResetTransitionRunnable(NavigationController.AnimationEndListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		// Clears the transition flag, letting the next push or pop proceed.
		listener.owner.setTransitioning(false);
	}
}
