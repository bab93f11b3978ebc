/*
 * Lets HttpClient create OAuthScheme objects; each call returns a new instance and ignores the
 * params.
 */
package com.jallador.m2active.client.http;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

public class OAuthSchemeFactory implements AuthSchemeFactory {
	public OAuthSchemeFactory() {
	}

		@Override
		public AuthScheme newInstance(HttpParams params) {
			return new OAuthScheme();
		}
}
