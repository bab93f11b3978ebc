package com.jallador.m2active.client.android.ui;

/*
 * Teardown the controller after the animations have played.
 */
class TeardownControllerRunnable implements Runnable {
	
	final NavigationController owner;
	final ControllerView controller;	
	TeardownControllerRunnable(NavigationController owner, ControllerView controller) {
		this.owner = owner;
		this.controller = controller;
	}
	
	@Override
	public void run() {
		// clear out the old view		
		this.controller.postUnload();
	}
	
}
