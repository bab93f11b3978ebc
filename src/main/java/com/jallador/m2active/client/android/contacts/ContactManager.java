/*
 * Bridges script contacts and the Android contacts provider through one lazily created instance.
 * saveContact turns a Contact into a batch of inserts applied in a single call. getAllContacts and
 * readContact build ContactData from provider rows, using queryPhoneNumbers, queryEmailAddresses
 * and queryName for the per-contact detail queries. pickContact starts the system contact picker
 * with a request code chosen from the caller's preference. The content resolver is taken from
 * M2ActiveClient.initializedClient when the instance is first built, so that client must exist
 * before the first getInstance call.
 */
package com.jallador.m2active.client.android.contacts;

import se.krka.kahlua.vm.LuaTableImpl;
import se.krka.kahlua.vm.LuaTable;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;

public class ContactManager {
	private static final String TAG = ContactManager.class.getSimpleName(); // "ContactManager";
	
	private static ContactManager instance;
	/**
	 * Evaluated when the constructor runs, that is on the first getInstance call, and kept for the
	 * life of the instance.
	 */
	private ContentResolver contentResolver = M2ActiveClient.initializedClient.getContentResolver();
	
	/**
	 * Used only by getAllContacts, which reassigns and closes it on each call.
	 */
	private Cursor cursor;
	
	private ContactManager() {
	}
	
	/**
	 * Created on the first call and returned unchanged afterwards.
	 */
	public static ContactManager getInstance() {
		if (instance == null)
			instance = new ContactManager();
		
		return instance;		
	}
	
	public void pickContact(int preferences, LuaTable callback) {
		int requestCode;
		final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The request code depends on the requested preferences
		switch (preferences) {
			case 1:
				requestCode = 4;
				break;
			case 2:
				requestCode = 5;
				break;
			default:
				// Any preference other than 1 or 2, for example 0 or 7, uses request code 3; the
				// picker result comes back to the activity's onActivityResult with that code.
				requestCode = 3;		
		}
		M2ActiveClient.getInstance().startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Returns false for a null contact, for a contact with no name and no stored strings, or when
	 * the batch fails; otherwise it returns true.
	 */
	public boolean saveContact(Contact contact) {
		if (contact == null)
			return false;
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Counts data rows queued after the raw contact; if it stays 0, only an empty raw contact
		// would be inserted, so nothing is applied.
		int counter = 0;	
		
		// Creates a new raw contact with no names attached
		// TODO is account_type and account_name necessary?
		ops.add(ContentProviderOperation
			.newInsert(RawContacts.CONTENT_URI)
			.withValue(RawContacts.ACCOUNT_TYPE, null)
			.withValue(RawContacts.ACCOUNT_NAME, null)
			.build());
		
		// Inserts the display name, first name and last name of the contact in one name row
		if (contact.displayName != null || contact.firstName != null || contact.lastName != null) {
			// Back reference 0 takes the id produced by the operation at index 0, so the raw
			// contact insert must stay first in ops.
			ops.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, contact.displayName)
				.withValue(StructuredName.GIVEN_NAME, contact.firstName)
				.withValue(StructuredName.FAMILY_NAME, contact.lastName)
				.build());
			
			counter++;
		}
		
		// Inserts the phone numbers, converting the script types to Android phone types
		if (contact.hasPhoneNumbers()) {
			Iterator pnIt = contact.phoneNumbers.entrySet().iterator();
			while (pnIt.hasNext()) {
				int phoneType;
				Entry pnEntry = (Entry) pnIt.next();
				// The Double key from Contact is truncated to a script type, so 2 becomes mobile,
				// 1 work and 0 home, and 3 falls through to other.
				int phoneCategory = ((Double) pnEntry.getKey()).intValue();
				if (phoneCategory == 2)
					phoneType = Phone.TYPE_MOBILE;
				else if (phoneCategory == 1)
					phoneType = Phone.TYPE_WORK;
				else if (phoneCategory == 0)
					phoneType = Phone.TYPE_HOME;
				else 
					phoneType = Phone.TYPE_OTHER;

				LuaTableImpl phoneNumbers = (LuaTableImpl) pnEntry.getValue();
				if (phoneNumbers != null) {
					// Lua array slots start at 1 and use Double keys, so a table of two numbers is
					// read at 1.0 and 2.0; nil slots are skipped, and a non-string value throws
					// ClassCastException.
					int phoneNumbersCount = phoneNumbers.len();
					for (int i = 0; i < phoneNumbersCount; i++) {
						String phoneNumber = (String) phoneNumbers.rawget(new Double(i + 1));
						if (phoneNumber != null) {
							ops.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI)
								.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
								.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
								.withValue(Phone.NUMBER, phoneNumber)
								.withValue(Phone.TYPE, Integer.valueOf(phoneType))
								.build());
							counter++;
						}
					}
				}
			}
		}
		
		// Inserts the email addresses, converting the script types to Android email types
		if (contact.hasEmailAddresses()) {
			Iterator emIt = contact.emailAddresses.entrySet().iterator();
			while (emIt.hasNext()) {
				int emailType;
				Entry emEntry = (Entry) emIt.next();
				// Uses the same script-to-Android mapping as the phone loop, this time with the
				// Email type constants.
				int emailCategory = ((Double) emEntry.getKey()).intValue();
				if (emailCategory == 2)
					emailType = Email.TYPE_MOBILE;
				else if (emailCategory == 1)
					emailType = Email.TYPE_WORK;
				else if (emailCategory == 0)
					emailType = Email.TYPE_HOME;
				else 
					emailType = Email.TYPE_OTHER;

				LuaTableImpl emailAddresses = (LuaTableImpl) emEntry.getValue();
				if (emailAddresses != null) {
					int emailAddressCount = emailAddresses.len();
					for (int i = 0; i < emailAddressCount; i++) {
						// Reads slots 1 to len() and skips nil slots, as the phone loop does.
						String emailAddress = (String) emailAddresses.rawget(new Double(i + 1));
						if (emailAddress != null) {
							ops.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI)
								.withValueBackReference(Email.RAW_CONTACT_ID, 0)
								.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
								.withValue(Email.DATA, emailAddress)
								.withValue(Email.TYPE, Integer.valueOf(emailType))
								.build());
							counter++;
						}
					}
				}
			}
		}
		
		if (counter == 0)
			return false;
		
		// All inserts are done at once
		try {
			// Every queued row is inserted in one applyBatch call; any exception is printed and
			// turned into false.
			M2ActiveClient.getInstance().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns one ContactData per provider contact, sorted by display name. Only the display name,
	 * phone numbers and email addresses are filled; first and last names stay null here, unlike
	 * readContact.
	 */
	public ContactData[] getAllContacts() {
		ArrayList contactDataArray = new ArrayList();
		
		cursor = contentResolver.query(Contacts.CONTENT_URI, null, null, null,
				Contacts.DISPLAY_NAME);
		// The cursor is closed whether or not rows were found; with no contacts, an empty array is
		// returned.
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				ContactData contactData = new ContactData();
				// The id is read as a string so it can be bound as a selection argument in the
				// detail queries, and phone numbers are queried only when HAS_PHONE_NUMBER is
				// above 0.
				String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
				contactData.displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				// Check if it has phone numbers
				if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
					// Query phone numbers
					contactData.phoneNumbers = queryPhoneNumbers(contactId);
				}
				// Query email addresses
				contactData.emailAddresses = queryEmailAddresses(contactId);

				contactDataArray.add(contactData);
			}
		}
		cursor.close();
			
		// An empty list yields a zero-length array.
		return (ContactData[]) contactDataArray.toArray(new ContactData[contactDataArray.size()]);
	}

	/**
	 * Maps each number to "home", "mobile" or "other"; work numbers and every other type get
	 * "other". If the same number appears twice, the label of the later row wins.
	 */
	public HashMap queryPhoneNumbers(String contactId) {
		HashMap phoneNumbers = new HashMap();
		Cursor phones = this.contentResolver.query(Phone.CONTENT_URI, null,
			Phone.CONTACT_ID + " = ?", new String[] {contactId}, null);
		
		while (phones.moveToNext()) {
			String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
			int phoneType = phones.getInt(phones.getColumnIndex(Phone.TYPE));
			String customLabel = phones.getString(phones.getColumnIndex(Phone.LABEL));				
			// The custom label is read only to be logged; concatenation turns a null label into
			// the text "null".
			LogDispatcher.logError(TAG, ""+ customLabel);
			String label;
			switch(phoneType) {
				case Phone.TYPE_HOME:
					label = "home";
					break;
				case Phone.TYPE_MOBILE:
					label = "mobile";
					break;
				default:
					label = "other";
			}
			phoneNumbers.put(phoneNumber, label);
		}
		// The map is never null; a contact without phone rows gives an empty map.
		phones.close();
		
		return phoneNumbers;
	}

//	using the given contact id to query for the given email addresses
	public HashMap queryEmailAddresses(String contactId) {
		// Labels are "home", "work" or "mobile", with "other" for any remaining type; the address
		// is read from Email.DATA.
		HashMap emailAddresses = new HashMap();
		Cursor emails = this.contentResolver.query(Email.CONTENT_URI, null,
			Email.CONTACT_ID + " = ?", new String[] {contactId}, null);
	
		while (emails.moveToNext()) {
			String emailAddress = emails.getString(emails.getColumnIndex(Email.DATA));
			int emailType = emails.getInt(emails.getColumnIndex(Email.TYPE));
			String customLabel = emails.getString(emails.getColumnIndex(Email.LABEL));				
			LogDispatcher.logError(TAG, ""+ customLabel);
			String label;
			switch(emailType) {
				case Email.TYPE_HOME:
					label = "home";
					break;
				case Email.TYPE_WORK:
					label = "work";
					break;
				case Email.TYPE_MOBILE:
					label = "mobile";
					break;
				default:
					label = "other";
			}
			emailAddresses.put(emailAddress, label);
		}
		// The returned map is never null, which readContact relies on when it logs the map's size.
		emails.close();
		
		return emailAddresses;
	}
	
	/**
	 * Reads only the first structured-name row of the contact; a name part is put in only when it
	 * is not null, because Hashtable rejects null values.
	 */
	public Hashtable queryName(String contactId) {
	    Hashtable names = new Hashtable();

	    String whereName = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
	    String[] whereNameParams = new String[]{contactId, StructuredName.CONTENT_ITEM_TYPE };
	    String[] projection = new String[] {
	    	StructuredName.GIVEN_NAME,
	    	StructuredName.MIDDLE_NAME,
	    	StructuredName.FAMILY_NAME};
	    Cursor nameCur = contentResolver.query(
	    		ContactsContract.Data.CONTENT_URI,
	            projection,
	            whereName,
	            whereNameParams,
	            null);
	    // With no name row, moveToFirst is false and an empty table is returned.
	    if (nameCur.moveToFirst()) {
	        String name = nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME));
	        if (name != null)
	        	names.put("firstName", name);
	        name = nameCur.getString(nameCur.getColumnIndex(StructuredName.MIDDLE_NAME));
	        if (name != null)
	        	names.put("middleName", name);
	        name = nameCur.getString(nameCur.getColumnIndex(StructuredName.FAMILY_NAME));		
	        if (name != null)
	        	names.put("lastName", name);
	    }
	    nameCur.close();

	    return names;
	}	
	
	/**
	 * Reads the row the caller's cursor is on; the caller positions and closes that cursor, and it
	 * must include the _ID, DISPLAY_NAME and HAS_PHONE_NUMBER columns.
	 */
	public ContactData readContact(Cursor contactCursor) {
		ContactData contactData = new ContactData();
		String id = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));
	
		
		contactData.displayName = contactCursor.getString(contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));						
		// A missing name part becomes null, because Hashtable.get returns null for absent keys.
		Hashtable names = queryName(id);
		contactData.firstName = ((String)names.get("firstName"));
		contactData.middleName = ((String)names.get("middleName"));
		contactData.lastName = ((String)names.get("lastName"));
		
		// Phone numbers
		if (Integer.parseInt(contactCursor.getString(contactCursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
			// Query phone numbers
			contactData.phoneNumbers = queryPhoneNumbers(id);
		}
		// Email addresses
		contactData.emailAddresses = queryEmailAddresses(id);
		// queryEmailAddresses never returns null, so size() here is 0 for a contact without
		// addresses.
		LogDispatcher.logDebug(TAG, String.valueOf(contactData.emailAddresses.size()));
		
		return contactData;
	}
}
