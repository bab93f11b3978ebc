/*
 * Lua-facing controller for a script model. Each instance wraps a Lua module table that
 * ModuleRegistry must already list as loaded. load links the lookup chain instance, then module
 * table, then the global ModelController table, so script fields and methods resolve through it.
 * callListeners lets a script send a named method with arguments to the listeners registered under
 * the empty-name pair. register must run once to expose newModel, callListeners and isLoaded.
 */
package com.jallador.m2active.client.bridge;

import com.jallador.m2active.client.b.errors.ArgumentCountException;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

public class ModelController extends ScriptModule implements OptionsMenuHost {

	protected boolean loaded = false;

	protected ModelController(String moduleName) {

		// The constructor refuses modules that have not finished loading, so load always finds the
		// module's table.
		if (!ModuleRegistry.isModuleLoaded(moduleName)) {
			throw new RuntimeException("Module not loaded yet");
		}
		load(moduleName, "ModelController");
	}

	public static void register() {
		registerClass("ModelController", ModelController.class);
		registerListenerPair("");

		defineFunction("newModel", new NewModelFunction());

		defineFunction("callListeners", new CallListenersFunction());

		registerName("isLoaded");

		commitClass();
	}

	@Override
	protected String getModuleName() {
		return "ModelController";
	}

	protected void load(String moduleName, String parentName) {
		// The module is looked up as a global of the script environment by its name. Anything
		// other than a table is rejected.
		Object o = Bootstrap.console.getEnvironment().rawget(moduleName);
		if (!(o instanceof LuaTable)) {
			throw new IllegalArgumentException("Module name incorrect ? " + moduleName
					+ ", parent: " + parentName);
		}
		LuaTable newClass = (LuaTable) o;

		Object parent = Bootstrap.console.getEnvironment().rawget(parentName);

		// The module table becomes its own metatable, and its __index points at the parent, so
		// missing keys fall through to ModelController.
		newClass.setMetatable(newClass);
		newClass.rawset("__index", parent);

		this.moduleName = moduleName;
		// Pointing this object's __index at the module table makes lookups on the instance reach
		// the module first.
		rawset((Object) "__index", (Object) newClass);

		loaded = true;
	}

	@Override
	public void onModuleLoaded(String module) {
		load(module, "ModelController");
	}

	@Override
	protected Object lookupSpecial(String key) {
		// isLoaded is computed on read from the loaded flag rather than stored.
		if ("isLoaded" == key) {
			return loaded ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.lookupSpecial(key);
	}

	protected void callMethod(String method, Object[] args) {
		// Every call goes to listeners on the empty-name pair, with the method name as the event.
		fireListeners("", method, args);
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
		return super.handleFunctionSet(key, value);
	}

	@Override
	protected boolean handleObjectSet(String key, Object value) {
		return super.handleObjectSet(key, value);
	}

	private static class NewModelFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nArgs) {
			if (nArgs != 1) {
				throw new ArgumentCountException(1, nArgs,
						"self");
			}

			// The single argument is the module name, and the new controller is pushed as the one
			// return value.
			String moduleName = (String) args.get(0);
			ModelController model = new ModelController(moduleName);

			args.push(model);
			return 1;
		}
	}

	private static class CallListenersFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nArgs) {
			if (nArgs < 2) {
				throw new ArgumentCountException(2, nArgs,
						"self, methodname, [argument...]");
			}

			ModelController self = (ModelController) args.get(0);
			String method = (String) args.get(1);

			// Everything after self and the method name is forwarded. For example, with nArgs 4
			// the array holds arguments 2 and 3.
			Object[] arguments = new Object[nArgs - 2];
			for (int i = 0; i < nArgs - 2; ++i) {
				arguments[i] = args.get(i + 2);
			}

			self.callMethod(method, arguments);
			return 0;
		}
	}
}
