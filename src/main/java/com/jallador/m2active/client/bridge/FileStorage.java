package com.jallador.m2active.client.bridge;

import com.jallador.m2active.client.b.errors.ScriptException;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.client.file.FileManager;
import com.jallador.m2active.logging.LogDispatcher;

import se.krka.kahlua.vm.LuaTable;

/**
 * Tables kept by name for the payment and push services: the table "name" is the FileManager
 * file "internal/name.luatable" in the app's files folder, written and read through Serializer.
 */
public class FileStorage {

	private static final String TAG = FileStorage.class.getSimpleName();

	private static FileStorage instance;

	/**
	 * The storage, or null while FileManager is not registered.
	 */
	public static FileStorage getInstance() {
		// Created on the first call made after FileManager is registered; calls before that get
		// null.
		if (instance == null && FileManager.getInstance() != null) {
			instance = new FileStorage();
		}
		return instance;
	}

	private FileEntry entry(String name) {
		// The name goes into the path unchanged, so a name containing "/" points into a subfolder
		// of "internal".
		return new FileEntry("internal/" + name + ".luatable");
	}

	public boolean fileExists(String name) {
		return entry(name).exists();
	}

	/**
	 * The table stored under the name, or null when there is none or it cannot be read.
	 */
	public LuaTable readFile(String name) {
		Object table = FileManager.getInstance().readFile(entry(name));
		// Anything other than a table, including null, gives null.
		return table instanceof LuaTable ? (LuaTable) table : null;
	}

	public void writeFile(String name, LuaTable table) {
		int error = FileManager.getInstance().writeFile(entry(name), table);
		// Write errors are only logged; the caller is not told.
		if (error != 0) {
			LogDispatcher.logError(TAG, "Cannot write " + name + ", error " + error);
		}
	}

	/**
	 * Throws when there is no such file or it cannot be deleted.
	 */
	public void deleteFile(String name) throws ScriptException {
		// File.delete returns false for a missing file as well as for a failed delete.
		if (!entry(name).getFile().delete()) {
			throw new ScriptException();
		}
	}
}
