/*
 * Holds a draft e-mail that scripts fill through named fields and the addAttachment function,
 * which Java code then reads through getters. to, cc and bcc accept either a comma-separated
 * string or a Lua table of strings. Either form replaces the list with non-empty, de-duplicated
 * addresses. Reading those fields builds a fresh 1-based Lua table, or null when the list is
 * empty. Attachments are kept as file Uris, each at most once.
 */
package com.jallador.m2active.client.bridge;

import android.net.Uri;

import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.logging.LogDispatcher;

import java.util.ArrayList;
import java.util.Iterator;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTableImpl;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaTable;

public class Email extends ScriptModule 
{
	private static String TAG = Email.class.getSimpleName();

	/**
	 * The address lists hold String entries; attachments holds Uri entries.
	 */
	private ArrayList toList  = null;
	private ArrayList ccList  = null;
	private ArrayList bccList = null;
	private String subject    = null;
	private String body       = null;
	private String htmlBody   = null;
	private ArrayList attachments = null;

	public Email()
	{
		toList  = new ArrayList();
		ccList  = new ArrayList();
		bccList = new ArrayList();
		subject = "";
		body    = "";
		htmlBody = "";
		attachments = new ArrayList();
	}

	public static final void register()
	{
		registerClass("Email", Email.class);

		registerName("to");
		registerName("cc");
		registerName("bcc");
		registerName("subject");
		registerName("body");
		registerName("htmlBody");

		defineFunction("addAttachment", new EmailAddAttachment());

		commitClass();
	}

	@Override
	protected String getModuleName()
	{
		return "Email";
	}

	public ArrayList getTo()
	{
		return toList;
	}

	public ArrayList getCc()
	{
		return ccList;
	}

	public ArrayList getBcc()
	{
		return bccList;
	}

	public String getSubject()
	{
		return subject;
	}

	public boolean hasHtmlBody()
	{
		// Strings from Lua come interned, so an empty body from a script is "" itself.
		return !(htmlBody == null || htmlBody == "");
	}

	public String getBody(boolean html)
	{
		return (html) ? htmlBody : body;
	}

	public ArrayList getAttachments()
	{
		return attachments;
	}

	private void addAttachment(FileEntry entry)
	{
		// Entries without a file are ignored. Duplicates are detected by Uri equality.
		if(entry.getFile() != null)
		{
			Uri fileUri = Uri.fromFile(entry.getFile());

			if(!attachments.contains(fileUri))
			{
				attachments.add(fileUri);
			}
		}
	}

	private void parseAddresses(String str,ArrayList result)
	{
		// A null string leaves the list as it was; otherwise the list is rebuilt. For example, "a,
		// b,,a" gives ["a", "b"].
		if(str == null) return;

		result.clear();

		String[] strs = str.split(",");

		for(int i=0; i < strs.length; i++)
		{
			String entry = strs[i].trim();

			if(entry != null && !entry.equals("") && !result.contains(entry))
			{
				result.add(entry);
			}
		}
	}

	private void collectAddresses(LuaTable t,ArrayList result)
	{
		// A null table, or one whose len() is not positive, leaves the list untouched. That
		// includes a table with only string keys.
		if(t == null || t.len() <= 0) return;

		result.clear();

		Object[] keys = t.keys();

		for(int i=0;i<keys.length;i++)
		{
			Object k = keys[i];

			// Skip string-keyed entries
			if( !(k instanceof String))
			{
				Object v = t.rawget(k);

				if( v instanceof String)
				{
					String str = (String) v;

					// The blank check trims, but the address is stored as given, spaces included.
					if(!str.trim().equals("") && !result.contains(str))
					{
						result.add(str);
					}
				}
			}
		}
	}

	/**
	 * Returns true when the key was handled here; unknown keys go to ScriptModule.
	 */
	@Override
	protected boolean handleStringSet(String key,String value)
	{
		boolean result = true;

		if(key.equals("to"))
		{
			parseAddresses(value,toList);
		}
		else if(key.equals("cc"))
		{
			parseAddresses(value,ccList);
		}
		else 
			if(key.equals("bcc"))
			{
				parseAddresses(value,bccList);
			}
			else if(key.equals("subject"))
			{
				subject = value;
			}
			else if(key.equals("body"))
			{
				body = value;
			}
			else if(key.equals("htmlBody"))
			{
				htmlBody = value;
			}
			else
			{
				result = super.handleStringSet(key, value);
			}

		return result;
	}

	@Override
	protected boolean handleTableSet(String key,LuaTable value)
	{
		boolean result = true;

		if(key.equals("to"))
		{
			collectAddresses(value,toList);
		}
		else if(key.equals("cc"))
		{
			collectAddresses(value,ccList);
		}
		else if(key.equals("bcc"))
		{
			collectAddresses(value,bccList);
		}
		else
		{
			result = super.handleTableSet(key, value);
		}

		return result;
	}

	@Override
	protected Object lookupSpecial(String key)
    {
		// Lists are converted on every read, so editing the returned table does not change this
		// Email.
		return (key.equals("to")) ?  toLuaTable(toList) :
			(key.equals("cc")) ? toLuaTable(ccList) :
			(key.equals("bcc")) ? toLuaTable(bccList) :
			(key.equals("subject")) ? subject :
            (key.equals("body")) ? body :
            (key.equals("htmlBody")) ? htmlBody : super.lookupSpecial(key);
    }


	private LuaTable toLuaTable(ArrayList t)
	{
		LuaTable  result = null;

		// An empty list gives null, which the script sees as nil.
		if(t.size() > 0)
		{
			result = new LuaTableImpl();

			Iterator iter = t.iterator();

			double i = 1;

			while(iter.hasNext())
			{
				// Keys are the doubles 1.0, 2.0 and so on, matching Lua's numeric array keys.
				result.rawset(i,iter.next());

				i= i+1;
			}
		}

		return result;
	}

	protected static final class EmailAddAttachment implements JavaFunction
	{

		@Override
		public int call(LuaCallFrame args,int nArgs)
		{
			// Two arguments are expected, self and the file. A non-file argument is logged and
			// ignored rather than thrown.
			if(nArgs != 2)
			{
				throw new ArgumentCountException(1,nArgs,"file");
			}

			Email   self = (Email) args.get(0);
			Object file = args.get(1);

			if(file instanceof FileEntry)
			{
				self.addAttachment((FileEntry) file);	
			} 
			else
			{
				LogDispatcher.logError(TAG, "The e-mail attachment must be a M2Active file.");
			}
			return 0;
		}
	}
}
