package com.jallador.m2active.client.http;

import a.a.a.b.a_2;
import a.a.a.b.b;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

/**
 * Script class "HttpGetOperation", which inherits from HttpOperation and is built from the script
 * with a single url.
 */
public class GetOperation extends HttpOperation {

	public static void register() {
		registerClass("HttpGetOperation", GetOperation.class);
		inheritClass("HttpOperation");
		defineFunction("new", new GetFactory());
		commitClass();
	}

	public GetOperation(String u) {
		super();
		url = u;
	}

	@Override
	protected String getModuleName() {
		return "HttpGetOperation";
	}

	@Override
	public String getMethod() {
		return "GET";
	}

	private static class GetFactory implements a_2 {
		@Override
		public int a(b args, int cnt) {
			// Exactly one argument, the url; the new operation is returned as the single result.
			if (1 != cnt) {
				throw new ArgumentCountException(1, cnt, "url");
			}
			String u = (String) args.a(0);
			GetOperation op = new GetOperation(u);
			args.a(op);
			return 1;
		}
	}
}
