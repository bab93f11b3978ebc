/*
 * Defines the script class HttpHeadOperation on top of HttpOperation with HEAD as its method.
 * Unlike the GET class, it registers no script constructor.
 */
package com.jallador.m2active.client.http;

public class HeadOperation extends HttpOperation {

	public static void register() {
		registerClass("HttpHeadOperation", HeadOperation.class);
		inheritClass("HttpOperation");
		commitClass();
	}

	public HeadOperation(String u) {
		super();
		url = u;
	}

	@Override
	protected String getModuleName() {
		return "HttpHeadOperation";
	}

	@Override
	public String getMethod() {
		return "HEAD";
	}
}
