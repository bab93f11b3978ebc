/*
 * Exposes a contact to scripts as the class "Contact", with four TYPE_* number constants, three
 * string properties and four get/set functions for per-type lists. Phone numbers and email
 * addresses are kept in two maps keyed by the Double contact type, each value being a Lua table of
 * strings. The set functions store through putPhoneNumber and putEmailAddress, which drop
 * out-of-range types, and the get functions return nil for such types. ContactManager.saveContact
 * later reads the public fields and maps to build Android inserts.
 */
package com.jallador.m2active.client.android.contacts;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTableImpl;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaTable;

import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import java.util.HashMap;

/**
 * A representation of an Android contact that can also be easily accessed and
 * modified in the M2Active script.
 */
public class Contact extends ScriptModule {
	/**
	 * Keys are Double contact types from 0 to 3 and values are Lua tables of number strings; the
	 * map stays null until the first accepted put.
	 */
	public HashMap phoneNumbers;
	public HashMap emailAddresses;
	public String displayName;
	public String firstName;
	public String lastName;
	
	/**
	 * Must run before scripts can use Contact, and all defineValue, registerName and
	 * defineFunction calls are placed before commitClass.
	 */
	public static final void register() {
		registerClass("Contact", Contact.class);
		
		// These values, 0 to 3, are the only contact types that putPhoneNumber and putEmailAddress
		// accept, and saveContact converts them to Android types.
		defineValue("TYPE_HOME", new Double(0));
		defineValue("TYPE_WORK", new Double(1));
		defineValue("TYPE_MOBILE", new Double(2));
		defineValue("TYPE_OTHER", new Double(3));
		
		// These three names are the ones served by handleStringSet and lookupSpecial below.
		registerName("displayName");
		registerName("firstName");
		registerName("lastName");
		defineFunction("setPhoneNumbers", new SetPhoneNumbers());
		defineFunction("getPhoneNumbers", new GetPhoneNumbers());
		defineFunction("setEmailAddresses", new SetEmailAddresses());
		defineFunction("getEmailAddresses", new GetEmailAddresses());
		
		commitClass();
	}

	@Override
	protected String getModuleName() {
		return "Contact";
	}
	
	public Contact(String displayName, String firstName, String lastName) {
		this.displayName = displayName;
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	public Contact() {
	}
	
	/**
	 * True once any put with an accepted type has run, even if the stored table is empty.
	 */
	public boolean hasPhoneNumbers() {
		return phoneNumbers != null;
	}
	
	public boolean hasEmailAddresses() {
		return emailAddresses != null;
	}
	
	/**
	 * A type outside 0..3, such as 4 or -1, is ignored silently. A second put for the same type
	 * replaces the earlier table.
	 */
	public void putPhoneNumber(Double contactType, LuaTableImpl phoneNumbers) {
		if (contactType.intValue() >= 0 && contactType.intValue() <= 3) {
			if (this.phoneNumbers == null) {
				this.phoneNumbers = new HashMap();
			}
			this.phoneNumbers.put(contactType, phoneNumbers);	
		}
	}
	
	public void putEmailAddress(Double contactType, LuaTableImpl emailAddresses) {
		if (contactType.intValue() >= 0 && contactType.intValue() <= 3) {
			if (this.emailAddresses == null) {
				this.emailAddresses = new HashMap();
			}
			this.emailAddresses.put(contactType, emailAddresses);
		}
	}

	
    @Override
    protected boolean handleStringSet(String name, String value) {
    	// Returns true when one of the three fields was set; any other name is handed to the
    	// superclass, and its result is returned.
    	if ("displayName" == name) {
    		displayName = value;
    	} else if ("firstName" == name) {
    		firstName = value;
    	} else if ("lastName" == name) {
    		lastName = value;
    	} else {
    		return super.handleStringSet(name, value);
    	}
    	return true;
    }

    @Override
    protected Object lookupSpecial(String name) {
    	// Falls back to the superclass for any name other than the three string fields.
    	if ("displayName" == name) {
    		return displayName;
    	} else if ("firstName" == name) {
    		return firstName;
    	} else if ("lastName" == name) {
    		return lastName;
    	} else {
    		return super.lookupSpecial(name);
    	}
    }
	
	private static class SetPhoneNumbers implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argc) {
			// argc counts self as the first argument, so one type and one table give 3.
			if (argc != 3) {
				throw new ArgumentCountException(3, argc, "self, contactType, phoneNumbers");
			}
			// Each cast throws ClassCastException when a script passes a value of another type,
			// and a nil contactType fails in putPhoneNumber.
			Contact self = (Contact) args.get(0);
			Double contactType = (Double) args.get(1);
			LuaTableImpl phoneNumbers = (LuaTableImpl) args.get(2);
			self.putPhoneNumber(contactType, phoneNumbers);
			// Zero means no values are returned to the script.
			return 0;
		}
	}
	
	private static class GetPhoneNumbers implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argc) {
			if (argc != 2) {
				throw new ArgumentCountException(2, argc, "self, contactType");
			}
			Contact self = (Contact) args.get(0);
			Double contactType = (Double) args.get(1);
			// Pushes nil for a type outside 0..3 or when no phone table has been stored yet;
			// returning 1 reports the one pushed value.
			if (contactType.intValue() < 0 || contactType.intValue() > 3 ||
					self.phoneNumbers == null) {
				args.push((LuaTable) null);
				return 1;
			}
			// A script number such as 2 arrives as Double 2.0, which equals the stored key; a type
			// with no entry also yields nil.
			args.push((LuaTable) self.phoneNumbers.get(contactType));
			return 1;
		}
	}
	
	private static class SetEmailAddresses implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argc) {
			if (argc != 3) {
				throw new ArgumentCountException(3, argc, "self, contactType, emailAddresses");
			}
			Contact self = (Contact) args.get(0);
			Double contactType = (Double) args.get(1);
			LuaTableImpl emailAddresses = (LuaTableImpl) args.get(2);
			self.putEmailAddress(contactType, emailAddresses);
			return 0;
		}
	}
	
	private static class GetEmailAddresses implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argc) {
			if (argc != 2) {
				throw new ArgumentCountException(2, argc, "self, contactType");
			}
			Contact self = (Contact) args.get(0);
			Double contactType = (Double) args.get(1);
			// Applies the same range and null checks as GetPhoneNumbers, so nil comes back for a
			// bad type or an empty contact.
			if (contactType.intValue() < 0 || contactType.intValue() > 3 ||
					self.emailAddresses == null) {
				args.push((LuaTableImpl) null);
				return 1;
			}
			args.push((LuaTableImpl) self.emailAddresses.get(contactType));
			return 1;
		}
	}

}
