/*
 * Holds one width or height setting as an untyped value and turns it into pixels. An unset value
 * (null) resolves to -1, a non-String value is read as an absolute Integer, and a String ending in
 * "%" is taken as a fraction of the parent size. resolve() ties these together, so for "50%" and a
 * parent of 200 it returns 100.
 */
package com.jallador.m2active.client.android.grid;

/**
 * A temp object for a sizing attribute(Width/Height) of a widget.
 * 
 */
public class SizeValue
{

	private Object value;

	public SizeValue()
	{
		this.value = null;
	}

	public SizeValue(Object value)
	{
		setValue(value);
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public boolean isAbsolute()
	{
		// True for null too, so resolve() must test isUnset() before this to return -1 for an
		// unset value.
		return (value == null || !(value instanceof String));
	}

	public int getAbsolute()
	{
		if (value == null) {
			return -1;
		}
		else if (value instanceof String) {
			throw new RuntimeException("There is no absolute value, only a relative value");
		}
		else {
			// Any value that is neither null nor a String is cast to Integer.
			return ((Integer) value).intValue();
		}
	}

	public double getRelative()
	{
		if (value != null && value instanceof String) {
			String s = (String) value;
			if (s.endsWith("%")) {
				// Strips the trailing "%" so "25%" parses as 25 and returns 0.25.
				s = s.substring(0, s.length() - 1);
				return Double.valueOf(s) * 0.01;
			}
		}
		// Also reached for a String without a trailing "%".
		throw new RuntimeException("There is no relative value, only an absolute value");
	}

	public boolean isUnset()
	{
		return value == null;
	}

	public int resolve(int parentSize)
	{
		if (isUnset()) {
			return -1;
		}
		else if (isAbsolute()) {
			return getAbsolute();
		}
		else {
			double relativeValue = getRelative();
			// The product is truncated toward zero, so "33%" of 100 gives 33.
			return (int) (parentSize * relativeValue);
		}
	}
}
