/*
 * Defines the script class HttpDeleteOperation, which inherits the behaviour of HttpGetOperation
 * but reports DELETE as its method. registerDelete builds the class in sequence: register,
 * inherit, define the constructor "new", commit.
 */
package com.jallador.m2active.client.http;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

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

	private static class DeleteFactory implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int cnt) {
			// The script constructor takes exactly the url; any other argument count raises
			// ArgumentCountException.
			if (1 != cnt) {
				throw new ArgumentCountException(1, cnt, "url");
			}
			String u = (String) args.get(0);
			DeleteOperation op = new DeleteOperation(u);
			// The new operation is the single value pushed, matching the return count of 1.
			args.push(op);
			return 1;
		}
	}
}
