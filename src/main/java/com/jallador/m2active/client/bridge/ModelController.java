package com.jallador.m2active.client.bridge;

import com.jallador.m2active.client.bridge.ArgumentCountException;

/**
 * Model object whose __index is bound to the value named by moduleName, with the ModelController
 * value as that value's __index.
 */
public class ModelController extends ScriptModule implements OptionsMenuHost {

	protected boolean loaded = false;

	protected ModelController(String moduleName) {

		// The module must be loaded already, or construction throws.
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
		Object o = LuaEngine.c().e(moduleName);
		// Rejects any other value, including null.
		if (!(o instanceof a.a.a.b.g)) {
			throw new IllegalArgumentException("Module name incorrect ? " + moduleName
					+ ", parent: " + parentName);
		}
		a.a.a.b.g newClass = (a.a.a.b.g) o;

		Object parent = LuaEngine.c().e(parentName);

		newClass.c(newClass);
		newClass.a("__index", parent);

		this.moduleName = moduleName;
		rawSet((Object) "__index", (Object) newClass);

		// Set last, so a failed lookup leaves loaded false.
		loaded = true;
	}

	@Override
	public void onModuleLoaded(String module) {
		// Rebinds __index to the module with the given name.
		load(module, "ModelController");
	}

	@Override
	protected Object lookupSpecial(String key) {
		if ("isLoaded" == key) {
			return loaded ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.lookupSpecial(key);
	}

	protected void callMethod(String method, Object[] args) {
		// Listeners live under the empty name registered in register().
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
	protected boolean handleFunctionSet(String key, a.a.a.b.c value) {
		return super.handleFunctionSet(key, value);
	}

	@Override
	protected boolean handleObjectSet(String key, Object value) {
		return super.handleObjectSet(key, value);
	}

	private static class NewModelFunction implements a.a.a.b.a_2 {
		@Override
		public int a(a.a.a.b.b args, int nArgs) {
			if (nArgs != 1) {
				throw new ArgumentCountException(1, nArgs,
						"self");
			}

			String moduleName = (String) args.a(0);
			ModelController model = new ModelController(moduleName);

			// Pushes the new model as the single return value.
			args.a(model);
			return 1;
		}
	}

	private static class CallListenersFunction implements a.a.a.b.a_2 {
		@Override
		public int a(a.a.a.b.b args, int nArgs) {
			if (nArgs < 2) {
				throw new ArgumentCountException(2, nArgs,
						"self, methodname, [argument...]");
			}

			ModelController self = (ModelController) args.a(0);
			String method = (String) args.a(1);

			// Everything after self and the method name is forwarded; exactly two arguments give
			// an empty array.
			Object[] arguments = new Object[nArgs - 2];
			for (int i = 0; i < nArgs - 2; ++i) {
				arguments[i] = args.a(i + 2);
			}

			self.callMethod(method, arguments);
			return 0;
		}
	}
}
