package com.jallador.m2active.client.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.util.UUID;

import se.krka.kahlua.vm.LuaClosure;

/**
 * The script object "Runtime": the runtime's API level, and the application events scripts may
 * handle, applicationResumed(), applicationPaused() and openURL(url). It also keeps the
 * installation id ("acit") that the push and payment servers know this installation by.
 */
public class RuntimeModule extends ScriptModule {

	/** The API level of this runtime, as scripts read it and deprecation messages name it. */
	private static final String VERSION = "1.0";

	private static final String PREFERENCES = "m2active.runtime";

	/**
	 * Volatile, so a thread other than the one that ran register sees the published instance.
	 */
	private static volatile RuntimeModule instance;

	private String acit = null;

	public static void register() {
		registerClass("Runtime", RuntimeModule.class);

		registerEventName("applicationResumed");
		registerEventName("applicationPaused");
		registerEventName("openURL");

		// Assigned before finishClassValue, so getInstance returns the same object that scripts
		// see as "Runtime".
		instance = new RuntimeModule();
		finishClassValue(instance);
	}

	protected RuntimeModule() {
	}

	public static RuntimeModule getInstance() {
		return instance;
	}

	public static String getVersionString() {
		return VERSION;
	}

	/**
	 * The id of this installation: made once, then kept in the app's preferences.
	 */
	public synchronized String getAcit() {
		// Synchronized, so two threads asking at once cannot create and store two different ids.
		if (acit == null) {
			// Requires the client instance; it is the Context that supplies the preferences.
			SharedPreferences preferences = M2ActiveClient.getInstance()
					.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			acit = preferences.getString("acit", null);
			if (acit == null) {
				acit = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is on disk before it is returned and
				// used.
				preferences.edit().putString("acit", acit).commit();
			}
		}
		return acit;
	}

	/**
	 * Calls the script's applicationResumed handler, if set; called on the main thread.
	 */
	public static void notifyApplicationResumed() {
		if (instance != null) {
			// The handler is called with a single nil argument and no self.
			invokeClosureIfSet(getFunction(instance, "applicationResumed"), null);
		}
	}

	/**
	 * Calls the script's applicationPaused handler, if set; called on the main thread.
	 */
	public static void notifyApplicationPaused() {
		if (instance != null) {
			invokeClosureIfSet(getFunction(instance, "applicationPaused"), null);
		}
	}

	/**
	 * Hands a URI that opened the application to the script's openURL handler. Returns false when
	 * no handler is set, so the caller keeps the URI for a later attempt.
	 */
	public static boolean dispatchUri(String uri) {
		// getFunction gives null for anything that is not a Lua function, so a Java function under
		// "openURL" counts as no handler.
		LuaClosure handler = instance == null ? null : getFunction(instance, "openURL");
		if (handler == null) {
			return false;
		}
		// The URI is the only argument; no self is passed.
		invokeClosureIfSet(handler, uri);
		return true;
	}

	@Override
	protected String getModuleName() {
		return "Runtime";
	}
}
