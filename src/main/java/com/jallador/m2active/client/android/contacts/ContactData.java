/*
 * Holds contact fields read from the Android contacts provider, with phone and email maps from
 * each number or address to a label such as "home", and renders them as text for logging or
 * debugging.
 */
package com.jallador.m2active.client.android.contacts;

import java.util.HashMap;

public class ContactData {
	public String firstName;
	public String middleName;
	public String lastName;
	public String displayName;
	/**
	 * Keys are number strings and values are label strings, as filled by
	 * ContactManager.queryPhoneNumbers.
	 */
	public HashMap phoneNumbers;
	public HashMap emailAddresses;
	
	public ContactData() {}
	
	/**
	 * Unlike Contact.hasPhoneNumbers, an empty map also counts as having no numbers.
	 */
	public boolean hasPhoneNumbers() {
		return phoneNumbers != null &&
			phoneNumbers.size() > 0;
	}
	
	public boolean hasEmailAddresses() {
		return emailAddresses != null && 
			emailAddresses.size() > 0;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Display Name: " + displayName + "\n");
		buffer.append("First name: " + firstName + "\n");
		buffer.append("Middle name: " + middleName + "\n");
		buffer.append("Last name: " + lastName + "\n");
		// Lists each number and address key with its label, in map order;
		// throws if phoneNumbers is null.
		int i = 0;
		for (Object number : phoneNumbers.keySet())
			buffer.append("Phone ("+ i++ + "): " + number + " " + phoneNumbers.get(number) + "\n");
		// Resets the counter so email entries are numbered from 0 again.
		i = 0;
		// Email entries are skipped when the map is null or empty.
		if (hasEmailAddresses())
			for (Object address : emailAddresses.keySet())
				buffer.append("Email ("+ i++ +"): " + address + " " + emailAddresses.get(address) + "\n");
		return buffer.toString();
	}
}
