/*
 * Exposes read-only device facts to scripts as named values on the single DeviceInfo instance
 * built in register. lookupSpecial answers each registered name from Android Build fields,
 * ScreenManager or the client's package manager. Any other key is passed to ScriptModule.
 */
package com.jallador.m2active.client.bridge;

import android.content.pm.PackageManager;
import android.os.Build;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.ui.ScreenManager;

public class DeviceInfo extends ScriptModule 
{

	private static volatile DeviceInfo instance = null;
	
	public static final void register() 
	{
		registerClass("DeviceInfo", DeviceInfo.class);
		
		instance = new DeviceInfo();
		
		registerName("manufacturer");
		registerName("model");
		registerName("OSname");
		registerName("OSversion");
		registerName("deviceType");
		registerName("cameraAvailable");	
		
		finishClassValue(instance);
	}
	
	protected DeviceInfo() 
	{
	}
	
	@Override
	protected String getModuleName() 
	{
		return "DeviceInfo";
	}

	@Override
	protected Object lookupSpecial(String key) 
	{
		// Keys are compared by identity, so a match needs the same String object as these
		// literals. cameraAvailable needs M2ActiveClient.initializedClient to be set.
		return key == "manufacturer" 
				? Build.MANUFACTURER 
				: key == "model" 
					? Build.MODEL
					: key == "OSname"
						? "Android"
						: key == "OSversion" 
							? Build.VERSION.RELEASE 
							: key == "deviceType"
								? ScreenManager.isLargeScreen() ? "tablet" : "phone"
								: key == "cameraAvailable"
									? M2ActiveClient.initializedClient.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ? true : false
									: super.lookupSpecial(key);
	}
	
}
