package com.jallador.m2active.client.android.ui;

import se.krka.kahlua.vm.LuaTable;

/**
 * Shared, stateless runnable: it reads the singleton each time it runs.
 */
final class ContactEntriesLoader implements Runnable {

	/**
	 * Loads all contact entries and passes them to the delegate.
	 */
	@Override
	public void run() {

		// Runs on a background thread started by getContactEntries.
		LuaTable contacts = ContactManager.getInstance().getAllContacts();

		ContactManager.getInstance().onContactEntriesRetrieved(contacts);

	}

}
