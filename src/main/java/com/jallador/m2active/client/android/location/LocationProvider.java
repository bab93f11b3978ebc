/*
 * Bridges LocationService to scripts as the "LocationProvider" object. register creates the single
 * instance, publishes it and subscribes it to the service, so it must run before any location
 * events are wanted. Script calls start or stop continuous GPS updates or ask for one location.
 * Service callbacks update state, active and lastLocation and forward events either to the script
 * listener table or to the pending one-shot callback. The states 0, 1 and 2 are published as
 * STATE_UNAVAILABLE, STATE_TEMPORARILY_UNAVAILABLE and STATE_AVAILABLE and match the values
 * LocationService sends.
 */
package com.jallador.m2active.client.android.location;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

import com.jallador.m2active.client.bridge.ScriptModule;

public class LocationProvider extends ScriptModule implements LocationCallback {

	/**
	 * The single instance created in register; the Lua function objects and the setter reach all
	 * state through it.
	 */
	private static LocationProvider instance;
	private LuaTable listener = null;
	/**
	 * Script callback for requestLocationOnce, held only until onLocationFound delivers to it.
	 */
	private LuaTable pendingCallback = null;
	/**
	 * Most recent fix from either callback path; while it is set, requestLocationOnce answers from
	 * it without touching GPS.
	 */
	private LocationData lastLocation = null;
	private int state = 0;
	private boolean active = false;
	/**
	 * True between startUpdates and stopUpdates; while it is false, onStateChanged drops service
	 * state changes.
	 */
	private boolean started = false;

	public static void register() {
		registerClass("LocationProvider", LocationProvider.class);
		defineValue("STATE_UNAVAILABLE", new Double(0));
		defineValue("STATE_TEMPORARILY_UNAVAILABLE", new Double(1));
		defineValue("STATE_AVAILABLE", new Double(2));
		registerName("lastKnownLocation");
		registerName("listener");
		registerName("active");
		registerName("state");
		registerName("canOpenGPSSettings");
		defineFunction("startLocationUpdates", new StartUpdatesFn());
		defineFunction("stopLocationUpdates", new StopUpdatesFn());
		defineFunction("requestSingleLocation", new RequestSingleLocationFn());
		defineFunction("openGPSSettings", new OpenGpsSettingsFn());
		// The instance must exist before finishClassValue and addListener, because both receive
		// it.
		instance = new LocationProvider();
		finishClassValue(instance);
		LocationService.getInstance().addListener(instance);
	}

	@Override
	protected String getModuleName() {
		return "LocationProvider";
	}

	@Override
	protected Object lookupSpecial(String key) {
		Object res = null;
		if ("active" == key) {
			res = this.active ? Boolean.TRUE : Boolean.FALSE;
		} else if ("state" == key) {
			res = new Double(state);
		} else if ("lastKnownLocation" == key) {
			res = lastLocation;
		} else if ("canOpenGPSSettings" == key) {
			// isAvailable is true whenever the GPS provider query returns, whether GPS is enabled
			// or not, so this is false only when that query throws IllegalArgumentException.
			res = LocationService.getInstance().isAvailable() ? Boolean.TRUE : Boolean.FALSE;
		} else {
			res = super.lookupSpecial(key);
		}
		return res;
	}

	@Override
	protected boolean handleObjectSet(String key, Object value) {
		boolean done = true;
		// Only the listener table is handled here, by casting the value to LuaTable; returning
		// true marks the key as handled, and other keys go to ScriptModule.
		if ("listener" == key) {
			instance.listener = (LuaTable) value;
		} else {
			done = super.handleObjectSet(key, value);
		}
		return done;
	}

	private static class StartUpdatesFn implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			// Pushes whether the GPS provider was enabled when updates were requested; the flags
			// are set and updates requested either way.
			if (instance.startUpdates()) {
				args.push(Boolean.TRUE);
			} else {
				args.push(Boolean.FALSE);
			}
			return 1;
		}
	}

	private static class RequestSingleLocationFn implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			// Exactly one argument, the callback table, is accepted, and it is cast to LuaTable.
			if (1 != nargs) {
				throw new RuntimeException(
						"Incorrect number of arguments, expecting delegate callback function");
			}
			instance.requestLocationOnce((LuaTable) args.get(0));
			return 0;
		}
	}

	private static class OpenGpsSettingsFn implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			// openSettings always returns true, so scripts always receive true here.
			if (LocationService.getInstance().openSettings()) {
				args.push(Boolean.TRUE);
			} else {
				args.push(Boolean.FALSE);
			}
			return 1;
		}
	}

	private static class StopUpdatesFn implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			instance.stopUpdates();
			return 0;
		}
	}

	public boolean startUpdates() {
		// The flags are set before requesting because requestUpdates may replay the last known fix
		// synchronously, and onStateChanged ignores events unless started is true.
		active = true;
		started = true;
		return LocationService.getInstance().requestUpdates();
	}

	public void stopUpdates() {
		// Updates are removed first, and then both flags are cleared so that later state callbacks
		// are dropped.
		LocationService.getInstance().removeUpdates();
		started = false;
		active = false;
	}

	@Override
	public void onStateChanged(int newState) {
		// Changes that arrive while updates are not started are ignored entirely, including the
		// state value itself.
		if (started) {
			state = newState;
			switch (newState) {
			case 2:
				if (started) {
					active = true;
				}
				break;
			case 1:
			case 0:
				active = false;
				break;
			default:
				break;
			}
			// Scripts receive the raw numeric state, for example 1 after the provider reports that
			// it is temporarily unavailable.
			postScriptEvent(instance.listener, "locationStateChange", new Double(newState));
		}
	}

	@Override
	public void onLocationUpdated(LocationData data) {
		// A delivered fix implies availability, so state becomes 2 and active becomes true without
		// waiting for a state callback; this also happens when started is false.
		lastLocation = data;
		state = 2;
		active = true;
		postScriptEvent(instance.listener, "locationUpdated", data);
	}

	@Override
	public void onLocationFound(LocationData data) {
		lastLocation = data;
		// The fix goes to the one-shot callback, which is then cleared so each request is answered
		// once.
		postScriptEvent(instance.pendingCallback, "locationFound", data);
		instance.pendingCallback = null;
	}

	/**
	 * Without a cached fix: pendingCallback is stored, LocationService.oneShot is set, and
	 * startUpdates registers for GPS. The next fix, possibly the replayed last known one, makes
	 * the service remove updates and call onLocationFound. With a cached fix, the callback is
	 * posted synchronously before this method returns.
	 */
	public void requestLocationOnce(LuaTable callback) {
		instance.pendingCallback = callback;
		if (instance.lastLocation != null) {
			instance.onLocationFound(instance.lastLocation);
		} else {
			LocationService.getInstance().oneShot = true;
			instance.startUpdates();
		}
	}
}
