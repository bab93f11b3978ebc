/*
 * Exposes a key byte array to scripts as the CryptoKey class. register() names the class, defines
 * new, export and exportByteArray, then commits it. new builds a key from a Base64 string or a
 * ByteArray, and the two export functions hand the bytes back as Base64 text or as a ByteArray.
 * The string forms are deprecated and log a notice on every call.
 */
package com.jallador.m2active.client.b.crypto;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.JavaFunction;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.bridge.ByteArray;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.text.Base64;

public class CryptoKey extends ScriptModule {

	/**
	 * The constructor stores the array it is given without copying it.
	 */
	public byte[] data;

	public CryptoKey(byte[] keyData) {
		this.data = keyData;
	}

	@Override
	protected String getModuleName() { return "CryptoKey"; }

	public static final void register() {

		registerClass("CryptoKey", CryptoKey.class);

		defineFunction("new", new CreateFunction());
		defineFunction("export", new ExportFunction());
		defineFunction("exportByteArray", new ToByteArrayFunction());

		commitClass();
	}

	private static final class CreateFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {

			byte[]	keyData = null;

			if (nargs < 1)
				throw new RuntimeException("Usage: CryptoKey.new(keydata)");

			// Only the first argument is read and any extra ones are ignored; a type other than
			// String or ByteArray leaves keyData null and ends in the IllegalArgumentException
			// below.
			Object arg = args.get(0);

			if (arg instanceof String) {
				LogDispatcher.logDeprecated("new(string)", LogDispatcher.Kinds.kindMethod, "new(ByteArray)");
				keyData = Base64.decode((String) arg);
			} else if (arg instanceof ByteArray)
				keyData = ((ByteArray) arg).getData();

			if (null == keyData)
				throw new IllegalArgumentException("Expected String or ByteArray");

			args.push(new CryptoKey(keyData));

			return 1;
		}
	}

	private static final class ExportFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			LogDispatcher.logDeprecated("export", LogDispatcher.Kinds.kindMethod, "exportByteArray");
			// The key arrives as argument 0 in method-call style; anything that is not a CryptoKey
			// there raises a ClassCastException, and the argument count is not checked.
			CryptoKey key = (CryptoKey) args.get(0);
			args.push(Base64.encodeToString(key.data, false));
			return 1;
		}
	}

	private static final class ToByteArrayFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			CryptoKey key = (CryptoKey) args.get(0);
			args.push(new ByteArray(key.data));
			return 1;
		}
	}
}
