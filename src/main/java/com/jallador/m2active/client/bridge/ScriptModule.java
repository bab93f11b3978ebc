package com.jallador.m2active.client.bridge;

import android.os.Handler;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.logging.LogDispatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

/**
 * Base of every Java object that scripts see, and the builder of the script classes.
 * <p>
 * A script class is built by registerClass, then the define and register calls, which add to the
 * class that is open, then commitClass, which publishes the class table as a global, or
 * finishClassValue, which publishes one instance under the class name instead. One class is open
 * at a time, so helpers called during a registration add to whichever class is open. A class that
 * defines no "new" gets one that makes an instance of its Java class, when that class can be made
 * without arguments; otherwise it has no "new", not even an inherited one.
 * <p>
 * An instance is a table to scripts. A read goes to lookupSpecial, a write to the handle*Set hook
 * of the value's type, always with the key interned, so that hooks may compare keys with ==.
 * Values that no hook claims are kept on the instance. An instance is its own metatable: its
 * "__index" is the class table named by getModuleName(), or the table a Lua module put there with
 * rawset("__index", module), so that functions, constants and class-level values are found there.
 */
public abstract class ScriptModule implements LuaTable {

	private static final String TAG = ScriptModule.class.getSimpleName();

	/** The one VM, given to setVm at boot. */
	protected static LuaState luaState;

	/** Committed script classes by name. */
	private static final HashMap<String, ScriptClass> classes = new HashMap<String, ScriptClass>();

	/** The class between registerClass and commitClass or finishClassValue; null otherwise. */
	private static ScriptClass openClass = null;

	/**
	 * The script name of this object. It starts as getModuleName(); a Lua module that extends this
	 * object puts its own name here.
	 */
	protected String moduleName;

	/** Values no hook claimed, and every value under a key that is not a string. */
	private final LuaTable values = new LuaTableImpl();

	/** The "__index" set on this object; null means the class table. */
	private Object index = null;

	/** A metatable set from outside; null means that this object is its own metatable. */
	private LuaTable metatable = null;

	/** Listener tables by pair name, see registerListenerPair. */
	private HashMap<String, ArrayList<Object>> listeners = null;

	/** A script class: its table, and the event names getEventNames reports. */
	private static final class ScriptClass {
		final String name;
		final Class<?> javaClass;
		final LuaTable table = new LuaTableImpl();
		final ArrayList<String> events = new ArrayList<String>();
		/** Whether the class itself defined (or removed) "new". */
		boolean newDefined = false;

		ScriptClass(String name, Class<?> javaClass) {
			this.name = name;
			this.javaClass = javaClass;
		}
	}

	protected ScriptModule() {
		moduleName = getModuleName();
	}

	/**
	 * The name of the script class of this object, which gives its class table.
	 */
	protected abstract String getModuleName();

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// C L A S S   B U I L D E R
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets the VM every script class and call uses. A new VM starts with no classes.
	 */
	public static void setVm(LuaState vm) {
		luaState = vm;
		// Class tables of the previous VM are dropped, so inheritClass and classTable see only
		// classes registered for the new VM.
		classes.clear();
		openClass = null;
	}

	/**
	 * Sets a global function, such as "import".
	 */
	public static void defineGlobalFunction(String name, JavaFunction function) {
		// rawset bypasses any metatable of the environment.
		luaState.getEnvironment().rawset(name, function);
	}

	/**
	 * Opens a new script class implemented by the Java class, which gives the default "new" (see
	 * defaultConstructor). Instances find their class table through getModuleName().
	 */
	protected static void registerClass(String scriptName, Class<?> javaClass) {
		// A class opened before the previous one was committed replaces it, and the earlier class
		// is never published.
		openClass = new ScriptClass(scriptName, javaClass);
	}

	/**
	 * Copies the functions, values and event names of a committed class into the open class, so it
	 * must come before the definitions that replace inherited ones. Later changes to the parent's
	 * table are not seen by the open class.
	 */
	protected static void inheritClass(String parentName) {
		ScriptClass parent = classes.get(parentName);
		if (parent == null) {
			throw new IllegalStateException("Script class " + parentName + " is not registered yet");
		}
		ScriptClass cls = openClass();
		// A shallow copy: inherited functions and values are the parent's own objects.
		Object[] keys = parent.table.keys();
		for (int i = 0; i < keys.length; i++) {
			// The parent's "new" is copied too, but newDefined stays false, so publish replaces it
			// with this class's default constructor, or removes it.
			cls.table.rawset(keys[i], parent.table.rawget(keys[i]));
		}
		// Names the child registers again appear twice in getEventNames.
		cls.events.addAll(parent.events);
	}

	/**
	 * Closes the open class and publishes its class table as a global of the same name.
	 */
	protected static void commitClass() {
		publish(openClass().table);
	}

	/**
	 * The "new" of a class that defines none itself: it makes an instance of the Java class,
	 * ignoring any arguments, when that is a concrete ScriptModule with a constructor without
	 * arguments that is not private; else null.
	 */
	private static JavaFunction defaultConstructor(Class<?> javaClass) {
		// Classes that are not ScriptModules, and abstract classes, get no "new".
		if (javaClass == null || !ScriptModule.class.isAssignableFrom(javaClass)
				|| Modifier.isAbstract(javaClass.getModifiers())) {
			return null;
		}
		final Constructor<?> constructor;
		try {
			// Only a constructor without arguments declared by this class itself counts; one
			// inherited from a superclass does not.
			constructor = javaClass.getDeclaredConstructor();
		} catch (NoSuchMethodException e) {
			return null;
		}
		if (Modifier.isPrivate(constructor.getModifiers())) {
			return null;
		}
		// Lets protected and package-private constructors, like those of the modules in this
		// package, be called from here.
		constructor.setAccessible(true);
		return new JavaFunction() {
			@Override
			public int call(LuaCallFrame callFrame, int nArguments) {
				try {
					// Script arguments are ignored; the call always returns the one new instance.
					callFrame.push(constructor.newInstance());
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					// Unwrapped, so the script error shows the exception the constructor threw,
					// not the reflection wrapper.
					throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
				return 1;
			}
		};
	}

	/**
	 * Closes the open class and publishes the given instance under the class name instead of the
	 * class table; the class table stays the instance's __index.
	 */
	protected static void finishClassValue(Object instance) {
		publish(instance);
	}

	private static void publish(Object global) {
		ScriptClass cls = openClass();
		if (!cls.newDefined) {
			// Rawsetting null removes "new", so a class without a usable constructor has none.
			cls.table.rawset("new", defaultConstructor(cls.javaClass));
		}
		classes.put(cls.name, cls);
		luaState.getEnvironment().rawset(cls.name, global);
		// The class is closed only after it is published; a failure above leaves it open.
		openClass = null;
	}

	private static ScriptClass openClass() {
		if (openClass == null) {
			throw new IllegalStateException("No script class is being registered");
		}
		return openClass;
	}

	/**
	 * Puts a Java function in the open class; instances call it as obj:name(...), so argument 0 is
	 * self. A null function removes the entry; a null "new" leaves the class without one.
	 */
	protected static void defineFunction(String name, JavaFunction function) {
		ScriptClass cls = openClass();
		cls.table.rawset(name, function);
		// Set even for a null function, which is how a class removes "new" on purpose.
		if ("new".equals(name)) {
			cls.newDefined = true;
		}
	}

	/**
	 * Puts a constant in the open class.
	 */
	protected static void defineValue(String name, Object value) {
		openClass().table.rawset(name, value);
	}

	/**
	 * Puts a number in the open class, as the Double every Lua number is (ints arrive here too).
	 */
	protected static void defineValue(String name, double value) {
		defineValue(name, Double.valueOf(value));
	}

	/**
	 * Sets a class-level number, which scripts may change on the class table.
	 */
	protected static void setDoubleProperty(String name, Double value) {
		defineValue(name, value);
	}

	/**
	 * Sets a class-level boolean, which scripts may change on the class table.
	 */
	protected static void setBooleanProperty(String name, boolean value) {
		defineValue(name, Boolean.valueOf(value));
	}

	/**
	 * Sets a class-level integer, read back with readInt; the flag is not used (every caller
	 * passes false).
	 */
	protected static void setIntProperty(String name, int value, boolean flag) {
		// The int widens to double, so the double overload stores a Double; readInt narrows it
		// back.
		defineValue(name, value);
	}

	/**
	 * Declares a property of the open class. Reads and writes of every key reach the hooks, with
	 * the key interned, whether it was declared or not, so the declaration names it for the reader.
	 */
	protected static void registerName(String name) {
		// Only checks that a class is open; calling it with none open throws.
		openClass();
	}

	/**
	 * Declares a property of the open class; the same as registerName.
	 */
	protected static void registerMethodName(String name) {
		registerName(name);
	}

	/**
	 * Declares a property of the open class; the same as registerName.
	 */
	protected static void registerFieldName(String name) {
		registerName(name);
	}

	/**
	 * Declares a callback property of the open class, which scripts set to a function.
	 */
	protected static void registerEventName(String name) {
		openClass().events.add(name);
	}

	/**
	 * The event names of a committed class and its parents; empty for an unknown class.
	 */
	protected static ArrayList<String> getEventNames(String className) {
		ScriptClass cls = classes.get(className);
		// A copy, so callers cannot change the registered list.
		return cls == null ? new ArrayList<String>() : new ArrayList<String>(cls.events);
	}

	/**
	 * Adds the functions add&lt;pairName&gt;Listener(self, listener) and
	 * remove&lt;pairName&gt;Listener(self, listener) to the open class; fireListeners calls the
	 * listeners added.
	 */
	protected static void registerListenerPair(String pairName) {
		defineFunction("add" + pairName + "Listener", new ListenerFunction(pairName, true));
		defineFunction("remove" + pairName + "Listener", new ListenerFunction(pairName, false));
	}

	/** Adds a listener table to, or removes it from, the list of its pair on self. */
	private static final class ListenerFunction implements JavaFunction {
		private final String pairName;
		private final boolean add;

		ListenerFunction(String pairName, boolean add) {
			this.pairName = pairName;
			this.add = add;
		}

		@Override
		public int call(LuaCallFrame callFrame, int nArguments) {
			// Exactly self and the listener; a call with the dot rather than the colon syntax has
			// one argument too few.
			if (nArguments != 2) {
				throw new ArgumentCountException(2, nArguments, "self, listener");
			}
			// A self that is not a ScriptModule throws ClassCastException.
			ScriptModule self = (ScriptModule) callFrame.get(0);
			Object listener = callFrame.get(1);
			if (self.listeners == null) {
				self.listeners = new HashMap<String, ArrayList<Object>>();
			}
			ArrayList<Object> list = self.listeners.get(pairName);
			if (list == null) {
				list = new ArrayList<Object>();
				self.listeners.put(pairName, list);
			}
			// A listener is held once, however often it is added.
			list.remove(listener);
			if (add) {
				list.add(listener);
			}
			return 0;
		}
	}

	/**
	 * Calls listener:method(args...) on every listener of the pair, in the order they were added.
	 */
	protected void fireListeners(String pairName, String method, Object[] args) {
		// Null when no listener was ever added for this pair.
		ArrayList<Object> list = listeners == null ? null : listeners.get(pairName);
		if (list != null) {
			// A copy, so a listener may remove itself while it is called.
			Object[] targets = list.toArray();
			for (int i = 0; i < targets.length; i++) {
				// A listener that is not a table, or has no such method, is skipped.
				invokeScriptFunction(targets[i], method, args);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// S C R I P T   U N I T S
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Script lengths are millimetres; this gives the nearest number of pixels.
	 */
	public static int toScaledInt(double millimetres) {
		// Example: with a scale of 10 pixels per millimetre, 2.35 mm gives 23.5, which rounds to
		// 24 pixels.
		return (int) Math.round(millimetres * M2ActiveClient.millimetreScale);
	}

	/**
	 * Pixels as script millimetres.
	 */
	public static double toScaledDouble(int pixels) {
		// Not rounded, so converting pixels to millimetres and back returns the same pixels.
		return pixels / M2ActiveClient.millimetreScale;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// T A B L E   A C C E S S
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * A string key is read through lookupSpecial; "__index" gives the module set on this object or
	 * else the class table, so the VM continues there when lookupSpecial gives nil. Other keys
	 * starting with "__" (metamethods) and keys that are not strings are read from the stored
	 * values.
	 */
	@Override
	public Object rawget(Object key) {
		if (!(key instanceof String)) {
			return values.rawget(key);
		}
		// Keys built by the VM at run time may be distinct String objects; interning lets hooks
		// and the "__index" test use ==.
		String name = ((String) key).intern();
		if (name == "__index") {
			return index != null ? index : classTable();
		} else if (name.startsWith("__")) {
			// Metamethods such as "__tostring" are stored raw, and since the object is its own
			// metatable the VM finds them here.
			return values.rawget(name);
		}
		// Null here lets the VM go on to the "__index" table.
		return lookupSpecial(name);
	}

	/**
	 * A string key is written through the hook of the value's type, and then handleObjectSet if
	 * that hook does not claim it. A number goes to handleDoubleSet, then to handleIntSet as pixels.
	 * "__index" sets the table this object falls back to, e.g. the Lua module that extends it.
	 */
	@Override
	public void rawset(Object key, Object value) {
		if (!(key instanceof String)) {
			values.rawset(key, value);
			return;
		}
		String name = ((String) key).intern();
		if (name == "__index") {
			index = value;
		} else if (name.startsWith("__")) {
			values.rawset(name, value);
		} else if (!handleTypedSet(name, value)) {
			handleObjectSet(name, value);
		}
	}

	private boolean handleTypedSet(String key, Object value) {
		if (value instanceof Boolean) {
			return handleBooleanSet(key, ((Boolean) value).booleanValue());
		} else if (value instanceof Double) {
			double number = ((Double) value).doubleValue();
			// The millimetre hook comes first, then the pixel hook. When neither claims the
			// number, the original Double is stored, not pixels.
			return handleDoubleSet(key, number) || handleIntSet(key, toScaledInt(number));
		} else if (value instanceof String) {
			return handleStringSet(key, (String) value);
		} else if (value instanceof LuaClosure) {
			return handleFunctionSet(key, (LuaClosure) value);
		} else if (value instanceof LuaTable) {
			return handleTableSet(key, (LuaTable) value);
		}
		// nil and values of other kinds, such as Java functions, go straight to handleObjectSet;
		// for nil that removes the stored value.
		return false;
	}

	@Override
	public int len() {
		// Length and iteration see only stored values, never hook properties or class functions.
		return values.len();
	}

	@Override
	public Object next(Object key) {
		return values.next(key);
	}

	@Override
	public LuaTable getMetatable() {
		// Being its own metatable makes the VM resolve "__index" through rawget above.
		return metatable != null ? metatable : this;
	}

	@Override
	public void setMetatable(LuaTable metatable) {
		this.metatable = metatable;
	}

	private LuaTable classTable() {
		// Uses getModuleName(), not the moduleName field, so a Lua module renaming the object
		// keeps the same class table.
		ScriptClass cls = classes.get(getModuleName());
		return cls == null ? null : cls.table;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// H O O K S
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The value of a property: getOverrideInteger in script units when it has one, else the stored
	 * value. Null lets the VM go on to the __index table.
	 */
	protected Object lookupSpecial(String key) {
		Integer pixels = getOverrideInteger(key);
		if (pixels != null) {
			// Pixels are reported to scripts in millimetres.
			return Double.valueOf(toScaledDouble(pixels.intValue()));
		}
		return values.rawget(key);
	}

	/**
	 * A property measured in pixels, or null.
	 */
	protected Integer getOverrideInteger(String key) {
		return null;
	}

	protected boolean handleBooleanSet(String key, boolean value) {
		return false;
	}

	/**
	 * Returns false, so that the number goes on to handleIntSet and then handleObjectSet.
	 */
	protected boolean handleDoubleSet(String key, double value) {
		return false;
	}

	/**
	 * Receives a number that handleDoubleSet did not claim, converted to pixels.
	 */
	protected boolean handleIntSet(String key, int pixels) {
		return false;
	}

	protected boolean handleStringSet(String key, String value) {
		return false;
	}

	protected boolean handleFunctionSet(String key, LuaClosure value) {
		return false;
	}

	protected boolean handleTableSet(String key, LuaTable value) {
		return false;
	}

	/**
	 * Stores the value on this object (nil removes it), where lookupSpecial finds it.
	 */
	protected boolean handleObjectSet(String key, Object value) {
		values.rawset(key, value);
		return true;
	}

	/**
	 * The value a script would read for the key, as an int; anything but a number gives 0. The
	 * number is narrowed through long, so colours such as 4278190080 keep their 32 bits.
	 */
	protected int readInt(String key) {
		// tableGet follows "__index", so class constants and module values count here, unlike with
		// rawget.
		Object value = luaState.tableGet(this, key);
		// A direct cast would saturate: (int) 4278190080.0 is 2147483647, while narrowing through
		// long keeps the low 32 bits, -16777216.
		return value instanceof Double ? (int) ((Double) value).longValue() : 0;
	}

	/**
	 * The value a script would read for the key; anything but a number gives 0.
	 */
	protected double readDouble(String key) {
		Object value = luaState.tableGet(this, key);
		return value instanceof Double ? ((Double) value).doubleValue() : 0;
	}

	/**
	 * The value a script would read for the key; anything but a boolean gives false.
	 */
	protected boolean readBoolean(String key) {
		Object value = luaState.tableGet(this, key);
		return value instanceof Boolean && ((Boolean) value).booleanValue();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// C A L L I N G   S C R I P T S
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Calls target:method(args...) at once on the calling (main) thread. Nothing happens when the
	 * target is nil or has no such method; null args means no arguments after self. A script error
	 * is logged.
	 */
	public static void invokeScriptFunction(Object target, String method, Object... args) {
		if (target instanceof LuaTable) {
			// Looked up through the metatable, so methods of the class table and of a Lua module
			// are found.
			Object function = luaState.tableGet(target, method);
			if (function != null) {
				call(function, withSelf(target, args));
			}
		}
	}

	/**
	 * Calls function(self, args...) at once and returns its first result; null when the function is
	 * null, returns nothing or fails.
	 */
	protected static Object invokeClosureWithSelf(LuaTable self, LuaClosure function, Object... args) {
		if (function == null) {
			return null;
		}
		Object[] results = call(function, withSelf(self, args));
		// Index 0 holds pcall's success flag, so the first result is at index 1.
		return results != null && results.length > 1 ? results[1] : null;
	}

	/**
	 * Calls function(argument) at once when the function is set.
	 */
	protected static void invokeClosureIfSet(LuaClosure function, Object argument) {
		if (function != null) {
			// The function gets the argument alone, with no self.
			call(function, new Object[] { argument });
		}
	}

	/**
	 * The Lua function a script object holds under the name, or null.
	 */
	protected static LuaClosure getFunction(Object target, String name) {
		Object function = target instanceof LuaTable ? luaState.tableGet(target, name) : null;
		// Only Lua functions count; a Java function under the name gives null.
		return function instanceof LuaClosure ? (LuaClosure) function : null;
	}

	/** {TRUE, results...} from the VM, or null after logging a failure. */
	private static Object[] call(Object function, Object[] args) {
		Object[] result = luaState.pcall(function, args);
		// pcall reports FALSE first on failure, followed by the message and, when present, the
		// stack trace.
		if (result.length > 0 && Boolean.FALSE.equals(result[0])) {
			LogDispatcher.logError(TAG, "Error executing script: " + (result.length > 1 ? result[1] : ""));
			if (result.length > 2 && result[2] instanceof String) {
				LogDispatcher.logError(TAG, "Stacktrace:\n" + result[2]);
			}
			return null;
		}
		return result;
	}

	private static Object[] withSelf(Object self, Object[] args) {
		// Null args means no arguments after self.
		int count = args == null ? 0 : args.length;
		Object[] result = new Object[count + 1];
		result[0] = self;
		if (count > 0) {
			System.arraycopy(args, 0, result, 1, count);
		}
		return result;
	}

	/**
	 * Queues function() on the main thread; a null function is ignored.
	 */
	protected static void postClosure(LuaClosure function) {
		postTask(function, null, 0);
	}

	/**
	 * Queues function(argument) on the main thread.
	 */
	protected static void postClosureWithArg(LuaClosure function, Object argument) {
		// A null argument still makes one nil argument.
		postTask(function, new Object[] { argument }, 0);
	}

	/**
	 * Queues function(args...) on the main thread; callable from any thread.
	 */
	public static void postClosureWithArgs(LuaClosure function, Object... args) {
		postTask(function, args, 0);
	}

	/**
	 * Queues function(argument) on the main thread, to run after the delay.
	 */
	public static void postClosureDelayed(LuaClosure function, Object argument, int delayMillis) {
		postTask(function, new Object[] { argument }, delayMillis);
	}

	/**
	 * Queues listener:method(argument) on the main thread.
	 */
	protected static void postScriptEvent(LuaTable listener, String method, Object argument) {
		postScriptEventArgs(listener, method, new Object[] { argument });
	}

	/**
	 * Queues listener:method(args...) on the main thread; null args means no arguments after the
	 * listener. The method is looked up when the task runs, on the thread that owns the VM, and
	 * nothing happens when the listener is nil or has no such method.
	 */
	protected static void postScriptEventArgs(final LuaTable listener, final String method, final Object... args) {
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					// Looked up when the task runs, so a method replaced after posting is the one
					// called.
					LuaClosure function = getFunction(listener, method);
					if (function != null) {
						newTask(listener, function, args).run();
					}
				}
			}, 0);
		}
	}

	private static void postTask(LuaClosure function, Object[] args, long delayMillis) {
		if (function != null) {
			// Tasks posted here carry no self.
			post(newTask(null, function, args), delayMillis);
		}
	}

	/** A task calling function(args...), or function(self, args...) when self is set. */
	private static ScriptTask newTask(LuaTable self, LuaClosure function, Object[] args) {
		ScriptTask task = new ScriptTask();
		task.setup(self, function, args);
		return task;
	}

	private static void post(Runnable task, long delayMillis) {
		// The handler is gone after onDestroy, and with it the thread scripts run on.
		Handler handler = M2ActiveClient.mainHandler;
		if (handler != null) {
			// Even with no delay the task is queued behind the current message; it never runs
			// inline.
			handler.postDelayed(task, delayMillis);
		}
	}
}
