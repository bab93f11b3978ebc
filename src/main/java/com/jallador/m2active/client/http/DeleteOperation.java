package com.jallador.m2active.client.http;

import a.a.a.b.a_2;
import a.a.a.b.b;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

/**
 * Same as the GET operation but with method DELETE; the script class inherits from
 * HttpGetOperation.
 */
public class DeleteOperation extends GetOperation {

	public static void registerDelete() {
		registerClass("HttpDeleteOperation", DeleteOperation.class);
		inheritClass("HttpGetOperation");
		defineFunction("new", new DeleteFactory());
		commitClass();
	}

	public DeleteOperation(String u) {
		super(u);
	}

	@Override
	protected String getModuleName() {
		return "HttpDeleteOperation";
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}

	private static class DeleteFactory implements a_2 {
		@Override
		public int a(b args, int cnt) {
			// Takes exactly one argument, the url, and returns one result: the new operation.
			if (1 != cnt) {
				throw new ArgumentCountException(1, cnt, "url");
			}
			String u = (String) args.a(0);
			DeleteOperation op = new DeleteOperation(u);
			args.a(op);
			return 1;
		}
	}
}
