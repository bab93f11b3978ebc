/*
 * Exposes push registration to Lua scripts as the "PushRegister" module and routes results back to
 * script callbacks. registerHandlers defines the script functions and event names and creates the
 * single instance that every nested JavaFunction calls through. Scripts assign callbacks through
 * handleFunctionSet, and PushRegistrar's HTTP listeners call the notify methods, which post the
 * matching stored closure. Incoming notification tables are buffered in pendingCallbacks until a
 * notificationHandler is assigned and are then posted to the main handler, with the object lock
 * guarding that handover.
 */
package com.jallador.m2active.client.push;

import android.os.Build;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

import java.util.ArrayList;

public class PushBridge extends ScriptModule {

    /**
     * Set only inside registerHandlers and only on SDK levels from FROYO up; otherwise it stays
     * null and getInstance returns null.
     */
    private static PushBridge instance;

    private static final String TAG = PushBridge.class.getSimpleName();

    /**
     * Registrar singleton captured once at construction; every script call and badge assignment
     * goes through it.
     */
    private PushRegistrar registrar;

    /**
     * Script-assigned event callbacks, null until handleFunctionSet stores them; each notify
     * method posts the field as it stands at call time.
     */
    private LuaClosure registerTokenFailedCallback;
    private LuaClosure registerTokenOkCallback;
    private LuaClosure registerPreferenceFailedCallback;
    private LuaClosure registerPreferenceOkCallback;

    private LuaClosure unRegisterTokenFailedCallback;
    private LuaClosure unRegisterTokenOkCallback;
    private LuaClosure unRegisterPreferenceFailedCallback;
    private LuaClosure unRegisterPreferenceOkCallback;
    /**
     * Package-private so DelayedInvoke and DelayedInvokeRetry can read it when they run; it is
     * written and checked under this object's lock.
     */
    LuaClosure notificationHandler;
    /**
     * Notification tables that arrived before any handler was set, kept in arrival order and
     * replaced by a fresh list once flushed.
     */
    private ArrayList pendingCallbacks = new ArrayList();

    protected PushBridge() {
        super();
        registrar = PushRegistrar.getInstance();
    }
    
    /**
     * Must run before any script calls the module's functions, since every nested function calls
     * through instance.
     */
    public static void registerHandlers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            registerClass("PushRegister", PushBridge.class);
            defineFunction("registerForToken", new RegisterTokenCall());
            defineFunction("unRegisterToken", new UnregisterTokenCall());

            defineFunction("registerStringPreference", new RegisterStringPreferenceCall());
            defineFunction("registerIntegerPreference", new RegisterIntegerPreferenceCall());
            defineFunction("registerBooleanPreference", new RegisterBooleanPreferenceCall());
            defineFunction("registerDatePreference", new RegisterDatePreferenceCall());
            defineFunction("registerTimePreference", new RegisterTimePreferenceCall());
            defineFunction("unRegisterPreference", new UnregisterPreferenceCall());
            defineFunction("setBadgeCount", new SetBadgeCountCall());

            registerEventName("notificationHandler");
            registerEventName("registerForTokenFailed");
            registerEventName("registerForTokenOk");
            registerEventName("registerPreferenceFailed");
            registerEventName("registerPreferenceOk");
            
            registerEventName("unRegisterTokenFailed");
            registerEventName("unRegisterTokenOk");
            registerEventName("unRegisterPreferenceFailed");
            registerEventName("unRegisterPreferenceOk");

            // Created only after all functions and event names are defined; finishClassValue then
            // receives it.
            instance = new PushBridge();
            finishClassValue(instance);
        }

        // Logs the SDK reminder on every call, whether or not registration happened.
        LogDispatcher.logDebug(TAG, "Remember: Android Push requires SDK 8 or higher !!!!");
    }

    public static PushBridge getInstance() {
        return instance;
    }

    @Override
    protected String getModuleName() {
        return "PushRegister";
    }

    private void registerTokenInternal(String serviceName) {
        LogDispatcher.logVerbose(TAG, "pushregister registerForToken");
        registrar.register(serviceName);
    }

    private void unregisterTokenInternal(String serviceName) {
        LogDispatcher.logVerbose(TAG, "pushregister unRegisterToken");
        registrar.unregister(serviceName);
    }

    @Override
    protected boolean handleDoubleSet(String key, double value) {
        // A numeric badgeCount assignment is forwarded truncated to int, so 3.9 becomes 3; the
        // superclass still receives every key, and its answer is returned.
        if ("badgeCount" == key) {
            registrar.setBadgeCount((int)value);
        }
        return super.handleDoubleSet(key, value);
    }

    @Override
    protected boolean handleFunctionSet(String key, LuaClosure callback) {
        boolean result = false;
        if ("notificationHandler" == key) {
            // Under the same lock as queueCallback, the handler is stored first, then one
            // DelayedInvoke per buffered table is posted in order to the main handler, and then
            // the list is dropped so no table is posted twice. A table arriving meanwhile either
            // lands in the list before this flush or sees the handler and is posted directly.
            synchronized(this) {
                notificationHandler = callback;
                for(int i = 0; i < pendingCallbacks.size(); i++) {
                    LuaTable table = (LuaTable) pendingCallbacks.get(i);
                    DelayedInvoke invoke = new DelayedInvoke(this, table);
                    M2ActiveClient.mainHandler.postDelayed(invoke, 1);
                }
                pendingCallbacks = new ArrayList();
            }
            result = true;

        } else if ("registerForTokenFailed" == key) {
            // The remaining event keys only store the closure; returning true marks the key as
            // handled here.
            registerTokenFailedCallback = callback;
            result = true;

        } else if ("registerForTokenOk" == key) {
            registerTokenOkCallback = callback;
            result = true;

        } else if ("registerPreferenceFailed" == key) {
            registerPreferenceFailedCallback = callback;
            result = true;

        } else if ("registerPreferenceOk" == key) {
            registerPreferenceOkCallback = callback;
            result = true;

        } else if ("unRegisterTokenFailed" == key) {
            unRegisterTokenFailedCallback = callback;
            result = true;

        } else if ("unRegisterTokenOk" == key) {
            unRegisterTokenOkCallback = callback;
            result = true;

        } else if ("unRegisterPreferenceFailed" == key) {
            unRegisterPreferenceFailedCallback = callback;
            result = true;

        } else if ("unRegisterPreferenceOk" == key) {
            unRegisterPreferenceOkCallback = callback;
            result = true;

        } else {
            // Unrecognised keys fall through to the superclass, whose result decides.
            result = super.handleFunctionSet(key, callback);
        }

        return result;
    }

    /**
     * Entry point for parsed notifications: tables are buffered while no handler exists and are
     * otherwise posted to the main handler for delivery there.
     */
    public synchronized void queueCallback(LuaTable table) {
        if (notificationHandler == null) {
            pendingCallbacks.add(table);

        } else {
            DelayedInvokeRetry invoke = new DelayedInvokeRetry(this, table);
            M2ActiveClient.mainHandler.postDelayed(invoke, 1);
        }
    }

    /**
     * The notify methods are called from PushRegistrar's operation listeners and wrap their
     * arguments as the callback's Lua arguments, in the order shown.
     */
    public void notifyRegisterTokenFailed(String reason) {
        postClosureWithArgs(registerTokenFailedCallback, new Object[] {reason});
    }

    public void notifyRegisterTokenOk() {
        postClosure(registerTokenOkCallback);
    }

    /**
     * Preference callbacks receive the key first and the reason second, for example "color" then
     * "HTTP status 404".
     */
    public void notifyRegisterPreferenceFailed(String key, String reason) {
        postClosureWithArgs(registerPreferenceFailedCallback, new Object[] {key, reason});
    }

    public void notifyRegisterPreferenceOk(String key) {
        postClosureWithArgs(registerPreferenceOkCallback, new Object[] {key});
    }

    public void notifyUnRegisterTokenFailed(String reason) {
        postClosureWithArgs(unRegisterTokenFailedCallback, new Object[] {reason});
    }

    public void notifyUnRegisterTokenOk() {
        postClosure(unRegisterTokenOkCallback);
    }

    public void notifyUnRegisterPreferenceFailed(String key, String reason) {
        postClosureWithArgs(unRegisterPreferenceFailedCallback, new Object[] {key, reason});
    }

    public void notifyUnRegisterPreferenceOk(String key) {
        postClosureWithArgs(unRegisterPreferenceOkCallback, new Object[] {key});
    }

    /**
     * Takes one key and calls deletePreference, which sends a DELETE for that preference and reports
     * through the unRegisterPreference events.
     */
    private static class UnregisterPreferenceCall implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int size) {
            // Exactly one argument is required; a non-string key fails the cast with
            // ClassCastException.
            if (size != 1) {
                throw new ArgumentCountException(1, size, "key");
            }
            String key = (String)args.get(0);
            instance.registrar.deletePreference(key);    
            // Returning 0 gives the Lua caller no return values.
            return 0;
        }
    }

    private static class RegisterTimePreferenceCall implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int size) {
            // Requires exactly a key and a value, both strings; the outcome comes back through the
            // registerPreference events.
            if (size != 2) {
                throw new ArgumentCountException(2, size, "key, value");
            }
            String key = (String)args.get(0);
            String value = (String)args.get(1);
            instance.registrar.setTimePreference(key, value);
            return 0;
        }
    }

    private static class RegisterDatePreferenceCall implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int size) {
            // Date values are passed on as the script's string, unparsed.
            if (size != 2) {
                throw new ArgumentCountException(2, size, "key, value");
            }
            String key = (String)args.get(0);
            String value = (String)args.get(1);
            instance.registrar.setDatePreference(key, value);
            return 0;
        }
    }

    private static class RegisterBooleanPreferenceCall implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int size) {
            if (size != 2) {
                throw new ArgumentCountException(2, size, "key, value");
            }
            String key = (String)args.get(0);
            // A Lua boolean arrives as java.lang.Boolean, so a number or string here throws
            // ClassCastException.
            Boolean value = (Boolean)args.get(1);
            instance.registrar.setBooleanPreference(key, value.booleanValue());
            return 0;
        }
    }

    private static class RegisterIntegerPreferenceCall implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int size) {
            if (size != 2) {
                throw new ArgumentCountException(2, size, "key, value");
            }

            String key = (String)args.get(0);
            // Lua numbers arrive as Double, and intValue truncates toward zero, so 7.8 sends "7"
            // and -2.5 sends "-2".
            Double d = (Double) args.get(1);
            instance.registrar.setIntegerPreference(key, d.intValue());
            return 0;
        }
    }

    private static class RegisterStringPreferenceCall implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int size) {
            if (size != 2) {
                throw new ArgumentCountException(2, size, "key, value");
            }
            String key = (String)args.get(0);
            String value = (String)args.get(1);
            instance.registrar.setStringPreference(key, value);
            return 0;
        }

    }

    private static class UnregisterTokenCall implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int size) {
            if (size != 0) {
                throw new ArgumentCountException(0, size, "");
            }    
            // Takes no arguments; the service name comes from AppConfig, not from the script.
            String serviceName = AppConfig.getInstance().getServiceName();
            instance.unregisterTokenInternal(serviceName);
            return 0;
        }

    }

    private static class RegisterTokenCall implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int size) {
            if (size != 0) {
                throw new ArgumentCountException(0, size, "");
            }
            // The registration outcome arrives later through the registerForToken events.
            String serviceName = AppConfig.getInstance().getServiceName();    
            instance.registerTokenInternal(serviceName);
            return 0;
        }
    }

    private static class SetBadgeCountCall implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int size) {
            if (size != 1) {
                throw new ArgumentCountException(1, size, "badgeCount");
            }
            // Same Double truncation as the integer preference: 4.9 becomes 4.
            Double d = (Double)args.get(0);
            instance.registrar.setBadgeCount(d.intValue());
            return 0;
        }
    }

}
