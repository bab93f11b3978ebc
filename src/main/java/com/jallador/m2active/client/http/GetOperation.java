/*
 * Defines the script class HttpGetOperation on top of HttpOperation and reports GET as its method.
 * It registers a script constructor "new" that builds an operation from a single url argument.
 */
package com.jallador.m2active.client.http;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

public class GetOperation extends HttpOperation {

	public static void register() {
		registerClass("HttpGetOperation", GetOperation.class);
		inheritClass("HttpOperation");
		defineFunction("new", new GetFactory());
		commitClass();
	}

	public GetOperation(String u) {
		// The no-argument superclass constructor runs first; the inherited url field is set
		// afterwards.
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

	private static class GetFactory implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int cnt) {
			if (1 != cnt) {
				throw new ArgumentCountException(1, cnt, "url");
			}
			// A non-string argument makes this cast throw ClassCastException.
			String u = (String) args.get(0);
			GetOperation op = new GetOperation(u);
			args.push(op);
			return 1;
		}
	}
}
