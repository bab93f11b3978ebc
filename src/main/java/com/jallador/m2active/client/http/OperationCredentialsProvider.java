/*
 * Supplies HttpClient with credentials for one HttpOperation. setCredentials stores them per
 * AuthScope in a cache shared by every provider. On a cache miss, getCredentials asks the
 * operation itself when it requires authentication, and otherwise asks the HttpClient module's
 * script handler.
 */
package com.jallador.m2active.client.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

public class OperationCredentialsProvider implements CredentialsProvider {

	/**
	 * Static, so clear on any provider empties the cache for all providers. Every access
	 * synchronizes on this map.
	 */
	private static Map cache = new HashMap();

    public OperationCredentialsProvider(HttpOperation op) {
        super();
        operation = op;
    }

    private HttpOperation operation;

    public void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Returns cached credentials for the scope, otherwise asks the operation
     * or the HttpClient module for them.
     */
    public Credentials getCredentials(AuthScope authScope) {
        Credentials result = null;
        synchronized (cache) {
            result = (Credentials) cache.get(authScope);
        }
        // Fetched credentials are returned but not stored in the cache. The two lookups take host
        // and realm in opposite argument orders. requestCredentials blocks until the script
        // answers.
        if (result == null) {
            String[] cr = null;
            if (operation.requiresAuthentication()) {
                cr = operation.waitForCredentials(
                        authScope.getRealm(), authScope.getHost());
            } else {
                cr = HttpClientModule.getInstance().requestCredentials(
                        authScope.getHost(), authScope.getRealm(), operation);
            }
            // A null answer leaves result null, which tells HttpClient that no credentials are
            // available.
            if (cr != null) {
                result = new UsernamePasswordCredentials(cr[0], cr[1]);
            }
        }
        return result;
    }

    public void setCredentials(AuthScope authScope, Credentials credentials) {
        synchronized (cache) {
            cache.put(authScope, credentials);
        }
    }
}
