package com.jallador.m2active.client.android.layout;

/**
 * Common interface for widgets which are capable of changing their size
 */
public interface Measurable {
	/**
	 * Return true if the widget can be shrunk
	 */
	boolean isShrinkable();
	
	/**
	 * Return true if the widget can expand to its parent
	 */
	boolean isExpandable();
}
