/*
 * Exposes a Lua-scriptable ContactManager module that forwards contact requests to the platform
 * contacts layer and reports results back as script events on a Lua delegate table. registerModule
 * builds the class, its constants and functions, and the single instance that getInstance returns;
 * until it runs, getInstance returns null. Picking and adding contacts hand off to the platform
 * layer or to a new thread, and loading all entries runs ContactEntriesLoader on a background
 * thread. Results return through the notify methods and onContactEntriesRetrieved, which post
 * events such as contactPicked, contactDetailPicked and contactEntriesRetrieved to the delegate.
 * createContact converts platform ContactData into a Lua Contact, grouping phone numbers and email
 * addresses by caption.
 */
package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.contacts.Contact;
import com.jallador.m2active.client.android.contacts.ContactData;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.logging.LogDispatcher;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTableImpl;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaTable;

import java.util.Iterator;
import java.util.Map;

public class ContactManager extends ScriptModule {

	private static ContactManager instance = null;

	public static void registerModule() {
		// The class must be registered before its values, functions and names are defined, and the
		// singleton is created only after all definitions so finishClassValue receives the
		// complete class.
		registerClass("ContactManager", ContactManager.class);

		// These numbers are the values scripts pass to pickContactDetail; the same 0 and 1 are
		// sent as the first argument of contactDetailPicked events.
		defineValue("PICK_EMAIL", new Double(0));
		defineValue("PICK_PHONENUMBER", new Double(1));

		defineFunction("pickContact", new PickContactFunction());
		defineFunction("pickContactDetail", new PickContactDetailFunction());
		defineFunction("getContactEntries", new GetContactEntriesFunction());
		defineFunction("addContact", new AddContactFunction());

		// Declares delegate as a script-settable name; assignments reach handleObjectSet below.
		registerName("delegate");

		instance = new ContactManager();

		finishClassValue(instance);

	}

	/**
	 * Generic tag for logging data
	 */
	private static final String TAG = M2ActiveClient.class.getSimpleName();

	/** The delegate object for receiving events produced by this module. */
	private LuaTable delegate = null;

	public ContactManager() {

	}

	/** Function to get the instance of this class. */
	public static ContactManager getInstance() {

		// Null until registerModule has run.
		return instance;

	}

	@Override
	protected String getModuleName() {

		return "ContactManager";

	}

	@Override
	protected boolean handleObjectSet(String name, Object value) {

		if ("delegate" == name) {

			// Any value assigned to delegate from Lua must be a LuaTable, or the cast throws;
			// every later event is posted to this table.
			delegate = (LuaTable) value;

		} else {

			// Any other name falls through to the base module's handling and its result is
			// returned.
			return super.handleObjectSet(name, value);

		}

		return true;

	}

	public void notifyPhonePicked(String phoneNumber, LuaTable phoneNumbers) {

		// The leading 1 matches PICK_PHONENUMBER so the script can tell which kind of detail was
		// picked.
		Object[] args = { new Double(1), phoneNumber };

		postScriptEventArgs(delegate, "contactDetailPicked", args);

	}

	public void notifyEmailPicked(String emailAddress, LuaTable emailAddresses) {

		// The leading 0 matches PICK_EMAIL.
		Object[] args = { new Double(0), emailAddress };

		postScriptEventArgs(delegate, "contactDetailPicked", args);

	}

	public void notifyContactPicked(ContactData entry, LuaTable parameters) {

		Contact contact = createContact(entry);

		postScriptEvent(delegate, "contactPicked", contact);

	}

	public void cancelContactPick() {

		// Cancels from the Java side by reusing the same event path, passing no parameters.
		notifyContactPickCancelled(null);

	}

	public void notifyContactPickCancelled(LuaTable parameters) {

		// Passing null sends the event with no arguments.
		postScriptEventArgs(delegate, "contactPickCancelled", null);

	}

	public void notifyContactAdded() {

		postScriptEventArgs(delegate, "contactAdded", null);

	}

	public void notifyContactAddFailed() {

		// The event name posted here is contactAddedFailed, which delegates must handle by that
		// exact name.
		postScriptEventArgs(delegate, "contactAddedFailed", null);

	}

	/**
	 * Creates a lua contact entry from a contact data structure.
	 * 
	 * @param entry
	 *            The source contact data entry
	 * @return The Lua contact entry
	 */
	public Contact createContact(ContactData entry) {

		// Phone and email tables are attached only when the entry reports having them, so a
		// Contact without either carries just its names.
		Contact contact = new Contact(entry.displayName, entry.firstName,
				entry.lastName);

		if (entry.hasPhoneNumbers()) {

			// Each caption table is created only when its first matching number appears, so a
			// caption with no numbers is passed on as null below.
			LuaTableImpl home = null, work = null, mobile = null, other = null;

			// Lua array indices start at 1, so each caption keeps its own counter from 1.
			int idxHome = 1, idxWork = 1, idxMobile = 1, idxOther = 1;

			// Map keys are the numbers and values are their captions; e.g. {"111"="home",
			// "222"="work", "333"="home"} yields home={1="111", 2="333"} and work={1="222"}, with
			// order following the map's iteration order.
			Iterator it = entry.phoneNumbers.entrySet().iterator();

			while (it.hasNext()) {

				Map.Entry pairs = (Map.Entry) it.next();

				// A caption outside home, work, mobile and other matches no branch and its number
				// is dropped.
				String caption = (String) pairs.getValue();

				if (caption.equals("home")) {

					if (home == null) {

						home = new LuaTableImpl();

					}

					home.rawset(new Double(idxHome++), pairs.getKey());

				} else if (caption.equals("work")) {

					if (work == null) {

						work = new LuaTableImpl();

					}

					work.rawset(new Double(idxWork++), pairs.getKey());

				} else if (caption.equals("mobile")) {

					if (mobile == null) {

						mobile = new LuaTableImpl();

					}

					mobile.rawset(new Double(idxMobile++), pairs.getKey());

				} else if (caption.equals("other")) {

					if (other == null) {

						other = new LuaTableImpl();

					}

					other.rawset(new Double(idxOther++), pairs.getKey());

				}

			}

			// Slots 0 to 3 stand for home, work, mobile and other in that order; slots whose table
			// was never created receive null.
			contact.putPhoneNumber(new Double(0), home);
			contact.putPhoneNumber(new Double(1), work);
			contact.putPhoneNumber(new Double(2), mobile);
			contact.putPhoneNumber(new Double(3), other);

		}

		if (entry.hasEmailAddresses()) {

			// Same grouping as for phone numbers, applied to email addresses and their captions.
			LuaTableImpl home = null, work = null, mobile = null, other = null;

			int idxHome = 1, idxWork = 1, idxMobile = 1, idxOther = 1;

			Iterator it = entry.emailAddresses.entrySet().iterator();

			while (it.hasNext()) {

				Map.Entry pairs = (Map.Entry) it.next();

				String caption = (String) pairs.getValue();

				if (caption.equals("home")) {

					if (home == null) {

						home = new LuaTableImpl();

					}

					home.rawset(new Double(idxHome++), pairs.getKey());

				} else if (caption.equals("work")) {

					if (work == null) {

						work = new LuaTableImpl();

					}

					work.rawset(new Double(idxWork++), pairs.getKey());

				} else if (caption.equals("mobile")) {

					if (mobile == null) {

						mobile = new LuaTableImpl();

					}

					mobile.rawset(new Double(idxMobile++), pairs.getKey());

				} else if (caption.equals("other")) {

					if (other == null) {

						other = new LuaTableImpl();

					}

					other.rawset(new Double(idxOther++), pairs.getKey());

				}

			}

			// Uses the same slot order 0 to 3 as the phone numbers above.
			contact.putEmailAddress(new Double(0), home);
			contact.putEmailAddress(new Double(1), work);
			contact.putEmailAddress(new Double(2), mobile);
			contact.putEmailAddress(new Double(3), other);

		}

		return contact;

	}

	/**
	 * Builds a table of all contact entries, indexed from 1.
	 */
	final LuaTable getAllContacts() {

		// The fully qualified name refers to the platform contacts manager, not this Lua module of
		// the same simple name.
		ContactData[] contacts = com.jallador.m2active.client.android.contacts.ContactManager
				.getInstance().getAllContacts();

		LuaTableImpl table = new LuaTableImpl();

		for (int i = 0; i < contacts.length; ++i) {

			Contact contact = createContact(contacts[i]);

			// Lua index i + 1 makes the resulting table a 1-based array, e.g. three contacts fill
			// keys 1, 2 and 3; an empty result gives an empty table.
			table.rawset(new Double(i + 1), contact);

		}

		return table;

	}

	protected void onContactEntriesRetrieved(LuaTable contacts) {

		// Rechecked here because the delegate can be cleared while the background load is still
		// running; without a delegate the loaded table is discarded.
		if (delegate != null) {

			postScriptEvent(delegate, "contactEntriesRetrieved", contacts);

		}

	}

	/** Task that loads all contact entries and passes them to the delegate. */
	static Runnable loadEntriesTask = new ContactEntriesLoader();

	/**
	 * The Lua function for loading all contact entries in a background thread.
	 */
	private static class GetContactEntriesFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			// Without a delegate the result could not be delivered, so the load is skipped and
			// only an error is logged.
			if (instance.delegate == null) {

				LogDispatcher
						.logError(
								TAG,
								"getContactEntries was canceled because no there is no delegate set.");

			} else {
				// Each call starts a new thread on the same shared loader, so overlapping calls
				// each post their own contactEntriesRetrieved event.
				new Thread(loadEntriesTask).start();
			}

			// Returns no values to Lua; the contacts arrive later through the delegate.
			return 0;

		}

	}

	/**
	 * A helper class for adding a contact.
	 */
	private class ContactAddTask implements Runnable {

		/** The entry to add. */
		private Contact entry = null;

		/** Constructor. */
		public ContactAddTask(Contact entry) {

			// Stored for use on the worker thread started by AddContactFunction.
			this.entry = entry;

		}

		@Override
		public void run() {

			// Runs off the calling thread; the boolean result of saving chooses which of the two
			// events the delegate receives.
			if (com.jallador.m2active.client.android.contacts.ContactManager
					.getInstance().saveContact(entry)) {

				ContactManager.getInstance().notifyContactAdded();

			} else {

				ContactManager.getInstance().notifyContactAddFailed();

			}

		}

	}

	/**
	 * The Lua function for picking a contact detail.
	 * <P>
	 * Arguments:
	 * <UL>
	 * <LI><CODE>number contactDetail</CODE>: either <CODE>PICK_EMAIL</CODE> or
	 * <CODE>PICK_PHONENUMBER</CODE>
	 * <LI><CODE>view</CODE>: optional view (ignored)
	 * </UL>
	 * Return values:
	 * <UL>
	 * <LI>no returns </LI>
	 * </UL>
	 */
	private static class PickContactDetailFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			// Accepts one or two arguments; the optional second one is never read.
			if (argumentCount < 1
					|| argumentCount > 2) {

				throw new ArgumentCountException(2,
						argumentCount,
						"contactDetail, [view]");

			}

			if (instance.delegate == null) {

				LogDispatcher
						.logError(
								TAG,
								"pickContactDetail was canceled because there is no delegate set.");

			} else {
				// The number is truncated to int, so 1.9 counts as 1.
				int contactDetail = ((Double) arguments.get(0)).intValue();
				// The script constant is translated into the code pickContact expects: PICK_EMAIL
				// (0) becomes 2 and PICK_PHONENUMBER (1) becomes 1.
				if (contactDetail == 0) {
					com.jallador.m2active.client.android.contacts.ContactManager
							.getInstance().pickContact(2,
									null);
				} else if (contactDetail == 1) {
					com.jallador.m2active.client.android.contacts.ContactManager
							.getInstance().pickContact(
									1, null);
				} else {
					// Any other value aborts the Lua call with this exception.
					throw new ArgumentCountException(
							"Illegal argument value, expected ContactManager.PICK_EMAIL or ContactManager.PICK_PHONENUMBER");
				}
			}

			return 0;

		}

	}

	/**
	 * The Lua function for picking a contact.
	 * <P>
	 * Arguments:
	 * <UL>
	 * <LI><CODE>view</CODE>: optional view (ignored)
	 * </UL>
	 * Return values:
	 * <UL>
	 * <LI>no returns </LI>
	 * </UL>
	 */
	private static class PickContactFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			// Allows zero or one argument; the optional view is not read.
			if (argumentCount < 0
					|| argumentCount > 1) {

				throw new ArgumentCountException(1,
						argumentCount, "[view]");

			}

			if (instance.delegate == null) {

				LogDispatcher
						.logError(TAG,
								"pickContact was canceled because there is no delegate set.");

			} else {

				// The picked contact comes back later through notifyContactPicked or
				// notifyContactPickCancelled.
				com.jallador.m2active.client.android.contacts.ContactManager
						.getInstance().pickContact(0,
								null);
			}

			return 0;

		}

	}

	/**
	 * The Lua function for adding a contact.
	 * <P>
	 * Arguments:
	 * <UL>
	 * <LI><CODE>Contact entry</CODE>: the contact to add
	 * </UL>
	 * Return values:
	 * <UL>
	 * <LI>no return</LI>
	 * </UL>
	 */
	private static class AddContactFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			// Exactly one argument is required, and it must be a Contact or the cast throws.
			if (argumentCount != 1) {

				throw new ArgumentCountException(1,
						argumentCount, "contact");

			}

			Contact contact = (Contact) arguments.get(0);

			// ContactAddTask is an inner class, so it is created through the singleton instance.
			ContactAddTask task = instance.new ContactAddTask(contact);

			// Saving runs on a new thread so the script call returns at once; success or failure
			// is reported through the delegate.
			new Thread(task).start();

			return 0;

		}

	}

}
