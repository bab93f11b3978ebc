/*
 * Looks up user-facing strings in a single shared English table; a string that is not in the table
 * yields null.
 */
package com.jallador.m2active.client.strings;

import java.util.HashMap;

public class Translations {


	private static final HashMap table = new EnglishStrings();
	public static String translate(String string){
		return translate(string, "en");
	}

	public static String translate(String string, String language) {
		return (String)table.get(string);
	}

}
