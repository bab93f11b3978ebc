/*
 * Keeps the push registration for one service and talks to the push server over HTTP. register
 * checks for the services framework package, caches the stored token, loads settings and starts
 * TokenFetchTask. That task stores the new token and calls onTokenChanged, which PUTs the token
 * only if it differs from the cached one. Preferences are PUT or DELETEd at URLs from buildUrl,
 * the class also answers HTTP credential lookups, and outcomes reach the script through
 * PushBridge's notify methods.
 */
package com.jallador.m2active.client.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.FileStorage;
import com.jallador.m2active.client.bridge.RuntimeModule;
import com.jallador.m2active.client.b.errors.ScriptException;
import com.jallador.m2active.client.http.CredentialsLookup;
import com.jallador.m2active.client.http.DeleteOperation;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.http.HttpPutOperation;
import com.jallador.m2active.client.http.OperationListener;
import com.jallador.m2active.client.http.RequestTask;

import se.krka.kahlua.vm.LuaTable;

import org.json.JSONObject;

public class PushRegistrar implements CredentialsLookup {

    private static final String TAG = PushRegistrar.class.getSimpleName();

    /**
     * Created eagerly at class load; every caller shares this one instance and its state.
     */
    private static PushRegistrar instance = new PushRegistrar();

    /**
     * Set by register and cleared only by a successful unregister; onTokenChanged refuses to run
     * while it is null, and unregister then reports success without a request.
     */
    private String serviceName;

    private String pushUrl;
    private String username;
    private String password;
    /**
     * Package-private so TokenFetchTask can read it; filled by loadConfig.
     */
    String senderId;

    /**
     * Becomes true once loadConfig passes every check and is never reset, so settings are read
     * only once.
     */
    private boolean configured = false;

    /**
     * Token read from storage at the start of register, before the fetch overwrites it;
     * onTokenChanged compares the new token with it.
     */
    private String cachedToken;

    public static PushRegistrar getInstance() {
        return instance;
    }

    private static String readStoredToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);

        // An empty string means no token has been stored.
        return sharedPreferences.getString("dm_registration", "");
    }

    static void storeToken(Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit();
        editor.putString("dm_registration", token);
        editor.commit();
    }

    static void clearToken(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit();
        editor.putString("dm_registration", "");
        // Blanking the token makes the next register cache an empty string, so any fetched
        // non-empty token counts as changed and is sent again; the change time is recorded
        // alongside.
        editor.putLong("last_registration_change", System.currentTimeMillis());
        editor.commit();
    }

    public void register(String serviceName) {
        this.serviceName = serviceName;
        Context context = M2ActiveClient.getInstance();

        try {
            // If the package is absent, failure is reported and nothing else runs, leaving the
            // cached token and settings untouched.
            context.getPackageManager().getPackageInfo("com.google.android.gsf", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            PushBridge.getInstance().notifyRegisterTokenFailed("Google APIs are not present in your device.");

            return;
        }

        cachedToken = readStoredToken(context);

        TokenFetchTask task;

        // Settings load before the task starts so senderId is set; a missing setting throws
        // RuntimeException to the caller of register.
        if (!configured) {
            loadConfig();
        }

        task = new TokenFetchTask(this);
        task.execute();
    }

    private String getBaseUrl() {
        return buildUrl(null);
    }

    /**
     * Example with pushUrl "srv", serviceName "svc" and acit "A1": a null path gives
     * "srv/push/1/svc/address/gcm/A1" and path "color" gives "srv/push/1/svc/preference/A1/color".
     * The slash is added only when missing, so "srv/" gives the same result.
     */
    private String buildUrl(String path) {
        String result = pushUrl;

        if (!result.endsWith("/")) {
            result += "/";
        }

        result += "push/1/" + serviceName + "/";

        String acit = RuntimeModule.getInstance().getAcit();

        if (null == path) {
            result += "address/gcm/" + acit;

        } else {
            result += "preference/" + acit + "/" + path;
        }

        return result;
    }

    /**
     * A DELETE goes out only after register has stored a service name; otherwise success is
     * reported at once, without contacting the server.
     */
    public void unregister(String serviceName) {
        if (null != this.serviceName) {
            DeleteOperation op;
            String url;

            LogDispatcher.logDebug(TAG, "@@Start Http Operation");
            url = getBaseUrl();
            op = new DeleteOperation(url);
            op.setAuthProvider(this);
            op.setResultListener(new UnregisterListener());
            op.execute();

        } else {
            PushBridge.getInstance().notifyUnRegisterTokenOk();
        }
    }

    /**
     * Runs on the TokenFetchTask thread; the PUT body is the token read back from storage, which
     * the task has just written.
     */
    public void onTokenChanged(String newToken) {
        String url,
               token;
        HttpPutOperation op;

        // This exception is caught by TokenFetchTask and reported as a register-token failure.
        if (null == this.serviceName) {
            // It is clear that the service was not registered.
            throw new RuntimeException("Trying to register m2push without a service name, can't continue");
        }

        // A null token or one differing from cachedToken triggers a PUT: with cachedToken "" and
        // new token "abc" the token is sent, while "abc" against "abc" reports success with no
        // request.
        if (newToken == null || !newToken.equals(cachedToken)) {
            if (!configured) {
                loadConfig();
            }

            url = getBaseUrl();
            token = PushRegistrar.readStoredToken(M2ActiveClient.getInstance());
            LogDispatcher.logDebug(TAG, "GCM token has changed, registering with M2Push: " + token);

            op = new HttpPutOperation(url);
            op.setAuthProvider(this);
            op.setBodyType(HttpOperation.BODY_TEXT_PLAIN);
            op.setBody(token);
            op.setResultListener(new RegisterTokenListener());
            op.execute();

        } else {
            LogDispatcher.logDebug(TAG, "GCM token has not changed: " + newToken);
            PushBridge.getInstance().notifyRegisterTokenOk();
        }
    }

    /**
     * Removes the saved "m2push" file from FileStorage; a failure is only logged, so token
     * registration continues.
     */
    public void deleteRegistration() {
        FileStorage store = FileStorage.getInstance();

        try {
            store.deleteFile("m2push");

        } catch (ScriptException e) {
            LogDispatcher.logVerbose(TAG, "Cannot delete m2push registration", e);
        }
    }

    /**
     * Checks run in order, and the first missing or rejected setting throws; configured is set
     * only after all of them pass, so a failed load is retried on the next call.
     */
    private void loadConfig() {
        if (!configured) {
            AppConfig config = AppConfig.getInstance();

            pushUrl = config.getPushUrl();

            if (null == pushUrl || pushUrl.equals("")) {
                throw new RuntimeException("Please define m2push_url in your settings.");

            }  else if (pushUrl.contains("api.m2active.com")) {
                throw new RuntimeException("The push server api.m2active.com is deprecated, please use api.certa.io instead");

            } else if (pushUrl.endsWith("m2push/rest/pushmanager")) {
              throw new RuntimeException("The suffix 'm2push/rest/pushmanager' should not be present in m2push_url");
            }

            username = config.getPushUsername();

            if (null == username || username.equals("")) {
                throw new RuntimeException("Please define m2push_username in your settings.");
            }

            password = config.getPushPassword();

            if (null == password || password.equals("")) {
                throw new RuntimeException("Please define m2push_password in your settings.");
            }

            senderId = config.getAndroidSenderId();

            if (null == senderId || senderId.equals("")) {
                throw new RuntimeException("Please define m2push_android_sender_id in your settings.");
            }

            if (null == username || null == password || null == pushUrl || null == senderId) {
                throw new RuntimeException("Push not configured correctly!");
            }

            configured = true;
        }
    }

    public void setBadgeCount(int badgeCount) {
    }

    public void setStringPreference(String key, String value) {
        sendPreference(key, value, "STRING");
    }

    public void setIntegerPreference(String key, int value) {
        // Numbers and booleans are sent as text: 5 becomes "5" and true becomes "true".
        sendPreference(key, value + "", "INTEGER");
    }

    public void setBooleanPreference(String key, boolean value) {
        sendPreference(key, value + "", "BOOLEAN");
    }

    public void setDatePreference(String key, String value) {
        sendPreference(key, value, "DATE");
    }

    public void setTimePreference(String key, String value) {
        sendPreference(key, value, "TIME");
    }

    /**
     * Send a preference to the push server.
     *
     * @param key the preference name
     * @param value the value
     * @param type the type: STRING, INTEGER, BOOLEAN, DATE or TIME
     */
    private void sendPreference(String key, String value, String type) {
        String url;
        HttpPutOperation op;

        // loadConfig is guarded internally, so calling it every time still loads settings only
        // once.
        loadConfig();
        // The type rides in the query string: key "color" gives
        // ".../preference/A1/color?type=STRING".
        url = buildUrl(key + "?type=" + type);

        op = new HttpPutOperation(url);
        // Preference PUTs send the stored credentials up front with preemptive auth instead of
        // waiting for a challenge answered by lookup.
        op.setCredentials(username, password);
        op.setPreemptiveAuth(true);
        op.setBodyType(HttpOperation.BODY_TEXT_PLAIN);
        op.setBody(value);
        // Despite its name, this listener reports the registerPreference events for the key.
        op.setResultListener(new TokenRegisterListener(key));
        op.execute();
    }

    public void deletePreference(String key) {
        String url;
        DeleteOperation op;

        loadConfig();
        url = buildUrl(key);

        op = new DeleteOperation(url);
        op.setAuthProvider(this);
        // Despite its name, this listener reports the unRegisterPreference events for the key.
        op.setResultListener(new PreferenceFetchListener(key));
        op.execute();
    }

    /**
     * Converts a JSON string into a lua table and queues it to be delivered to the
     * notificationHandler as soon as that is available.
     *
     * @param json the string
     */
    public static void deliverJsonNotification(String json) {
        LuaTable t;

        // Any failure, including bad JSON, a non-table result or a bridge that was never created,
        // is logged and the notification dropped.
        try {
            t = (LuaTable) RequestTask.jsonToLua(new JSONObject(json));
            PushBridge.getInstance().queueCallback(t);

        } catch (Exception e) {
            LogDispatcher.logWarning(TAG, "Cannot convert JSON to lua", e);
        }
    }


    @Override
    public String[] lookup(HttpOperation op, String realm, String host) {
        String result[];

        if (!configured) {
            loadConfig();
        }

        // Credentials are given while the operation has made fewer than 3 attempts (0, 1 and 2);
        // at 3 authentication is cancelled and a register-token failure is reported, even when the
        // operation was a DELETE.
        if (op.getAttempts() < 3) {
            result = new String[] { username, password };

        } else {
            op.cancelAuthentication();
            PushBridge.getInstance().notifyRegisterTokenFailed("Can't register with M2Push, digest authentication failed for host: "+realm);
            result = null;
        }

        return result;
    }

    private class RegisterTokenListener implements OperationListener {

        @Override
        public void onComplete(HttpOperation op, int errorCode) {
            // Only status 200 counts as success; a 204, for example, is reported as "HTTP status
            // 204".
            if (op.getHttpStatusCode() == 200) {
              PushBridge.getInstance().notifyRegisterTokenOk();
            }
            else {
              PushBridge.getInstance().notifyRegisterTokenFailed("HTTP status "+op.getHttpStatusCode());
            }
        }
    }

    private class UnregisterListener implements OperationListener {

        @Override
        public void onComplete(HttpOperation op, int errorCode) {
            LogDispatcher.logDebug(TAG, "@@HTTP Finished " + op.getHttpStatusCode());
            if (op.getHttpStatusCode() == 200) {
                // Clearing the service name makes later unregister calls succeed without a request
                // and makes onTokenChanged throw until register runs again.
                serviceName = null;
                PushBridge.getInstance().notifyUnRegisterTokenOk();
            } else {
                PushBridge.getInstance().notifyUnRegisterTokenFailed("HTTP status "+op.getHttpStatusCode());
            }
        }
    }

    private class PreferenceFetchListener implements OperationListener {

        private final String name;

        public PreferenceFetchListener(String name) {
            this.name = name;
        }

        @Override
        public void onComplete(HttpOperation op, int errorCode) {
          if (200 == op.getHttpStatusCode()) {
            PushBridge.getInstance().notifyUnRegisterPreferenceOk(name);
          } else {
            PushBridge.getInstance().notifyUnRegisterPreferenceFailed(name, "HTTP status "+op.getHttpStatusCode());
          }
        }
    }

    private static class TokenRegisterListener implements OperationListener {

        private final String name;

        public TokenRegisterListener(String name) {
            this.name = name;
        }

        @Override
        public void onComplete(HttpOperation op, int errorCode) {
            if (200 == op.getHttpStatusCode()) {
                PushBridge.getInstance().notifyRegisterPreferenceOk(name);
            } else {
                PushBridge.getInstance().notifyRegisterPreferenceFailed(name, "HTTP status "+op.getHttpStatusCode());
            }
        }
    }

}
