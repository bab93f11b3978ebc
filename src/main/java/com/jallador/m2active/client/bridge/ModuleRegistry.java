/*
 * Tracks Lua modules through two stages, pending and loaded, in static state shared by all
 * callers. loadModule reads the "<name>.lbc" chunk, marks the name pending and posts a ScriptTask2
 * to the main handler. markModuleLoaded then moves the name to loaded and notifies, in order, the
 * queued native OptionsMenuHost listeners, the queued Lua callback tables and the script's global
 * moduleLoaded closure. markModuleFailed drops a pending name so it can be loaded again, and reset
 * forgets everything.
 */
package com.jallador.m2active.client.bridge;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.util.ResourceUtil;
import com.jallador.m2active.logging.LogDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

public class ModuleRegistry extends ScriptModule {

	private static final String TAG = ModuleRegistry.class.getSimpleName();

	/**
	 * Set once in register; notifyModuleLoaded uses it to invoke the script's closure.
	 */
	private static volatile ModuleRegistry instance;

	private static LuaClosure moduleLoadedCallback = null;

	private static final ArrayList loadedModules = new ArrayList<String>();

	/**
	 * Names whose chunk has been queued but not yet marked loaded or failed. Only the keys are
	 * read.
	 */
	private static final Map pendingModules = new HashMap<String, Boolean>();

	/**
	 * Per-module queues that are emptied each time that module is announced.
	 */
	private static final Map moduleListeners
			= new HashMap<String, ArrayList<OptionsMenuHost>>();

	private static final Map moduleCallbacks
			= new HashMap<String, ArrayList<LuaTable>>();

	public static void register() {

		registerClass("ModuleManager", ModuleRegistry.class);

		defineFunction("loadModule", new LoadModuleFunction());
		defineFunction("moduleLoaded", new IsModuleLoadedFunction());

		registerEventName("moduleLoaded"); // placeholder for callback

		instance = new ModuleRegistry();
		finishClassValue(instance);
	}

	protected ModuleRegistry() {
		// nothing to do
	}

	@Override
	protected String getModuleName() {
		return "ModuleManager";
	}

	/**
	 * Clears only the loaded list. Pending names, listeners and callbacks stay.
	 */
	public static void clearLoadedModules() {
		loadedModules.clear();
	}

	/**
	 * Forgets every module, pending name, listener and callback, as when the VM stops.
	 */
	public static void reset() {
		loadedModules.clear();
		pendingModules.clear();
		moduleListeners.clear();
		moduleCallbacks.clear();
		moduleLoadedCallback = null;
	}

	/**
	 * The module must be pending and not yet loaded, otherwise IllegalStateException is thrown and
	 * nothing changes.
	 */
	public static void markModuleLoaded(String moduleName, LuaClosure callback) {
		// Mark loaded, then notify all
		if (loadedModules.contains(moduleName)) {
			throw new IllegalStateException("Module already loaded.");
		}
		if (!pendingModules.containsKey(moduleName)) {
			throw new IllegalStateException("Attempted moduleLoaded with unknown module.");
		}
		loadedModules.add(moduleName);
		pendingModules.remove(moduleName);

		notifyModuleLoaded(moduleName);
	}

	/**
	 * A module whose script failed is no longer pending, so a later loadModule runs it again; its
	 * queued callbacks wait for that run.
	 */
	public static void markModuleFailed(String moduleName) {
		pendingModules.remove(moduleName);
	}

	private static void notifyModuleLoaded(String moduleName) {
		// Notify all the native listeners
		ArrayList listeners = (ArrayList) moduleListeners.get(moduleName);
		if (null != listeners) {
			// Each entry is removed before it is called, so every queued listener fires once and
			// the queue ends empty. Later interest has to register again.
			while (listeners.size() > 0) {
				OptionsMenuHost listener = (OptionsMenuHost) listeners.get(0);
				listeners.remove(0);
				listener.onModuleLoaded(moduleName);
			}
		}

		// Notify all the lua listeners
		ArrayList callbacks = (ArrayList) moduleCallbacks.get(moduleName);
		if (null != callbacks) {
			while (callbacks.size() > 0) {
				LuaTable listener = (LuaTable) callbacks.get(0);
				callbacks.remove(0);
				// Calls the table's moduleLoaded function with the module name.
				invokeScriptFunction(listener, "moduleLoaded", moduleName);
			}
		}

		// The script-wide closure runs last, after the per-module queues.
		instance.invokeClosureIfSet(moduleLoadedCallback, moduleName);
	}

	/**
	 * There are three cases. A new name is loaded. A pending name is ignored, and its queued
	 * callbacks wait for markModuleLoaded. A loaded name is announced again at once, which empties
	 * its queues. For example, calling loadModule("a") twice before the first run finishes queues
	 * only one task.
	 */
	public static void loadModule(String moduleName) {
		if (!loadedModules.contains(moduleName)
				&& !pendingModules.containsKey(moduleName)) {

			// A module named "menu" is read from "menu.lbc". A missing chunk throws before the
			// name is marked pending.
			LuaClosure chunk = ResourceUtil.loadChunk(moduleName + ".lbc");
			if (null == chunk) {
				throw new RuntimeException("Module " + moduleName + " could not be loaded.");
			}

			// The name is marked pending before the task is posted, so calls made before the task
			// runs do not queue it again.
			pendingModules.put(moduleName, Boolean.FALSE);
			ScriptTask2 task = new ScriptTask2(moduleName, chunk);
			M2ActiveClient.mainHandler.post(task);
		}
		else {
			// silently notify module loaded
			if (loadedModules.contains(moduleName)) {
				notifyModuleLoaded(moduleName);
			}

		}
	}

	public static boolean isModuleLoaded(String moduleName) {
		return loadedModules.contains(moduleName);
	}

	/**
	 * Creates the module's queue the first time a callback is added.
	 */
	private static void addModuleCallback(String module, LuaTable callback) {
		ArrayList callbacks = (ArrayList) moduleCallbacks.get(module);
		if (null == callbacks) {
			callbacks = new ArrayList<LuaTable>();
			moduleCallbacks.put(module, callbacks);
		}
		callbacks.add(callback);
	}

	@Override
	protected boolean handleBooleanSet(String key, boolean value) {
		return super.handleBooleanSet(key, value);
	}

	@Override
	protected boolean handleDoubleSet(String key, double value) {
		return super.handleDoubleSet(key, value);
	}

	@Override
	protected boolean handleStringSet(String key, String value) {
		return super.handleStringSet(key, value);
	}

	@Override
	protected boolean handleFunctionSet(String key, LuaClosure value) {

		// Stores the script's global moduleLoaded closure, and reports the assignment as handled.
		if ("moduleLoaded" == key) {
			moduleLoadedCallback = value;
			return true;
		}
		return super.handleFunctionSet(key, value);
	}

	@Override
	protected boolean handleObjectSet(String key, Object value) {
		return super.handleObjectSet(key, value);
	}

	private static class LoadModuleFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nArgs) {
			if (1 != nArgs && 2 != nArgs) {
				throw new ArgumentCountException(2, nArgs,
						"modulename, [callback]");
			}
			String module = (String)args.get(0);
			if (2 == nArgs) {
				LuaTable callback = (LuaTable)args.get(1);
				// The callback is queued before loading, so an already-loaded module reaches it
				// right away through loadModule.
				ModuleRegistry.addModuleCallback(module, callback);
			}
			try {
				ModuleRegistry.loadModule(module);
			}
			catch (RuntimeException e) {
				LogDispatcher.logError("ModuleManager", e.getLocalizedMessage());
				e.printStackTrace();
				// Any RuntimeException from loading is logged and ends the process with status -1.
				// Otherwise TRUE is returned to the script.
				System.exit(-1);
			}
			args.push(Boolean.TRUE);
			return 1;
		}
	}

	private static class IsModuleLoadedFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nArgs) {
			if (1 != nArgs) {
				throw new ArgumentCountException(1, nArgs,
						"moduleName");
			}
			if (ModuleRegistry.isModuleLoaded((String)args.get(0))) {
				args.push(Boolean.TRUE);
			}
			else {
				args.push(Boolean.FALSE);
			}
			return 1;
		}
	}
}
