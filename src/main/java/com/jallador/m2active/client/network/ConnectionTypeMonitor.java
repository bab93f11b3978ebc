/*
 * Lets Lua scripts watch the connection type for chosen URLs as the NetworkInfo module.
 * Registering a callback starts a ConnectivityReceiver on first use, records the current type in
 * states and calls fetchState; the receiver later calls checkConnectionChanges, which refetches
 * only URLs whose stored type differs. Unknown or no connection is dispatched directly, while WWAN
 * or WiFi first sends a HEAD request to the URL, and onComplete dispatches the stored type, or 1
 * if the request failed. Dispatch posts a connectionTypeChanged event with the URL and type to
 * every callback registered for that URL.
 */
package com.jallador.m2active.client.network;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.http.GetOperation;
import com.jallador.m2active.client.http.HeadOperation;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.http.OperationListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionTypeMonitor extends ScriptModule implements OperationListener {
	private static ConnectionTypeMonitor instance;
	private ConnectivityReceiver connectivity;
	/**
	 * Maps each URL to an ArrayList of Lua callback tables; a URL is removed once its list
	 * empties.
	 */
	private Hashtable listenersByUrl = new Hashtable();
	/**
	 * Last known connection type per URL, using the codes 0 to 3 defined in initialize.
	 */
	private Hashtable states = new Hashtable();
	
	protected ConnectionTypeMonitor() {
	}

	@Override
	protected String getModuleName() {
		return "NetworkInfo";
	}

	/**
	 * Must run before any script function is called, since those functions use the instance
	 * created here.
	 */
	public static void initialize() {
		registerClass("NetworkInfo", ConnectionTypeMonitor.class);
	
		defineFunction("registerConnectionTypeChanges", new RegisterConnectionListener());
		defineFunction("unregisterConnectionTypeChanges", new UnregisterConnectionListener());
	
		defineValue("CONNECTION_TYPE_UNKNOWN", new Double(0.0));
		defineValue("CONNECTION_TYPE_NONE", new Double(1.0));
		defineValue("CONNECTION_TYPE_WWAN", new Double(2.0));
		defineValue("CONNECTION_TYPE_WIFI", new Double(3.0));
		
		instance = new ConnectionTypeMonitor();
		finishClassValue(instance);
	}

	public synchronized static ConnectionTypeMonitor getInstance() {
		return instance;
	}

	/**
	 * Reads the receiver's type afresh for each URL and compares it with that URL's stored type;
	 * e.g. stored 3 (WiFi) and current 2 (WWAN) stores 2 and calls fetchState, which probes the
	 * URL.
	 */
	public void checkConnectionChanges() {
		Enumeration enumtor = listenersByUrl.keys();
		while (enumtor.hasMoreElements()) {
			int newstate = this.connectivity.getConnectionType();
			String url = (String)enumtor.nextElement();
			// Every URL in listenersByUrl has a states entry, since registration writes both and
			// unregistering removes both together.
			int oldstate = ((Integer)states.get(url)).intValue();
			if (oldstate != newstate) {
				states.put(url, new Integer(newstate));
				fetchState(url);
			}
		}
	}
		
	private void fetchState(String url) {
		int state = ((Integer)this.states.get(url)).intValue();
		// Unknown or no connection is reported as is; otherwise the url is probed first
		if (state == 0 || state == 1) {
			dispatchState(url, state);
		} else {
			// Only 2 (WWAN) and 3 (WiFi) reach here; the probe's outcome arrives in onComplete.
			HeadOperation op = new HeadOperation(url);
			op.setResultListener(this);
			try {
				op.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onComplete(HttpOperation op, int reason) {
		String url = op.getUrl();
		if (reason != HttpOperation.OK_STATUS) {
			if (op instanceof HeadOperation) {
				if (op.getHttpStatusCode() == 405 || op.getHttpStatusCode() == 501) {
					GetOperation get = new GetOperation(url);
					get.setResultListener(op.getResultListener());
					try {
						get.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}

			if (op.getAttempts() < 3 && (reason == HttpOperation.NETWORK_ERROR_STATUS || reason == HttpOperation.NETWORK_TIMEOUT_STATUS)) {
				try {
					Thread.sleep(3000);
					op.execute();
					return;
				} catch (InterruptedException interruptedexception) {
				} 
			}

			this.states.put(url, new Integer(1));
		}
		
		Integer current = (Integer)this.states.get(url);
		// After a successful request the URL's entry may be gone if its last callback was
		// unregistered while the request ran.
		if (current == null) {
			return;
		}
		dispatchState(url, current.intValue());
	}
	
	private void dispatchState(String url, int state) {
		// Nothing is dispatched if every listener for the url was unregistered while a request was still running.
		ArrayList listeners = (ArrayList)this.listenersByUrl.get(url);
		if (listeners == null) {
			return;
		}
		this.states.put(url, new Integer(state));
		for (int i =0; i < listeners.size(); i++) {
			LuaTable delegate =	(LuaTable)listeners.get(i);
			// Each callback receives the URL and the type as a Lua number.
			instance.postScriptEventArgs(delegate, "connectionTypeChanged", 
					new Object[] { (Object)url, new Double(state) });
		}
	}

	/**
	 * Lua: unregisterConnectionTypeChanges(url, callback). Removes only the first entry identical
	 * to the callback table; an unknown URL or callback is ignored, and the receiver stays
	 * registered.
	 */
	private static class UnregisterConnectionListener implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int numberOfArgs) {
			if (numberOfArgs != 2) {
				throw new ArgumentCountException(2, numberOfArgs, "url, callback");
			}

			String url = (String)args.get(0);
			LuaTable delegate = (LuaTable)args.get(1);
			if (instance.listenersByUrl.containsKey(url)) {
				ArrayList listeners = (ArrayList)instance.listenersByUrl.get(url);
				for (int i = 0; i < listeners.size(); i++) {
					if (listeners.get(i) == delegate) {
						listeners.remove(i);
						break;
					}
				}
				
				if (listeners.size() == 0) {
					instance.listenersByUrl.remove(url);
					if (instance.states.containsKey(url)) {
						instance.states.remove(url);
					}
				}
			}
			return 0;
		}
	}

	/**
	 * Lua: registerConnectionTypeChanges(url, callback). The same callback may be added twice and
	 * then gets each event twice; every registration refetches the URL, so callbacks already on it
	 * are notified too.
	 */
	private static class RegisterConnectionListener implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int numberOfArgs) {
			if (numberOfArgs != 2) {
				throw new ArgumentCountException(2, numberOfArgs, "url, callback");
			}

			//On the first registration we need to make sure that 
			//we are listening for connectivity changes
			if (instance.connectivity == null) {
				instance.connectivity = new ConnectivityReceiver();
			}
			
			String url = (String)args.get(0);
			LuaTable delegate = (LuaTable)args.get(1);
			if (!instance.listenersByUrl.containsKey(url)) {
				instance.listenersByUrl.put(url, new ArrayList());
			}
			
			((ArrayList)instance.listenersByUrl.get(url)).add(delegate);
			instance.states.put(url, new Integer(instance.connectivity.getConnectionType()));
			instance.fetchState(url);
			return 0;
		}
	}
}
