/*
 * Packages a Lua closure with an optional context table and arguments so it can run later as a
 * Runnable. run first offers the task to an optional Listener. If the listener declines, run calls
 * the closure through Bootstrap.console.pcall with the context placed before the arguments,
 * notifies the listener, logs any failure pcall reports, and then calls reset. setup or
 * setupWithArgument must be called before run.
 */
package com.jallador.m2active.client.bridge;

import com.jallador.m2active.logging.LogDispatcher;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

public class ScriptTask
extends AbstractRequest
implements Runnable
{
	private static final String TAG = ScriptTask.class.getSimpleName();

	LuaClosure function = null;
	LuaTable  state = null;
	Object[]  arguments = null;
	Listener  callback = null;

	public void setup(LuaTable context,LuaClosure function,Object[] arguments)
	{
		this.state = context;
		this.function = function;
		this.arguments = arguments;
	}

	public void setupWithArgument(LuaTable context, LuaClosure function, Object argument)
	{
		this.state = context;
		this.function = function;

		this.arguments = new Object[1];
		this.arguments[0] = argument;
	}

	public LuaClosure getFunction()
	{
		return function;
	}

	public Object[] getArguments()
	{
		// With state T and arguments [a, b] this gives [T, a, b]. Null or empty arguments give
		// [T]. Without state, arguments is returned unchanged and may be null.
		Object[] result = arguments;

		if(state != null)
		{
			if(arguments != null && arguments.length > 0)
			{
				result = new Object[arguments.length + 1];
				result[0] = state;

				System.arraycopy(arguments, 0, result, 1, arguments.length);
			} else 
			{
				result = new Object[1];
				result[0] = state;
			}
		}
		return result;
	}

	public LuaTable getState()
	{
		return state;
	}


	public void setCallback(Listener callback)
	{
		this.callback  = callback;
	}

	@Override
	public void run() 
	{
		// Let the listener take the task first; nothing runs if it accepts it.
		if(callback != null)
		{
			if(callback.accepts(this))
			{
				return;
			}
		}


		// A false first element means the call failed. The remaining elements may be message
		// strings or Throwables.
		Object[] result =  Bootstrap.console.pcall(function, getArguments());

		if(callback != null)
		{
			// dispatch runs whether pcall succeeded or failed, and before any error logging.
			callback.dispatch(this);
		}

		if(result.length > 0 && result[0] instanceof Boolean && !((Boolean) result[0]))
		{
			LogDispatcher.logError(TAG, "Error executing script!");

			for(int i=1;i<result.length;i++)
			{
				Object item = result[i];

				if(item instanceof String)
				{
					LogDispatcher.logError(TAG, "Stacktrace:\n" + ((String) item));
				}

				if( item instanceof Throwable)
				{
					((Throwable) item).printStackTrace();
				}
			}
		}

		// Reached only when the listener did not accept the task; the early return above skips
		// reset.
		reset();
	}

}
