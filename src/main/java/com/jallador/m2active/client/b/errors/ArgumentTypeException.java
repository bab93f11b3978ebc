/*
 * Reports an unsupported argument type; because it extends ArgumentCountException, handlers for
 * that class catch it too.
 */
package com.jallador.m2active.client.b.errors;

@SuppressWarnings("serial")
public class ArgumentTypeException extends ArgumentCountException {

	public ArgumentTypeException(int argNo, String validType) {
		super("Argument " + argNo + " is of an unsupported type. " + validType);
	}
}
