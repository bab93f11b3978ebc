package com.jallador.m2active.client.bridge;

/**
 * Watches a ScriptTask set up with setCallback.
 */
public interface Listener {

	/**
	 * Asked before the task's script runs; when it returns true the listener has taken the task
	 * and the script does not run.
	 */
	boolean accepts(ScriptTask task);

	/**
	 * Told after the task's script has run, whether it succeeded or failed.
	 */
	void dispatch(ScriptTask task);
}
