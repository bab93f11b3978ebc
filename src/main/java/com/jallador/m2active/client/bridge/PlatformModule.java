package com.jallador.m2active.client.bridge;

import android.os.Build;

/**
 * The script object "Platform", with the read-only properties platformName, productName and
 * osVersion; Java code asks the same through the static getters.
 */
public class PlatformModule extends ScriptModule {

	public static void register() {
		registerClass("Platform", PlatformModule.class);

		registerName("platformName");
		registerName("productName");
		registerName("osVersion");

		// Scripts get one instance, so Platform.platformName is read directly from it.
		finishClassValue(new PlatformModule());
	}

	protected PlatformModule() {
	}

	public static String getPlatformName() {
		return "Android";
	}

	/**
	 * The device's product name, e.g. "Pixel 7".
	 */
	public static String getProductName() {
		return Build.MODEL;
	}

	/**
	 * The Android version, e.g. "14".
	 */
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	@Override
	protected String getModuleName() {
		return "Platform";
	}

	@Override
	protected Object lookupSpecial(String key) {
		Object result;
		// Comparing with == works because ScriptModule interns every key before calling
		// lookupSpecial, and string literals are interned too.
		if ("platformName" == key) {
			result = getPlatformName();
		} else if ("productName" == key) {
			result = getProductName();
		} else if ("osVersion" == key) {
			result = getOsVersion();
		} else {
			// Other keys fall back to stored values, then to the class table.
			result = super.lookupSpecial(key);
		}
		return result;
	}
}
