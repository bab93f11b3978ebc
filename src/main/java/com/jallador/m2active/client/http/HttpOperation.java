/*
 * Exposes an HTTP request to Lua scripts as the HttpOperation class and holds its request setup
 * and response state. registerDefaults publishes status and body-type constants, property names,
 * event names and JavaFunction wrappers that forward script calls to instance methods such as
 * addParameter, execute and setCredentials. execute builds an OAuth 1.0 HMAC-SHA1 Authorization
 * header when a consumer key and secret are set, then hands the operation to OperationExecutor.
 * Setters such as setHttpStatusCode and setReceivedData take the response, and onComplete notifies
 * every listener and tells the executor whether to requeue. waitForCredentials blocks its thread
 * on a lock until setCredentials or cancelAuthentication releases it.
 */
package com.jallador.m2active.client.http;

import android.text.TextUtils;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.client.text.Base64;
import com.jallador.m2active.client.util.ResourceUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaException;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

/**
 * Subclasses supply getMethod. Status, response data, parameters, headers, handlers and OAuth
 * settings are kept per instance, while the body-type map, the self-signed flag and the random
 * source are static and shared by all operations.
 */
public abstract class HttpOperation extends ScriptModule implements ProgressListener
{
	private static final String TAG = HttpOperation.class.getSimpleName();

	/**
	 * Subclasses override this with the HTTP method name; signRequest puts its result first in the
	 * OAuth signature base string, so signing a plain HttpOperation throws.
	 */
	public String getMethod() {
		throw new RuntimeException("Tried to use abstract base class of HttpOperation");
	}

	/**
	 * One request or OAuth parameter; each constructor sets exactly one of value, targetFile or
	 * androidFile, and the other two stay null.
	 */
	public static class NameValuePair implements Comparable {
		/**
		 * Both name and value go through BaseLib.rawTostring, so Lua numbers and strings become
		 * Java strings.
		 */
		public NameValuePair(Object name, Object value) {
			this.name = BaseLib.rawTostring(name);
			this.value = BaseLib.rawTostring(value);
		}
		
		public NameValuePair(Object name, FileEntry targetFile) {
			this.name = BaseLib.rawTostring(name);
			this.targetFile = targetFile;
		}

        public NameValuePair(Object name, ImageSource androidFile) {
            this.name = BaseLib.rawTostring(name);
            this.androidFile = androidFile;
        }

        @Override
		public int compareTo(Object another) {
			return compareWith((NameValuePair) another);
		}

		/**
		 * Sorts by name first; values break a tie only when both are non-null, so a file pair and
		 * a text pair with the same name compare equal (0). Example: (a,2) against (a,10) compares
		 * the strings, so "10" sorts before "2".
		 */
		public int compareWith(NameValuePair anotherNv) {
			int cmp = name.compareTo(anotherNv.name);
			if (cmp == 0 && value != null && anotherNv.value != null) {
				cmp = value.compareTo(anotherNv.value);
			}
			return cmp;
		}
		
		public String name;
		public String value = null;
		public FileEntry targetFile = null;
        public ImageSource androidFile = null;
	}
	
	/**
	 * Set by subclasses; read by getUrl, getEncodedUrl and signRequest.
	 */
	protected String url;
	/**
	 * One of the status codes below; starts at OK (0) and is derived from the HTTP code in
	 * setHttpStatusCode unless the operation was already cancelled.
	 */
	private int status = 0;
	private boolean parseReceivedData = true;
	private Object value = null;
	private int httpStatusCode;
	private int contentLength;
	private String rawTextData = null;
	/**
	 * Changed only through incrementAttempts; exposed to scripts as a number.
	 */
	private int attempts = 0;
	/**
	 * Guards execute against a second start and cancel against stopping an idle operation; cancel
	 * and onComplete clear it.
	 */
	private boolean executing = false;
	/**
	 * Each value must be an Iterable of strings, because lookupSpecial joins it.
	 */
	private Hashtable responseHeaders;
	private Hashtable requestHeaders = null;
	/**
	 * 0 means unset; lookupSpecial then gives scripts nil.
	 */
	private long responseDate = 0;
	/**
	 * Created by the first addParameter call, so getParameters returns null until then; entries
	 * are NameValuePair and are also folded into the OAuth signature.
	 */
	ArrayList parameters;
	/**
	 * Script-settable through the timeout property; a fractional Lua number is truncated when
	 * stored.
	 */
	private long timeout = 10000;
	private boolean preemptiveAuth = false;

    // Event handlers
    public LuaTable httpOperationListener = null;

    /**
     * Legacy single-closure handlers. Setting one from a script logs a deprecation pointing at
     * httpOperationListener, and each event is posted to both the closure and the listener.
     */
    @Deprecated
    private LuaClosure resultHandler = null;
    @Deprecated
    private LuaClosure uploadProgressUpdate = null; //Takes one argument - the progress
    @Deprecated
    private LuaClosure downloadProgressUpdate = null; //Takes one argument - the progress
    @Deprecated
    private LuaClosure authenticationHandler = null; //Takes two arguments, realm and host
    @Deprecated
    private OperationListener resultListener = null; //Interface for Java usage

	// Authentication
	private final Object lock = new Object();
	/**
	 * Written under lock; the wait loop exits only once it is false.
	 */
	private volatile boolean waitingForAuth;
	private String username = null;
	private String password = null;
    /**
     * Credential source used only when neither script handler is set.
     */
    private CredentialsLookup authProvider;

	// file support
	private boolean identifyAsWebView = false;
	/**
	 * When set, scripts read this as receivedData instead of the parsed value.
	 */
	private FileEntry targetFile = null;
	
	// OAuth-specific properties
	private static SecureRandom random = new SecureRandom();
	public String consumerKey = null;    // The 'consumer key', as set by setOauthConsumerKeyAndSecret()
	public String consumerSecret = null; // The 'shared secret', as set by setOauthConsumerKeyAndSecret()
	public String callbackUrl = null;    // 'oauth_callback', as set by setOauthCallbackUrl()
	public String oauthVerifier = null;  // 'oauth_verifier', as set by setOauthVerifier()
	public String tokenKey = null;       // The token identifier, as set by setOauthTokenKeyAndSecret()
	public String tokenSecret = null;    // The token secret, as set by setOauthTokenKeyAndSecret()
	public long timeOffset = 0;          // Seconds added to the local time for 'oauth_timestamp', as set by setOauthTimeOffset()
	
	/**
	 * Script property m2authRealm; only stored and returned here.
	 */
	public String realm = null;
	
	// JSON Body types
	private static Hashtable bodyTypes = new Hashtable();
	/**
	 * Rebuilt from the map keys after each successful add, with each key prefixed by ", ".
	 */
	private static String bodyTypeNames = new String();
	
	/**
	 * Lua setContentTypeMapping(contentType[, bodyType]). With one argument, or a nil second
	 * argument, the mapping is removed; otherwise the code must be BODY_JSON (0), BODY_TEXT_PLAIN
	 * (1) or BODY_XML (2).
	 */
	private static class ContentTypeSetter implements JavaFunction {
		
		@Override
		public int call(LuaCallFrame args, int count) {
			if (count <= 0) throw new ArgumentCountException(2, count, "sourceType, targetType");
			
			String contentType = (String) args.get(0);
			Double bodyType = -1.0;
			
			if (count > 1) {
				bodyType = (Double) args.get(1);
                if (bodyType == null) { // allow "removing" a Content Type by passing null
                    bodyTypes.remove(contentType);
                } else {
                    // Only these three codes can be mapped; 3 (form) or 4 (multipart) throw before
                    // the map changes.
                    if (bodyType.intValue() == BODY_TEXT_PLAIN || bodyType.intValue() == BODY_APPLICATION_XML || bodyType.intValue() == BODY_APPLICATION_JSON) {
                        bodyTypes.put(contentType, bodyType);
                    } else {
                        throw new IllegalArgumentException("targetType must be HttpOperation.BODY_TEXT_PLAIN, BODY_APPLICATION_XML or BODY_APPLICATION_JSON");
                    }
                    StringBuffer keys = new StringBuffer();
                    // Example: keys text/csv and foo/bar give ", text/csv, foo/bar", in whatever
                    // order the Hashtable enumerates them.
                    for (Enumeration e = bodyTypes.keys(); e.hasMoreElements(); keys.append(", " + ((String) e.nextElement())));
                    bodyTypeNames = keys.toString();
                }
			} else {
                bodyTypes.remove(contentType);
			}
	
			return 0;
		}
	}
	
	/**
	 * Lua op:addParameters(table) copies only string keys, so entries with numeric keys are
	 * skipped; passing through a Hashtable drops the table's order.
	 */
	private static class ParametersAdder implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (count != 2) throw new ArgumentCountException(2, count, "self, properties");
			
			HttpOperation op = (HttpOperation) args.get(0);
			LuaTable table = (LuaTable) args.get(1);
			
			Hashtable httpParams = new Hashtable();
			Object[] keys = table.keys();
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] instanceof String) {
					String key = (String) keys[i];
					Object value = table.rawget(key);
					httpParams.put(key, value);
				}
			}
			op.addParameterTable(httpParams);
			return 0;
		}
	}
	
	/**
	 * Lua op:addParameter(key, value); NameValuePair turns key and value into strings.
	 */
	private static class ParameterAdder implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (count != 3) throw new ArgumentCountException(3, count, "self, key, value");
			
			((HttpOperation) args.get(0)).addParameter(args.get(1) , args.get(2));
			return 0;
		}
	}
	
	/**
	 * This wrapper and the ones after it require an exact argument count, counting self, and throw
	 * ArgumentCountException otherwise.
	 */
	private static class Executor implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (count != 1) throw new ArgumentCountException(1, count, "self");
			
			((HttpOperation) args.get(0)).execute();
			return 0;
		}
	}
	
	private static class Canceller implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (count != 1) throw new ArgumentCountException(1, count, "self");
			
			((HttpOperation) args.get(0)).cancel();
			return 0;
		}	
	}
	
	/**
	 * Releases a thread blocked in waitForCredentials with the given pair.
	 */
	private static class CredentialsSetter implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (3 != count) throw new ArgumentCountException(3, count, "self, username, password");
			
			((HttpOperation) args.get(0)).setCredentials((String) args.get(1), (String) args.get(2));
			return 0;
		}
	}
	
	/**
	 * Releases a waiting thread with no new credentials and marks the operation as authentication
	 * cancelled.
	 */
	private static class AuthenticationCanceller implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (1 != count) throw new ArgumentCountException(1, count, "self");
			
			((HttpOperation) args.get(0)).cancelAuthentication();
			return 0;
		}
	}
	
	/**
	 * The OAuth setters only store values. They take effect at the next execute, which signs only
	 * when both consumer key and secret are non-null.
	 */
	private static class OauthConsumerSetter implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (3 != count) throw new ArgumentCountException(3, count, "self, consumerKey, consumerSecret");
	
			HttpOperation op = (HttpOperation) args.get(0);
			op.consumerKey = (String) args.get(1);
			op.consumerSecret = (String) args.get(2);
			
			return 0;
		}
	}
	
	private static class OauthCallbackSetter implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (2 != count) throw new ArgumentCountException(2, count, "self, callbackUrl");
			
			((HttpOperation) args.get(0)).callbackUrl = (String) args.get(1);
			return 0;
		}	
	}
	
	private static class OauthVerifierSetter implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (2 != count) throw new ArgumentCountException(2, count, "self, verifier");
			
			((HttpOperation) args.get(0)).oauthVerifier = (String) args.get(1);
			return 0;
		}
	}
	
	private static class OauthTokenSetter implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (3 != count) throw new ArgumentCountException(3, count, "self, tokenKey, tokenSecret");
	
			HttpOperation op = (HttpOperation) args.get(0);
			op.tokenKey = (String) args.get(1);
			op.tokenSecret = (String) args.get(2);
			
			return 0;
		}
	}
	
	private static class OauthTimeOffsetSetter implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (2 != count) throw new ArgumentCountException(2, count, "self, offset");
			
			((HttpOperation) args.get(0)).timeOffset = ((Double) args.get(1)).longValue(); 
			return 0;
		}	
	}
	
	private static class HeaderSetter implements JavaFunction {
		
		@Override
		public int call(LuaCallFrame args, int count) {
			if (3 != count) throw new ArgumentCountException(3, count, "self, headerKey, headerValue");
			
			((HttpOperation) args.get(0)).setHeader((String) args.get(1), (String) args.get(2));
			return 0;
		}	
	}
	
	/**
	 * Registers the HttpOperation script class with its constants, properties and functions.
 	 */
	public static void registerDefaults() {
		registerClass("HttpOperation", HttpOperation.class);
		
		// Script-visible status numbers mirror the int constants at the end of the class, e.g.
		// CANCELLED 1.0 matches CANCELLED_STATUS; Lua numbers are doubles, hence 0.0 rather than
		// 0.
		defineValue("OK", 0.0);
		defineValue("CANCELLED", 1.0);
		defineValue("CLIENT_ERROR", 2.0);
		defineValue("SERVER_ERROR", 3.0);
		defineValue("NOT_AUTHORIZED", 4.0);
		defineValue("NETWORK_ERROR", 5.0);
		defineValue("NETWORK_TIMEOUT", 6.0);
		defineValue("CREATE_REQUEST_ERROR", 7.0);
		defineValue("UNKNOWN_ERROR", 10.0);
		defineValue("INVALID_BODY", 8.0);
		defineValue("INVALID_DATA_RECEIVED", 9.0);
        defineValue("AUTHENTICATION_CANCELLED", 11.0);
        defineValue("INSUFFICIENT_STORAGE_SPACE", 12.0);
        defineValue("FILESYSTEM_NOT_WRITEABLE", 13.0);
        defineValue("FILESYSTEM_NOT_AVAILABLE", 14.0);

		// Body-type codes are published from the int constants, so scripts and
		// setContentTypeMapping use the same numbers.
		defineValue("BODY_APPLICATION_JSON", (double) BODY_APPLICATION_JSON);
		defineValue("BODY_TEXT_PLAIN", (double) BODY_TEXT_PLAIN);
		defineValue("BODY_APPLICATION_XML", (double) BODY_APPLICATION_XML);
		defineValue("BODY_WWW_FORM_URLENCODED", (double) BODY_WWW_FORM_URLENCODED);
        defineValue("BODY_MULTIPART_FORM_DATA", (double) BODY_MULTIPART_FORM_DATA);
		
		// lookupSpecial and the handle*Set methods answer for these property names.
		registerName("status");
		registerName("parseReceivedData");
		registerName("receivedData");
		registerName("contentLength");
		registerName("httpStatusCode");
		registerName("rawTextData");
		registerName("attempts");
		registerName("executing");
		registerName("responseHeaders");
		registerName("responseDate");
		registerName("timeout");
		registerName("targetFile");
		registerName("identifyAsWebView");
		registerName("m2authRealm");
        registerName("httpOperationListener");
		
		// Default for the self-signed flag that readBoolean consults in execute.
		setBooleanProperty("acceptSelfSignedSSLCertificates", false);
	
        registerEventName("resultHandler");
        registerEventName("authenticationHandler");
        registerEventName("downloadProgressUpdate");
        registerEventName("uploadProgressUpdate");

		defineFunction("setContentTypeMapping", new ContentTypeSetter());
		defineFunction("addParameters", new ParametersAdder());
		defineFunction("addParameter", new ParameterAdder());
		defineFunction("execute", new Executor());
		defineFunction("cancel", new Canceller());
		defineFunction("new", (JavaFunction)null);
		defineFunction("setCredentials", new CredentialsSetter());
		defineFunction("cancelAuthentication", new AuthenticationCanceller());
		defineFunction("setOauthConsumerKeyAndSecret", new OauthConsumerSetter());
		defineFunction("setOauthCallbackUrl", new OauthCallbackSetter());
		defineFunction("setOauthVerifier", new OauthVerifierSetter());
		defineFunction("setOauthTokenKeyAndSecret", new OauthTokenSetter());
		defineFunction("setOauthTimeOffset", new OauthTimeOffsetSetter());
		defineFunction("setHeader", new HeaderSetter());
		commitClass();
		
		
	}

	/**
	 * Keys are compared with ==, so a match needs the same String instance as the constant
	 * (literals are interned); any other key falls through to ScriptModule. Numbers are returned
	 * as doubles for Lua.
	 */
	@Override
	/**
	 * Intercept special properties
	 * @param key
	 * @return special property
	 */
	protected Object lookupSpecial(String key) {
		Object result = null;
		if (ATTEMPTS_NAME == key) {
            result = (double) attempts;
        } else if (STATUS_NAME == key) {
            result = (double) status;
        } else if (PARSE_RECEIVED_DATA_NAME == key) {
            result = (parseReceivedData ? Boolean.TRUE : Boolean.FALSE);
        } else if (RECEIVED_DATA_NAME == key) {
            // A target file takes precedence over parsed data.
            result = targetFile != null ? targetFile : value;
        } else if (CONTENT_LENGTH_NAME == key) {
            result = (double) contentLength;
        } else if (HTTPSTATUSCODE_NAME == key) {
            result = (double) httpStatusCode;
        } else if (RAWTEXTDATA_NAME == key) {
            result = rawTextData;
        } else if (EXECUTING_NAME == key) {
            result = (executing ? Boolean.TRUE : Boolean.FALSE);
        } else if (IDENTIFY_AS_NAME == key) {
            result = (identifyAsWebView ? Boolean.TRUE : Boolean.FALSE);
        } else if (RESULTHANDLER_NAME == key) {
            result = resultHandler;
        } else if (TARGETFILE_NAME == key) {
            result = targetFile;
        } else if (AUTHENTICATIONHANDLER_NAME == key) {
            result = authenticationHandler;
        } else if (RESPONSEHEADERS_NAME == key) {
			if (responseHeaders != null) {
				LuaTable headers = new LuaTableImpl();
				Iterator it = responseHeaders.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					// Each header's list of values is joined with commas, e.g. ["a", "b"] becomes
					// "a,b"; with no headers set the property is nil.
					String value = TextUtils.join(",", (Iterable) entry.getValue());
					headers.rawset(entry.getKey(), value);
				}
				result = headers;
			}
		} else if (RESPONSEDATE_NAME == key) {
			// Stays null, which scripts see as nil, while the date is 0.
			if (responseDate != 0) result = (double) responseDate;
		} else if (AUTHREALM_NAME == key) {
			result = realm;
		} else if (TIMEOUT_NAME == key) {
			result = (double) getTimeout();
		} else if (EVENTHANDLER_NAME == key) {
            result = httpOperationListener;
        } else {
			result = super.lookupSpecial(key);
		}
		return result;		
	}

	/**
	 * Returns true when the key was handled here; other keys are delegated and the superclass
	 * result is returned.
	 */
	@Override
	protected boolean handleBooleanSet(String key, boolean value) {
		boolean result = true;
		if (key == PARSE_RECEIVED_DATA_NAME) {
			parseReceivedData = value;
        } else if (key == IDENTIFY_AS_NAME) {
            identifyAsWebView = value;
		} else {
			result = super.handleBooleanSet(key, value);
		}
		return result;
	}

	/**
	 * Assigning any of the four legacy callbacks logs a deprecation naming httpOperationListener,
	 * then still stores the closure.
	 */
	@Override
	protected boolean handleFunctionSet(String key, LuaClosure value) {
		boolean result = true;
		if (key == RESULTHANDLER_NAME) {
            LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindCallback, EVENTHANDLER_NAME);
			resultHandler = value;
        } else if (key == AUTHENTICATIONHANDLER_NAME) {
            LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindCallback, EVENTHANDLER_NAME);
			authenticationHandler = value;
        } else if (key == UPLOADPROGRESSUPDATE_NAME) {
            LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindCallback, EVENTHANDLER_NAME);
			uploadProgressUpdate = value;
        } else if (key == DOWNLOADPROGRESSUPDATE_NAME) {
            LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindCallback, EVENTHANDLER_NAME);
			downloadProgressUpdate = value;
		} else {
			result = super.handleFunctionSet(key, value);
		}
		return result;
	}

	@Override
	protected boolean handleStringSet(String key, String value) {
		boolean result = true;
		if (key == AUTHREALM_NAME) {
			realm = value;
		} else {
			result = super.handleStringSet(key, value);
		}
		return result;
	}

	@Override
    /**
	 * Handle any object sets, if the key is associated with a File object.
	 * */
	protected boolean handleObjectSet(String key, Object value) {
		boolean result = true;
		// Only a FileEntry is accepted; a null value also fails the instanceof test and throws.
		if (key == TARGETFILE_NAME) {
			if (value instanceof FileEntry) {
				this.targetFile = (FileEntry) value;
			} else {
				throw new RuntimeException("Incorrect type must be File");
			}
		} else {
			// The listener is cached here and also passed on, so the superclass decides the
			// returned result; a value that is not a LuaTable fails the cast.
			if (key == EVENTHANDLER_NAME) {
				httpOperationListener = (LuaTable) value;
			}
			result = super.handleObjectSet(key, value);
		}
		return result;
	}

	@Override
	protected boolean handleDoubleSet(String name, double value) {
		boolean result = true;
		if (name == TIMEOUT_NAME) {
			// Fractions are dropped, e.g. 2500.9 becomes 2500.
			timeout = (long)value;
		} else {
			result = super.handleDoubleSet(name, value);
		}
		return result;
	}

	@Override
	/**
	 * Read a boolean, take into consideration chief settings from HttpOperation.acceptSelfSignedSSLCertificates
	 * or if no value is set use the boolean value established for the actual object.
	 */
	protected boolean readBoolean(String key) {
		boolean result = false;

		LuaTable httpOperationClass = (LuaTable) luaState.getEnvironment().rawget("HttpOperation");
		Object obj = null;
		obj =  httpOperationClass.rawget(key);

		if (obj != null) {
			result = ((Boolean) obj).booleanValue();
		} else {
			result = super.readBoolean(key);
		}
		return result;
	}
	
	public String getUrl(){
		return this.url;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public boolean isPreemptiveAuth() {
		return preemptiveAuth;
	}

	public void setPreemptiveAuth(boolean preemptiveAuth) {
		this.preemptiveAuth = preemptiveAuth;
	}

	/**
	 * Ignored once the operation or its authentication was cancelled, so a late response cannot
	 * overwrite those statuses. 401 is tested before the 4xx range and maps to NOT_AUTHORIZED (4);
	 * 404 gives CLIENT_ERROR (2), 503 SERVER_ERROR (3), 204 OK (0), and anything else, such as
	 * 302, stays UNKNOWN_ERROR (10).
	 */
	public void setHttpStatusCode(int httpStatusCode) {
		if (status != CANCELLED_STATUS && status != AUTHENTICATION_CANCELLED_STATUS) {
			// This local shadows the field until the final assignment.
			int status = UNKNOWN_ERROR;
	
			this.httpStatusCode = httpStatusCode;
	
			if (httpStatusCode == 401) {
				status = NOT_AUTHORIZED_STATUS;
			} else if (httpStatusCode >= 400 && httpStatusCode < 500) {
				status = CLIENT_ERROR_STATUS;
			} else if (httpStatusCode >= 500 && httpStatusCode < 600) {
				status = SERVER_ERROR_STATUS;
			} else if (httpStatusCode >= 200 && httpStatusCode < 300) {
				status = OK_STATUS;
			}
	
			this.status = status;
		}
	}
	
	public boolean shouldParseReceivedData() {
		return parseReceivedData;
	}
	
	public int getAttempts() {
		return attempts;
	}
	
	public void incrementAttempts() {
		attempts++;
	}
	
	public int getHttpStatusCode() {
		return httpStatusCode;
	}
	
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}
	
	public String getRawTextData() {
		return rawTextData;
	}

	public void setRawTextData(String rawTextData) {
		this.rawTextData = rawTextData;
	}

	/**
	 * Holds the parsed value that scripts see as receivedData unless a target file is set.
	 */
	public void setReceivedData(Object obj)
	{
		this.value = obj;
	}
	
	public Object getReceivedData() {
		return value;
	}
	
	public void setResponseHeaders(Hashtable responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public void setResponseDate(long responseDate) {
		this.responseDate = responseDate;
	}
	
	public FileEntry getTargetFile() {
		return targetFile;
	}
	
	/**
	 * Adds each entry through addParameter in Hashtable enumeration order; keys must be Strings.
	 */
	public void addParameterTable(Hashtable params)
	{
		Enumeration e = params.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			this.addParameter(key, params.get(key));
		}
	}
	
	/**
	 * Duplicates are kept: adding the same key twice yields two pairs, and both are signed.
	 */
	public void addParameter(Object key, Object value)
	{
		if (null == parameters) {
			parameters = new ArrayList();
		}
		parameters.add(new NameValuePair(key, value));
	}
	
	public ArrayList getParameters()
	{
		return parameters;
	}
	
	/**
	 * The self-signed check runs before the executing guard, so even a repeated call can throw in
	 * release builds or change the shared flag.
	 */
	public void execute()
	{
		boolean allowSelfSigned = readBoolean("acceptSelfSignedSSLCertificates");
		if (allowSelfSigned && !AppConfig.getInstance().isDebugBuild()) {
			throw new LuaException("Can't enable \"allow self-signed SSL certificates\" in release builds.");
		}
		// Static, so the value set by the most recent execute applies to all operations.
		HttpOperation.allowSelfSignedSsl = allowSelfSigned;

		if (!executing) {
			executing = true;
			// The header is built once per start, before OperationExecutor.start, so parameters
			// added afterwards are not covered by the signature.
			if (consumerKey != null && consumerSecret != null) {
				buildOauthHeader();
			}
			
			OperationExecutor.start(this);
		}
	}
	
	/**
	 * Does nothing unless executing. Stops without requeue and sets CANCELLED, which
	 * setHttpStatusCode will not override.
	 */
	public void cancel()
	{
		if (executing) {
			OperationExecutor.stop(this, false);
			status = CANCELLED_STATUS;
			executing = false;
		}
	}

    /**
     * Clears executing first, then notifies the legacy closure, the listener table and the Java
     * listener, and finally stops through OperationExecutor.
     */
    public void onComplete() {
        executing = false;
        boolean requeue = false;

        postClosure(resultHandler);
        postScriptEvent(httpOperationListener, "httpOperationResultHandler", this);

        if (resultListener != null) {
            resultListener.onComplete(this, status);
        }

        // status cancelled and ok both need to be ignored for their queue behavior
        if (status != OK_STATUS && status != CANCELLED_STATUS) {
            // Any other status, such as NETWORK_ERROR (5) or AUTHENTICATION_CANCELLED (11), passes
            // requeue as true to the executor.
            requeue = true;
        }
        OperationExecutor.stop(this, requeue);
    }
	
	public OperationListener getResultListener() {
		return resultListener;
	}

	public void setResultListener(OperationListener resultListener) {
		this.resultListener = resultListener;
	}

    /**
     * True when any of the three credential sources is set.
     */
    public boolean requiresAuthentication(){
        if(authenticationHandler != null || httpOperationListener != null || authProvider != null) {
            return true;
        }
        return false;
    }

    public void setAuthProvider(CredentialsLookup provider) {
        authProvider = provider;
    }
	
	/**
	 * Script handlers take priority over authProvider. With a handler, this thread posts the
	 * authentication event and then blocks on lock until the flag is cleared, so setCredentials or
	 * cancelAuthentication has to come from another thread. The method returns null when either
	 * stored field is null.
	 */
	public String[] waitForCredentials(String realm, String host) {
        if (authenticationHandler != null || httpOperationListener != null) {
            synchronized (lock) {
                waitingForAuth = true;
                postClosureWithArgs(authenticationHandler, new String[]{realm, host});
                postScriptEventArgs(httpOperationListener, AUTHENTICATIONHANDLER_NAME, new Object[]{this, realm, host});
                // The loop re-checks the flag, so spurious wakeups and interrupts just resume
                // waiting.
                while (waitingForAuth) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) { /* Do nothing */ }
                }

                if (username == null || password == null) { // cancelled
                    return null;
                } else {
                    return new String[]{username, password};
                }
            }

        } else if (authProvider != null) {
            return authProvider.lookup(this, realm, host);
        } else {
            return null;
        }
	}

    /**
     * Both fields are written before the flag is cleared under the same lock, so the woken thread
     * sees the pair.
     */
    public void setCredentials(String username, String password) {
        synchronized (lock) {
            this.password = password;
            this.username = username;
            waitingForAuth = false;
            lock.notify();
        }
    }
	
	/**
	 * Returns the stored fields as they stand; either may be null.
	 */
	public String[] getCredentials() {
		return new String[] {username, password};
	}
    /**
     * Sets status 11 and HTTP code 401 before waking the waiter; with that status set,
     * setHttpStatusCode ignores later codes.
     */
    public void cancelAuthentication(){
        status = AUTHENTICATION_CANCELLED_STATUS;
        httpStatusCode = 401;
        synchronized (lock) {
            waitingForAuth = false;
            lock.notify();
        }
    }

    /**
     * A later value replaces an earlier one for the same key; buildOauthHeader uses this to set
     * Authorization.
     */
    public void setHeader(String headerKey, String headerValue) {
        if (requestHeaders == null) {
            requestHeaders = new Hashtable();
        }
        requestHeaders.put(headerKey, headerValue);
    }

    /**
     * Null when no header map exists yet or the key is absent.
     */
    public String getHeader(String headerKey) {
        return requestHeaders != null ? (String)requestHeaders.get(headerKey) : null;
    }

    /**
     * Creates the map on demand, so callers always get a live, mutable table.
     */
    public Hashtable getHeaders() {
        if (requestHeaders == null) {
            requestHeaders = new Hashtable();
        }
        return requestHeaders;
    }

	public boolean isIdentifyAsWebView() {
		return identifyAsWebView;
	}

	/**
	 * Encodes url through ResourceUtil.encodeUrl, passing this character list as its second
	 * argument.
	 */
	public String getEncodedUrl() {
		return ResourceUtil.encodeUrl(url, "~!@#$&*()=:/,;?+'");
	}
	
	/**
	 * Collects the protocol parameters (consumer key, version 1.0, and callback, verifier and
	 * token only when set) and adds a timestamp and nonce. signRequest then appends the signature
	 * method and signature, and every pair is written into one Authorization header.
	 */
	protected void buildOauthHeader() {
		
		ArrayList oauthParams = new ArrayList();

		oauthParams.add(new NameValuePair("oauth_consumer_key", consumerKey));
		oauthParams.add(new NameValuePair("oauth_version", "1.0"));
		
		if (callbackUrl != null) {
			oauthParams.add(new NameValuePair("oauth_callback", callbackUrl));
		}
		if (oauthVerifier != null) {
			oauthParams.add(new NameValuePair("oauth_verifier", oauthVerifier));
		}
		if (tokenKey != null) {
			oauthParams.add(new NameValuePair("oauth_token", tokenKey));
		}
		
		// Seconds since the epoch plus timeOffset; e.g. a clock at 1000 s with offset -30 gives
		// 970.
		int now = (int) (System.currentTimeMillis() / 1000);
		long timestamp = now + timeOffset;
		oauthParams.add(new NameValuePair("oauth_timestamp", Long.toString(timestamp)));
		
		// Ten fresh random bytes per header, written as hex, so each request gets a new nonce.
		byte[] randomBytes = new byte[10];
		random.nextBytes(randomBytes);
		String nonce = ResourceUtil.toHex(randomBytes);
		oauthParams.add(new NameValuePair("oauth_nonce", nonce));
		
		// If signing throws, no Authorization header is set and execution continues without it.
		try {
			signRequest(oauthParams);
			
			StringBuffer header = new StringBuffer("OAuth ");
			Iterator nvs = oauthParams.iterator();
			while (nvs.hasNext()) {
				NameValuePair nv = (NameValuePair) nvs.next();
				// "OAuth " is 6 characters, so the separator is added only after the first pair
				// has been written.
				if (header.length() > 6) header.append(", ");
				// Both name and value are percent-encoded, and each value is quoted.
				header.append(ResourceUtil.percentEncode(nv.name, true));
				header.append("=\"");
				header.append(ResourceUtil.percentEncode(nv.value, true));
				header.append("\"");
			}
			setHeader("Authorization", header.toString());
		} catch (InvalidKeyException ike) {
			ike.printStackTrace();
		} catch (NoSuchAlgorithmException n) {}
	}
	
	static final String SIGNATURE_METHOD = "HMAC-SHA1";
	
	/**
	 * Subclass hook. Pairs added here land in the copy, so they go into the signature base string
	 * but not into the Authorization header.
	 */
	protected void addSigningParameters(ArrayList params) {}
	/**
	 * Needs consumerSecret and url to be set and getMethod overridden. oauth_signature_method is
	 * appended first, so it is both signed and sent; oauth_signature is appended last, so it is
	 * sent but not signed.
	 */
	protected void signRequest(ArrayList params) throws InvalidKeyException, NoSuchAlgorithmException {
		
		params.add(new NameValuePair("oauth_signature_method", SIGNATURE_METHOD));
		ParsedUrl parsed = new ParsedUrl(url);
		
		String portStr;
		if( parsed.port == -1 ||
			("http://".equals(parsed.scheme) && parsed.port == 80) ||
			("https://".equals(parsed.scheme) && parsed.port == 443)) {
			portStr = "";
		} else {
			portStr = ":" + parsed.port;
		}
		String baseUrl = ResourceUtil.percentEncode(parsed.scheme +
													parsed.host + 
													portStr + 
													parsed.path,
													true);

		// Copies the list so the request parameters and subclass additions are signed without
		// being added to the header list.
		ArrayList allParams = new ArrayList();
		for (int i = 0; i < params.size(); i++) allParams.add(params.get(i));

		addSigningParameters(allParams);
		if (parameters != null) allParams.addAll(parameters);
		// Sorted by name, then value, before encoding; this is why NameValuePair is Comparable.
		Collections.sort(allParams);
		StringBuffer encodedParams = new StringBuffer();
		Iterator nvs = allParams.iterator();
		while (nvs.hasNext()) {
			NameValuePair nv = (NameValuePair) nvs.next();
			if (encodedParams.length() > 0) {
				encodedParams.append('&');
			}        	
			encodedParams.append(ResourceUtil.percentEncode(nv.name, true));
			encodedParams.append('=');
			encodedParams.append(ResourceUtil.percentEncode(nv.value, true));
		}
		
		LogDispatcher.logDebug(TAG, "PARAMS: " + encodedParams.toString());
		// The base string is METHOD & encoded URL & encoded parameter string; the already encoded
		// parameter string is encoded once more as a whole.
		String sigBaseString = getMethod() + 
				"&" + baseUrl +
				"&" + ResourceUtil.percentEncode(encodedParams.toString(), true);
		
		// The key is the encoded consumer secret, '&', then the encoded token secret; with no
		// token secret it ends in '&'.
		String key = ResourceUtil.percentEncode(consumerSecret, true) + "&";
		if (tokenSecret != null && tokenSecret.length() > 0) {
			key += ResourceUtil.percentEncode(tokenSecret, true);
		}
		
		LogDispatcher.logDebug(TAG, "oauth RAW: " + sigBaseString);
		
		// HMAC-SHA1 over the base string; the raw digest is Base64-encoded into the signature.
		Mac mac = Mac.getInstance("HmacSHA1");
		SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA1");
		mac.init(secret);
		
		mac.update(sigBaseString.getBytes());
		byte[] buffer = new byte[mac.getMacLength()];
		
		byte[] raw = mac.doFinal();
		String signature = new String(Base64.encode(raw, false));
		
		LogDispatcher.logDebug(TAG, "SIGNATURE: " + signature);

		params.add(new NameValuePair("oauth_signature", signature));
	}

	@Override
	public void onProgress(float progress) {
        postClosureWithArg(uploadProgressUpdate, Double.valueOf(progress));
        postScriptEventArgs(httpOperationListener, UPLOADPROGRESSUPDATE_NAME, new Object[]{this, Double.valueOf(progress)});
	}

	/**
	 * Same fan-out for download progress.
	 */
	public void onDownloadProgress(float progress) {
        postClosureWithArg(downloadProgressUpdate, Double.valueOf(progress));
        postScriptEventArgs(httpOperationListener, DOWNLOADPROGRESSUPDATE_NAME, new Object[]{this, Double.valueOf(progress)});
	}

	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * Returns -1 for a content type with no mapping, so callers can tell unmapped types from code
	 * 0 (JSON).
	 */
	public static int getBodyTypeCode(String contentType) {
		Double bodyTypeCode = (Double) bodyTypes.get(contentType);
		return (bodyTypeCode != null ? bodyTypeCode.intValue() : -1);
	}
	
	public static String getBodyTypeNames() {
		return bodyTypeNames;
	}

	/**
	 * Shared by all operations and written by every execute.
	 */
	public static boolean allowSelfSignedSsl = false;
	
	/**
	 * Property-name constants; lookupSpecial and the set handlers compare keys against these
	 * instances with ==.
	 */
	public static final String EVENTHANDLER_NAME = "httpOperationListener";
	public static final String ATTEMPTS_NAME = "attempts";
	public static final String STATUS_NAME = "status";
	public static final String PARSE_RECEIVED_DATA_NAME = "parseReceivedData";
	public static final String RECEIVED_DATA_NAME = "receivedData";
	public static final String CONTENT_LENGTH_NAME = "contentLength";
	public static final String HTTPSTATUSCODE_NAME = "httpStatusCode";
	public static final String RAWTEXTDATA_NAME = "rawTextData";
	public static final String EXECUTING_NAME = "executing";
	public static final String IDENTIFY_AS_NAME = "identifyAsWebView";
	
	public static final String RESULTHANDLER_NAME = "resultHandler";
	public static final String AUTHENTICATIONHANDLER_NAME = "authenticationHandler";
	public static final String UPLOADPROGRESSUPDATE_NAME = "uploadProgressUpdate";
	public static final String DOWNLOADPROGRESSUPDATE_NAME ="downloadProgressUpdate";

	public static final String ACCEPT_SELF_SSL_CERTIFICATES_NAME = "acceptSelfSignedSSLCertificates";
	public static final String TARGETFILE_NAME = "targetFile";
	public static final String AUTHREALM_NAME = "m2authRealm";
	public static final String RESPONSEHEADERS_NAME = "responseHeaders";
	public static final String RESPONSEDATE_NAME = "responseDate";
	public static final String TIMEOUT_NAME = "timeout";
	
	/**
	 * Status codes; their numbers match the values registerDefaults publishes to scripts.
	 */
	public static final int OK_STATUS = 0;
	public static final int CANCELLED_STATUS = 1;
	public static final int CLIENT_ERROR_STATUS = 2;
	public static final int SERVER_ERROR_STATUS = 3;
	public static final int NOT_AUTHORIZED_STATUS = 4;
	public static final int NETWORK_ERROR_STATUS = 5;
    /**
     * Published to scripts as CREATE_REQUEST_ERROR (7).
     */
    public static final int ERROR_STATUS = 7;
	public static final int NETWORK_TIMEOUT_STATUS = 6;
	public static final int INVALID_BODY_STATUS = 8;
	public static final int INVALID_DATA_STATUS = 9;
	public static final int UNKNOWN_ERROR = 10;
    public static final int AUTHENTICATION_CANCELLED_STATUS = 11;
    public static final int INSUFFICIENT_STORAGE_SPACE = 12;
    public static final int FILESYSTEM_NOT_WRITEABLE = 13;
    public static final int FILESYSTEM_NOT_AVAILABLE = 14;

	/**
	 * Body-type codes; setContentTypeMapping accepts only 0, 1 and 2.
	 */
	public static final int BODY_APPLICATION_JSON = 0;
	public static final int BODY_TEXT_PLAIN = 1;
	public static final int BODY_APPLICATION_XML = 2;
	public static final int BODY_WWW_FORM_URLENCODED = 3;
    public static final int BODY_MULTIPART_FORM_DATA = 4;
}
