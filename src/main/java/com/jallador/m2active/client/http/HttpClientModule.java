/*
 * Bridges HTTP authentication to script code and parses HTTP date strings. requestCredentials
 * posts the host and realm to the script's authenticationHandler closure and then blocks the
 * calling thread on lock. It wakes when the script calls setCredentials or cancelAuthentication,
 * which reach deliverCredentials or releaseWaiter through the shared instance. That instance is
 * created by registerCommands or ensureInitialized. parseDate tries three patterns in order and
 * caches the date symbols of the first successful parse, dropping them when the default locale
 * changes.
 */
package com.jallador.m2active.client.http;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.util.ResourceUtil;

/**
 * Script module "HttpClient": passes credential requests to the script's
 * authenticationHandler, offers url encoding and parses HTTP dates.
 */
public class HttpClientModule extends ScriptModule {

	/**
	 * Set before the handler is posted and cleared by deliverCredentials or releaseWaiter. The
	 * wait loop re-checks it, so a wakeup without a clear does not end the wait.
	 */
	private volatile boolean waiting = false;

	private Object lock = new Object();
	/**
	 * Written by deliverCredentials under lock and read by requestCredentials once its wait ends.
	 */
	private String username = null;
	private String password = null;

	protected HttpClientModule() {
		super();
	}

	public static void registerCommands() {
		registerClass("HttpClient", HttpClientModule.class);
		registerEventName("authenticationHandler");
		defineFunction("setCredentials", new SetCredentialsCommand());
		defineFunction("cancelAuthentication", new CancelAuthCommand());
		defineFunction("urlencode", new UrlEncodeCommand());

		// Replaces any instance that ensureInitialized may have created earlier.
		instance = new HttpClientModule();
		finishClassValue((Object) instance);
	}

	@Override
	protected String getModuleName() {
		return "HttpClient";
	}

	/**
	 * Set by handleFunctionSet when the script assigns authenticationHandler. While it is null,
	 * requestCredentials returns null at once without waiting.
	 */
	private LuaClosure authHandler;

	public static HttpClientModule getInstance() {
		return instance;
	}

	/**
	 * Creates the instance when registerCommands has not run, so that getInstance() gives one.
	 */
	public static void ensureInitialized() {
		if (instance == null) {
			instance = new HttpClientModule();
		}
	}

	/**
	 * Asks the script's authenticationHandler for credentials and blocks
	 * until setCredentials or cancelAuthentication is called.
	 */
	public synchronized String[] requestCredentials(String host, String realm, HttpOperation operation) {
		String[] result = null;
		if (authHandler != null) {
			// Setting waiting and entering wait both happen under lock, so a setCredentials call
			// cannot notify before this thread is waiting.
			synchronized (lock) {
				currentOperation = operation;
				waiting = true;
				postClosureWithArgs(authHandler, new String[]{host, realm});
				while (waiting) {
					try {
						// wait releases lock so that deliverCredentials or releaseWaiter can take
						// it. Interrupts are swallowed and the loop keeps waiting while waiting is
						// true.
						lock.wait();
					} catch (InterruptedException e) {
						// ignore
					}
				}
				currentOperation = operation;
			}
			// Both values must be non-null to form a result; otherwise the caller gets null.
			if (username != null && password != null) {
				result = new String[]{username, password};
			}
		}
		return result;
	}

	private void deliverCredentials(String u, String p) {
		synchronized (lock) {
			password = p;
			username = u;
			waiting = false;
			lock.notify();
		}
	}

	private void releaseWaiter() {
		synchronized (lock) {
			// Tells the operation being authenticated that authentication was cancelled, before
			// waking the waiting thread.
			if (currentOperation != null) { currentOperation.cancelAuthentication(); }
			waiting = false;
			lock.notify();
		}
	}

	@Override
	protected boolean handleFunctionSet(String name, LuaClosure value) {
		boolean result = false;
		// The == test matches only when name is the same String object as this literal, for
		// example an interned constant; other names go to the superclass.
		if ("authenticationHandler" == name) {
			authHandler = value;
			result = true;
		} else {
			result = super.handleFunctionSet(name, value);
		}
		return result;
	}

	/**
	 * Tried in this order by parseDate; the first pattern that parses wins.
	 */
	static String[] dateFormats = {
			//Thu Mar 24 13:26:22 2005
			"EEE MMM d HH:mm:ss yyyy",
			//Tuesday, 18-May-10 13:15:23 GMT
			"EEEE, dd-MMM-yy HH:mm:ss zzz",
			//Thu, 19 Aug 2010 17:09:58 GMT
			"EEE, dd MMM yyyy HH:mm:ss zzz"
	};
	private static DateFormatSymbols dateSymbols = null;
	private static SimpleDateFormat dateFormatter = null;
	private static Locale locale = null;

	/**
	 * Returns the first date any pattern parses, or null if none does. The first success stores
	 * that formatter's symbols, so later formatters use them instead of Locale.US. For example,
	 * "Thu, 19 Aug 2010 17:09:58 GMT" fails the first pattern at the comma and the second at the
	 * space after "19", then matches the third.
	 */
	public static synchronized Date parseDate(String s) {
		Date result = null;
		// The loop leaves the last formatter it tried in this field, so the field is cleared at
		// the start of each call.
		dateFormatter = null;
		resetLocaleIfChanged();
		for (String format : dateFormats) {
			if (dateSymbols != null) {
				dateFormatter = new SimpleDateFormat(format, dateSymbols);
			} else {
				dateFormatter = new SimpleDateFormat(format, Locale.US);
			}
			try {
				result = dateFormatter.parse(s);
				if (dateSymbols == null) {
					dateSymbols = dateFormatter.getDateFormatSymbols();
				}
				break;
			} catch (ParseException e) {
				continue;
			}
		}
		return result;
	}

	/**
	 * On the first call that finds cached symbols, records the default locale. Later calls compare
	 * the current default with that recorded locale and drop the cached symbols when they differ.
	 */
	private static void resetLocaleIfChanged() {
		if (dateSymbols != null) {
			Locale current = Locale.getDefault();
			if (locale != null) {
				if (!locale.equals(current)) {
					dateSymbols = null;
				}
			} else {
				locale = current;
			}
		}
	}

	/**
	 * Static, so only one operation is tracked for the whole module. requestCredentials sets it
	 * and releaseWaiter reads it.
	 */
	private static HttpOperation currentOperation;

	/**
	 * Shared by the static commands below, so it must exist before a script calls them.
	 */
	private static HttpClientModule instance;

	private static class SetCredentialsCommand implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int cnt) {
			if (2 != cnt) {
				throw new ArgumentCountException(2, cnt, "username, password");
			}
			String u = (String) args.get(0);
			String p = (String) args.get(1);
			// Wakes the thread blocked in requestCredentials; with no waiter the values are only
			// stored, and notify has no effect.
			instance.deliverCredentials(u, p);
			return 0;
		}
	}

	private static class CancelAuthCommand implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int cnt) {
			if (cnt != 0) {
				throw new ArgumentCountException(0, cnt);
			}
			instance.releaseWaiter();
			return 0;
		}
	}

	private static class UrlEncodeCommand implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int cnt) {
			if (1 != cnt) {
				throw new ArgumentCountException(1, cnt, "url");
			}
			String url = (String) args.get(0);
			// The encoded string is the single return value.
			args.push(ResourceUtil.urlEncode(url));
			return 1;
		}
	}
}
