/*
 * Holds the English text table: each key is the English message and maps to itself, so a lookup
 * returns the key unchanged. Translations builds one instance.
 */
package com.jallador.m2active.client.strings;

import java.util.HashMap;

final class EnglishStrings extends HashMap{
	EnglishStrings(){
		put("Please select a phone number:", "Please select a phone number:");
		put("Please select an email address:", "Please select an email address:");
		put("Dismiss", "Dismiss");
		put("No e-mail addresses are listed for this contact.", "No e-mail addresses are listed for this contact.");
		put("No phone numbers are listed for this contact.", "No phone numbers are listed for this contact.");
	}
}
