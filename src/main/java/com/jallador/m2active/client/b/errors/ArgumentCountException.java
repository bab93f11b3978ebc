/*
 * Unchecked exception for script functions called with the wrong number of arguments. As a
 * subclass of IllegalArgumentException it need not be declared, and ArgumentTypeException extends
 * it for wrong argument types, so catching this type also catches those.
 */
package com.jallador.m2active.client.b.errors;

@SuppressWarnings("serial")
public class ArgumentCountException extends IllegalArgumentException {

	/**
	 * The message says "at most" whatever expectedCount is, so callers pass the expected count.
	 */
	public ArgumentCountException(int expectedCount, int actualCount) {
		super("Incorrect number of arguments, expecting at most " + expectedCount + ", got " + actualCount);
	}

	public ArgumentCountException(int expectedCount, int actualCount, String syntax) {
		super("Incorrect number of arguments, expecting at most " + expectedCount + ", got " + actualCount + ". Expected arguments: " + syntax);
	}

	public ArgumentCountException() {
		super("You used an invalid combination of arguments");
	}

	public ArgumentCountException(String string) {
		super(string);
	}
}
