/*
 * Lua module that exposes one shared AudioPlaybackEngine to scripts as the AudioPlayer class.
 * register creates both the module instance and the engine, and publishes the state and
 * stop-reason constants and the play, pause and stop functions. It also declares the content,
 * listener, timeout and state properties that the set and lookup handlers serve. The engine calls
 * back notifyStateChanged and notifyDurationAvailable, which post StateNotifier and
 * DurationNotifier to the UI thread to invoke the script listener.
 */
package com.jallador.m2active.client.android.media.audio;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.file.FileEntry;

import java.io.IOException;

public class AudioPlayer extends ScriptModule
{
	private static final String TAG = AudioPlayer.class.getSimpleName();
	
	private static AudioPlayer instance;

    private static AudioPlaybackEngine player;
    
    public static final void register()
	{
		registerClass("AudioPlayer", AudioPlayer.class);
		
		registerName( "content" );
		registerName( "listener" );
		registerName( "timeout" );
		registerName( "state" );

		defineValue("AUDIO_STOPPED", new Double(AudioPlaybackEngine.AUDIO_STOPPED));
		defineValue("AUDIO_BUFFERING", new Double(AudioPlaybackEngine.AUDIO_BUFFERING));
		defineValue("AUDIO_PLAYING", new Double(AudioPlaybackEngine.AUDIO_PLAYING));
		defineValue("AUDIO_PAUSED", new Double(AudioPlaybackEngine.AUDIO_PAUSED));
		
		defineValue("AUDIO_STOPREASON_NOTFOUND", new Double(AudioPlaybackEngine.AUDIO_STOPREASON_NOTFOUND));
		defineValue("AUDIO_STOPREASON_ENDOFFILE", new Double(AudioPlaybackEngine.AUDIO_STOPREASON_ENDOFFILE));
		defineValue("AUDIO_STOPREASON_USERSTOPPED", new Double(AudioPlaybackEngine.AUDIO_STOPREASON_USERSTOPPED));
		defineValue("AUDIO_STOPREASON_TIMEOUT", new Double(AudioPlaybackEngine.AUDIO_STOPREASON_TIMEOUT));
		
		defineFunction("play", new PlayFunction());
		defineFunction("pause", new PauseFunction());
		defineFunction("stop", new StopFunction());

		instance = new AudioPlayer();
		player = new AudioPlaybackEngine();
		
		finishClassValue(instance);
	}
	
	@Override
	protected String getModuleName()
	{
		return "AudioPlayer";
	}

	public final static AudioPlayer getInstance()
	{
		return instance;
	}
	
	LuaTable listener;

	
	@Override
	protected boolean handleStringSet(final String name, final String value)
	{
		boolean handled = false;
		// Setting content to a string selects a URL or playlist; a null string is left unhandled.
		if( "content" == name ){
			if( value != null ){
				player.setUrl( value );
				handled = true;
			}
		}else{
			handled = super.handleStringSet(name, value);
		}
		
			
		return handled;
	}
	
	@Override
	protected boolean handleObjectSet(final String name,  final Object value)
	{
		boolean handled = false;
		if( "content" == name ){
			// A FileEntry or an ImageSource becomes the source, and other objects are left
			// unhandled. setMediaResource throws IllegalArgumentException for resources that
			// aren't audio or have no content.
			if( value instanceof FileEntry ){
				handled = true;
				player.setMediaFile((FileEntry) value );
			}else if( value instanceof ImageSource ){
				handled = true;
				player.setMediaResource((ImageSource) value );
			}
		}else if( "listener" == name ){
			if( value instanceof LuaTable ){
				handled = true;
				// Stored for the notifiers, which read it only when they run on the UI thread.
				listener = (LuaTable) value;
			}
		}else{
			handled = super.handleObjectSet(name, value);
		}
		
		return handled;
	}

	@Override
	protected boolean handleDoubleSet(final String name, final double value)
	{
		
		boolean handled = false;
		if( "timeout" == name ){
			handled = true;
			// The number is truncated to whole milliseconds; a timer that is already running keeps
			// its old deadline.
			player.timeoutMs = (int)value;
		}else{
			handled = super.handleDoubleSet(name, value);
		}
		
		return handled;
	}
	
	@Override
	protected Object lookupSpecial(final String name)
	{
		Object value = null;
		
		if( "state" == name ){
			// Returned as a Double so scripts can compare it with the published state constants.
			value = new Double( player.getState() );
		}else if( "content" == name ){
			value = player.getCurrentSource();
		}else{
			value = super.lookupSpecial(name);
		}
		
		return value;
	}
	
	
	 public void notifyStateChanged( int state, int reason){
		  if( listener != null ){
			    final Object[] args;
				// Stopped events carry the stop reason as a second argument; other states send
				// only the state.
				if ( AudioPlaybackEngine.AUDIO_STOPPED ==  state ){
					args = new Object[] { new Double( state ), new Double(reason) };
				}else{
					args = new Object[] { new Double( state ) };
				}
				// Engine callbacks can arrive on the playlist-loading thread, so the script call
				// is posted to the UI thread.
				M2ActiveClient.getInstance().runOnUiThread( new StateNotifier( this, args ));		
		  }
	 }
	
	 public void notifyDurationAvailable(int duration){
		  if( listener != null ){
				final Object[] args = { new Double( duration ) };
				M2ActiveClient.getInstance().runOnUiThread( new DurationNotifier( this, args ));
		  }
	 }
	 
	///// LUA FUNCTIONS /////
	
	private static final class PlayFunction implements JavaFunction
	{
		
		@Override
		public int call(LuaCallFrame params, int size)
		{
			if (size != 0)
			{
				throw new ArgumentCountException("Incorrect number of arguments, expecting nothing");
			}
			
			try {
				// An IOException from play is logged rather than raised to the script, and the
				// engine's state stays as play left it.
				player.play();
			} catch (IOException e) {
				LogDispatcher.logWarning(TAG, "Could not play audio. Possible missing, invalid or unavailbable location.", e);
				
			}
			
			return 0;
		}
	}
	
	private static final class StopFunction implements JavaFunction
	{
		
		@Override
		public int call(LuaCallFrame params, int size)
		{
			if (size != 0)
			{
				throw new ArgumentCountException("Incorrect number of arguments, expecting nothing");
			}
			
			player.stop();
			
			return 0;
		}
	}

	
	private static final class PauseFunction implements JavaFunction
	{
		
		@Override
		public int call(LuaCallFrame params, int size)
		{
			if (size != 0)
			{
				throw new ArgumentCountException("Incorrect number of arguments, expecting nothing");
			}

			player.pause();
			
			return 0;
		}
	}
	

}
