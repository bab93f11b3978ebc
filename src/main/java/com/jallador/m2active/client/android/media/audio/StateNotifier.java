/*
 * Carries the state args to the listener's audioPlayerStateChanged callback when AudioPlayer runs
 * it on the UI thread.
 */
package com.jallador.m2active.client.android.media.audio;

class StateNotifier implements Runnable
{
	final AudioPlayer owner;
	final Object[] args;
	
	StateNotifier(final AudioPlayer owner, final Object[] args)
	{
		this.owner = owner;
		this.args = args;
	}
	
	@Override
	public void run()
	{
		AudioPlayer.invokeScriptFunction( owner.listener, "audioPlayerStateChanged", args );
	}
}
