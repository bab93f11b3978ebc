/*
 * Native side of module-load notifications: ModuleRegistry calls onModuleLoaded with the module's
 * name.
 */
package com.jallador.m2active.client.bridge;

public interface OptionsMenuHost {

	public void onModuleLoaded(String moduleName);
}
