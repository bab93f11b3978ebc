/*
 * Loads a properties resource once per instance through AssetLoader and exposes readers over its
 * keys, with getInstance handing out one shared, lazily created instance. Most getters return the
 * raw string for one key, or null when the key is absent. The orientation getters fold two boolean
 * flags into an int code. getAppVersion ignores the properties and asks the Android package
 * manager of M2ActiveClient.initializedClient.
 */
package com.jallador.m2active.client.bridge;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.logging.LogDispatcher;

import java.io.IOException;
import java.util.Properties;

public class AppConfig {

	private static volatile AppConfig instance = null;

	private Properties properties = null;

	/**
	 * Synchronized on the class, so concurrent first calls still create only one instance. The
	 * constructor is public, though, so direct construction builds a separate instance that loads
	 * the resource again.
	 */
	public static final synchronized AppConfig getInstance() 
	{
		if (instance == null) 
		{
			instance = new AppConfig();
		}

		return instance;
	}

	public AppConfig() 
	{
		loadProperties();
	}
	
	private void loadProperties() 
	{
		properties = new Properties();
		
		try 
		{
			// On IOException the stack trace is printed and properties may be left empty or partly
			// filled. Getters for any missing key then return null.
			properties.load(AssetLoader.openAsset("/config.properties"));
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public String getApplicationName() 
	{
		return properties.getProperty("application_name");
	}

	public String getTheme() 
	{
		return properties.getProperty("theme");
	}
	
	public int getPhoneOrientation() 
	{		
		return getOrientation("phone");
	}
	
	public int getTabletOrientation() 
	{	
		return getOrientation("tablet");
	}
	
	/**
	 * Boolean.parseBoolean reads null or anything other than "true" (any case) as false. The
	 * result is 1 when only portrait is set, 2 when only landscape is set, and 0 when both or
	 * neither are set. For example, phone_portrait "true" with phone_landscape absent gives 1.
	 */
	private int getOrientation(String device) 
	{
		String portraitTag = "supported_screen_orientations_" + device + "_portrait";
        String landscapeTag = "supported_screen_orientations_" + device + "_landscape";
      
        boolean portrait = Boolean.parseBoolean(properties.getProperty(portraitTag));
        boolean landscape = Boolean.parseBoolean(properties.getProperty(landscapeTag));
        
        int orientation = 0;
        
        // Equal flags, both true or both false, skip this block and keep 0.
        if(portrait != landscape) 
        {
        	if(portrait)
        		orientation = 1;
        	else if(landscape)
        		orientation = 2;
        }
		
		return orientation;		
	}	
	
	public boolean isDebugBuild()
	{
		// build_type must be present; a missing key makes getProperty return null and equals throw
		// NullPointerException. The match is case-sensitive, so "Debug" gives false.
		return properties.getProperty("build_type").equals("debug");
	}
	
	public String getAppVersion() 
	{		
		// Needs M2ActiveClient.initializedClient to be set before the call. The lookup is for the
		// client's own package with no extra flags.
		PackageManager pm = M2ActiveClient.initializedClient.getPackageManager();
		String version = null;

		try 
		{
			PackageInfo pInfo = pm.getPackageInfo(M2ActiveClient.initializedClient.getPackageName(), 0);
			version = pInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// The error is logged under Bootstrap's simple class name, and the method returns null
			// instead of throwing.
			LogDispatcher.logError(Bootstrap.class.getSimpleName(), "Application version unknown");

			version = null;
		}

		return version;
	}
	
	public String getServiceName() 
	{
		return properties.getProperty("service_name");
	}
	
	public String getPaymentUrl() 
	{
		return properties.getProperty("m2pay_url");
	}
	
	public String getPushUrl() 
	{
		return properties.getProperty("m2push_url");
	}
	
	public String getPushUsername() 
	{
		return properties.getProperty("m2push_username");
	}
	
	public String getPushPassword() 
	{
		return properties.getProperty("m2push_password");
	}
	
	public String getAndroidSenderId() 
	{
		return properties.getProperty("m2push_android_sender_id");
	}
	
	public String getDebuggerClientId() 
	{
		return properties.getProperty("debugger_connector_client_id");
	}
	
	public String getDebuggerHost() 
	{
		return properties.getProperty("debugger_connector_host");
	}
	
	public String getDebuggerPort() 
	{
		return properties.getProperty("debugger_connector_port");
	}
}
