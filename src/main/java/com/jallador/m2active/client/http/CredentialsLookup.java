package com.jallador.m2active.client.http;

/**
 * Supplies a user name and password for an operation's host and realm.
 */
public interface CredentialsLookup {
    /**
     * Returns the user name and password for the host and realm, indexed 0 and 1.
     */
    public String[] lookup(HttpOperation operation, String realm, String host);
}
