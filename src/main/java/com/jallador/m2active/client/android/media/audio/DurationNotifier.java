/*
 * Carries the duration args to the listener's audioPlayerDurationAvailable callback when
 * AudioPlayer runs it on the UI thread.
 */
package com.jallador.m2active.client.android.media.audio;

class DurationNotifier implements Runnable
{
	final AudioPlayer owner;
	final Object[] args;
	
	DurationNotifier(final AudioPlayer owner, final Object[] args)
	{
		this.owner = owner;
		this.args = args;
	}
	
	@Override
	public void run()
	{
		AudioPlayer.invokeScriptFunction( owner.listener, "audioPlayerDurationAvailable", args );
	}
}
