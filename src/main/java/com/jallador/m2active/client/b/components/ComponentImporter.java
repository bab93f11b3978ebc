/*
 * Script function that reports whether a class of the given name can be loaded from either of two
 * fixed packages, tried in order, and pushes true or false as its single result. It logs which
 * package matched, or lists both packages when none did.
 */
package com.jallador.m2active.client.b.components;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.JavaFunction;

import android.text.TextUtils;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

/**
 * Checks whether a class of the given name exists in one of the custom component
 * or addon packages and returns the result to the script.
 */
public class ComponentImporter implements JavaFunction {

	private static final String TAG = ComponentImporter.class.getSimpleName();
	private static final String[] packageNames = new String[]{"com.jallador.m2active.client.custom", "com.jallador.m2active.client.addons"};

	@Override
	public int call(LuaCallFrame args, int nargs) {

		if (nargs != 1)
			throw new ArgumentCountException(1, nargs, "name of custom component or addon");

		boolean isSuccessful = false;
		String className = (String) args.get(0);

		int i = 0;
		// The loop stops at the first match, and because i++ runs on every try, --i below recovers
		// the index of the matching package: a hit in the second package leaves i at 2 and logs
		// index 1.
		while (!isSuccessful && i < packageNames.length)
			isSuccessful = classExists(packageNames[i++], className);

		if (isSuccessful)
			LogDispatcher.logDebug(TAG, String.format("Importing class '%s' found in package: %s", className, packageNames[--i]));
		else
			LogDispatcher.logError(TAG, String.format("Class '%s' not found in any of the valid packages:\n\t%s", className, TextUtils.join("\n\t", packageNames)));

		args.push(isSuccessful);
		return 1;
	}

	private boolean classExists(String packageName, String className) {
		try {
			Class.forName(packageName + "." + className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
