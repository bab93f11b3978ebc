/*
 * Checked exception with only the implicit no-argument constructor, so it has no message.
 */
package com.jallador.m2active.client.b.errors;

@SuppressWarnings("serial")
public class ConversionException extends Exception {
}
