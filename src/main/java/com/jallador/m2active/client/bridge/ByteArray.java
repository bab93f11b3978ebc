/*
 * Wraps a Java byte array as a script object and registers script functions that build it from
 * hex, Base64 or UTF-8 text, convert it back, and read or write single bytes. Each function checks
 * the argument count and types in the LuaCallFrame, pushes at most one value, and returns how many
 * it pushed. Script numbers arrive as Double, so indexes and byte values are checked to be whole
 * first. The nested ByteArrayCodec does the validation and conversion for both the constructors
 * and the script functions.
 */
package com.jallador.m2active.client.bridge;

import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.text.Base64;
import com.jallador.m2active.logging.LogDispatcher;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.JavaFunction;

public class ByteArray extends ScriptModule
{
	/**
	 * Lowercase digits, so toHex output is always lowercase apart from its "0x" prefix.
	 */
	protected static final char[] HEX_DIGITS = { 
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
		'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Stays null after the no-argument constructor.
	 */
	private byte[] data = null;

	/**
	 * Functions are defined between registerClass and commitClass under the names given here, so
	 * scripts call ByteArray.newFromHex, byteArray:get and so on.
	 */
	public static void register()
	{
		registerClass ("ByteArray", ByteArray.class);

		defineFunction("new", new ByteArrayNew());
		defineFunction("newFromHex", new ByteArrayNewFromHex());
		defineFunction("newFromBase64", new ByteArrayNewFromBase64());
		defineFunction("newFromUTF8", new ByteArrayNewFromUTF8());
		defineFunction("toBase64", new ByteArrayToBase64());
		defineFunction("toHex", new ByteArrayToHex());
		defineFunction("toUTF8", new ByteArrayToUTF8());
		defineFunction("getLength", new ByteArrayGetLength());
		defineFunction("set", new ByteArraySet());
		defineFunction("get", new ByteArrayGet());

		commitClass();
	}

	@Override
	protected String getModuleName() 
	{
		return "ByteArray";
	}	

	public ByteArray() { }

	/**
	 * fromHex and fromBase64 throw on invalid text. The script-facing functions validate first and
	 * return nil instead of reaching these throws.
	 */
	private ByteArray(String s, ByteArrayFormat format)
	{
		switch(format)
		{
			case BYTE_ARRAY_FORMAT_BASE64:
				this.data = ByteArrayCodec.fromBase64(s);
				break;
			case BYTE_ARRAY_FORMAT_HEX:
				this.data = ByteArrayCodec.fromHex(s.toLowerCase());
				break;
			case BYTE_ARRAY_FORMAT_UTF8:
				this.data = ByteArrayCodec.fromUTF8(s);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	public ByteArray(byte[] initWith)
	{
		// The copy keeps later changes to the caller's array from showing up in this object.
		this.data = initWith.clone();
	}

	/**
	 * position is not checked, so an index outside the array throws
	 * ArrayIndexOutOfBoundsException. A value such as 200 is stored as the signed byte -56.
	 */
	public void setByte(int position, int value)
	{
		if(value < 0 || value > 255)
			throw new RuntimeException("Value must be in the range of 0 to 255");

		data[position] = (byte) value;
	}

	public Double getByte(int position)
	{
		// Masking undoes the sign: a stored -56 comes back as 200.0. The result is a Double
		// because script numbers are doubles.
		return (double) (data[position] &  0xFF);
	}

	private static boolean isInteger(Double D)
	{
		// 3.0 gives true and 3.5 gives false. NaN, and values outside int range (which intValue
		// clamps), also give false.
		return D.intValue() == D.doubleValue();
	}

	public byte[] getData()
	{
		// Returns the internal array itself, so writes through it change this object.
		return data;
	}

	private static class ByteArrayNew implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs)
		{
			// Always throws, so scripts must use newFromHex, newFromBase64 or newFromUTF8.
			throw new RuntimeException("ByteArray.new() is not implemented. Use the implemented constructors instead");
		}
	}

	private static class ByteArrayGet implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs)
		{
			// nArgs here carries the argument count including self, so get takes self plus
			// one index.
			if(nArgs != 2 || !(args.get(0) instanceof ByteArray) || !(args.get(1) instanceof Double))
				throw new ArgumentCountException("Syntax error. Usage byteArray:get(index)");

			ByteArray self = (ByteArray) args.get(0);
			Double index   = (Double) args.get(1);

			// No bounds check here: index 0 becomes position -1, and getByte then throws
			// ArrayIndexOutOfBoundsException.
			if(!isInteger(index))
				throw new ArgumentCountException("Runtime error. index must be an integer");

			// Script indices are 1-based
			args.push(self.getByte(index.intValue() - 1));

			return 1;
		}
	}

	private static class ByteArraySet implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs)
		{
			if(nArgs != 3 || !(args.get(0) instanceof ByteArray) || !(args.get(1) instanceof Double) || !(args.get(2) instanceof Double))
				throw new ArgumentCountException("Syntax error. Usage: byteArray:set(index, value)");

			ByteArray self = (ByteArray) args.get(0);
			Double index   = (Double) args.get(1);
			Double value   = (Double) args.get(2);

			if(!isInteger(index) || !isInteger(value))
				throw new ArgumentCountException("Runtime error. index and value must be integer numbers");

			// Checked here so the script gets this message before setByte's own range check runs.
			if(!(value >= 0 && value <= 255))
				throw new ArgumentCountException("Value must be an integer in the range of 0 to 255");

			// Converts from the script's 1-based index. The function returns no values to the
			// script.
			self.setByte(index.intValue() - 1, value.intValue());

			return 0;
		}
	}

	private static class ByteArrayToUTF8 implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs)
		{
			if(nArgs != 1 || !(args.get(0) instanceof ByteArray))
				throw new ArgumentCountException("Syntax error. Execute it form an instance of ByteArray");

			// Pushes nil when the bytes are not valid UTF-8.
			args.push(ByteArrayCodec.toUTF8String(((ByteArray) args.get(0)).data));

			return 1;
		}
	}

	private static class ByteArrayToBase64 implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs)
		{
			if(nArgs != 1 || !(args.get(0) instanceof ByteArray)) 
				throw new ArgumentCountException("Syntax error. Execute it from an instance of ByteArray");

			args.push(ByteArrayCodec.toBase64(((ByteArray) args.get(0)).data));

			return 1;
		}
	}


	private static class ByteArrayToHex implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs)
		{
			if(nArgs != 1 || !(args.get(0) instanceof ByteArray)) 
				throw new ArgumentCountException("Syntax error. Execute it from an instance of ByteArray");

			args.push(ByteArrayCodec.toHex(((ByteArray) args.get(0)).data));

			return 1;
		}
	}

	private static class ByteArrayGetLength implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs)
		{
			if(1 != nArgs || !(args.get(0) instanceof ByteArray))
				throw new ArgumentCountException("Syntax error. Execute it from an instance of ByteArray");	

			// Length is pushed as a double, because that is how the script sees numbers.
			args.push((double) ((ByteArray) args.get(0)).data.length);

			return 1;
		}
	}

	private static class ByteArrayNewFromUTF8 implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs) 
		{
			if(nArgs != 1)
				throw new ArgumentCountException("Syntax error. ByteArray.newFromUTF8(string)");

			Object utf8 = args.get(0);

			// A nil argument gives nil back rather than an error.
			if(utf8 == null)
			{
				args.push(null);

				return 1;
			}

			if(!(utf8 instanceof String))
				throw new ArgumentCountException("Syntax error. ByteArray.newFromUTF8(string)");


			args.push(new ByteArray((String)utf8,ByteArrayFormat.BYTE_ARRAY_FORMAT_UTF8));

			return 1;
		}
	}

	private static class ByteArrayNewFromBase64 implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs) 
		{
			if(nArgs != 1)
				throw new ArgumentCountException("Syntax error. Usage: ByteArray.newFromBase64(base64String)");

			// isValidBase64 is false for null, so nil or invalid text pushes nil. A non-string
			// argument fails the cast with ClassCastException.
			if(!ByteArrayCodec.isValidBase64((String) args.get(0)))
			{
				args.push(null);
			}
			else
			{
				args.push(new ByteArray((String) args.get(0),ByteArrayFormat.BYTE_ARRAY_FORMAT_BASE64));
			}

			return 1;
		}
	}

	private static class ByteArrayNewFromHex implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame args, int nArgs) 
		{
			if(nArgs != 1)
				throw new ArgumentCountException("Syntax error. Usage: ByteArray.newFromHex(hexString)");

			// A null argument fails isValidHex, because instanceof is false for null. It is logged
			// as "null is not a valid hex number" and nil is pushed.
			String hex = (String) args.get(0);

			if(!ByteArrayCodec.isValidHex(hex))
			{
				LogDispatcher.logError("ByteArray", hex + " is not a valid hex number");

				args.push(null);
			}
			else
			{
				args.push(new ByteArray((String)args.get(0),ByteArrayFormat.BYTE_ARRAY_FORMAT_HEX));
			}
			return 1;
		}
	}

	private static class ByteArrayCodec
	{
		public static String    toHex    (byte[] data)
		{
			// Null or empty input gives "" with no prefix. Otherwise each byte becomes two digits,
			// so {0x0A, 0xFF} gives "0x0aff".
			if(data == null || data.length == 0)
				return "";

			char[] result = new char[2 * data.length];

			for (int i = 0; i < data.length; i++) 
			{
				int v = data[i] & 0xFF;

				result[2 * i]   = HEX_DIGITS[v >>> 4];
				result[2 * i + 1] = HEX_DIGITS[v & 0x0F];
			}

			return "0x" + new String(result);
		}

		public static String toUTF8String(byte[] data)
		{
			try
			{
				// Strict validity is checked first, so invalid bytes give null instead of
				// replacement characters.
				return (isValidUTF8(data)) ? new String(data,"UTF-8") : null;
			} 
			catch (UnsupportedEncodingException e) 
			{
				LogDispatcher.logDebug("ByteArray", "The data cannot be encoded into an UTF-8 string");
				return null;
			}			
		}

		public static byte[] fromUTF8(String initialString)
		{
			try {
				return initialString.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogDispatcher.logError("ByteArray", initialString + " is not a valid UTF-8 string");
				return null;
			}
		}

		public static byte[] fromHex(String hexStr)
		{
			if(!isValidHex(hexStr))
				throw new ArgumentCountException("String supplied is not a valid hexadecimal number!!");

			// The empty string is accepted by isValidHex and means zero bytes.
			if(hexStr.equals(""))
				return new byte[0];

			// Drops the "0x" prefix that isValidHex requires on non-empty input.
			hexStr = hexStr.substring(2);
			
			// An odd digit count gets a leading zero, so "0xabc" becomes "0abc" and decodes to
			// {0x0a, 0xbc}.
			if(hexStr.length()%2 != 0)
				hexStr = "0"+hexStr;

			int len = hexStr.length();
			byte[] data = new byte[len >> 1];

			for (int i = 0; i < len; i += 2) {
				// The high digit is shifted into the upper nibble: "bc" gives (11 << 4) + 12 =
				// 188, which the cast stores as -68.
				data[i >> 1] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4)
						+ Character.digit(hexStr.charAt(i+1), 16));				
			}

			return data;
		}

		public static String toBase64(byte[] initialData)
		{
			return Base64.encodeToString(initialData,false);
		}

		public static byte[] fromBase64(String base64Str)
		{
			if(!isValidBase64(base64Str))
				throw new IllegalArgumentException("The provided Base64 string is not valid");

			return Base64.decode(base64Str);
		}

		private static boolean isValidHex(String hexStr)
		{
			// Accepts "" or "0x" followed by at least one hex digit in either case. "0x" alone and
			// "0X1" are rejected.
			return (hexStr instanceof String && (hexStr.equals("") || hexStr.matches("^0x[0-9A-Fa-f]+$")));
		}

		private static boolean isValidBase64(String base64Str) 
		{
			// Accepts groups of four Base64 characters, each optionally followed by \n or \r\n,
			// then an optional padded tail of two or three characters. The empty string is valid.
			return (base64Str == null) ? false : (base64Str.equals("") || base64Str.matches("^(?:[A-Za-z0-9+/]{4}(\n|\r\n)?)*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$"));
		}

		private static boolean isValidUTF8(byte[] b)
		{
			boolean strict = false;

			try{
				// REPORT makes malformed or unmappable input throw, which leaves strict false. Any
				// exception, including one from null input, also yields false.
				strict = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(b)).toString().equals(new String(b,"UTF-8"));

			}catch(Exception e){ }
			return strict;
		}
	}

	/**
	 * Chooses which ByteArrayCodec decoder the private constructor applies.
	 */
	enum ByteArrayFormat
	{
		BYTE_ARRAY_FORMAT_BASE64,
		BYTE_ARRAY_FORMAT_HEX,
		BYTE_ARRAY_FORMAT_UTF8;
	}
}
