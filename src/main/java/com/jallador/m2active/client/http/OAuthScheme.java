/*
 * Implements the Apache HttpClient AuthScheme for "oauth" only far enough to read a realm from a
 * challenge. authenticate returns null instead of a header, and the scheme never reports itself
 * complete.
 */
package com.jallador.m2active.client.http;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.Credentials;

public class OAuthScheme implements AuthScheme {

	String realm = null;

	public Header authenticate(Credentials credentials, HttpRequest request) {
		return null;
	}

	/**
	 * Takes the realm from the challenge header.
	 *
	 * @param header the challenge header
	 */
	public void processChallenge(final Header header) {
		HeaderElement[] elements = header.getElements();
		for (HeaderElement e : elements) {
			// Matches any element name ending in "realm"; a later match overwrites an earlier one.
			if (e.getName().endsWith("realm")) {
				realm = e.getValue();
			}
		}
	}

	public String getSchemeName() {
		return "oauth";
	}

	public String getParameter(String name) {
		return null;
	}

	public String getRealm() {
		return realm;
	}

	public boolean isConnectionBased() {
		return false;
	}

	public boolean isComplete() {
		return false;
	}
}
