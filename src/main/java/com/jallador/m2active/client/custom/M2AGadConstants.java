/*
 * Publishes fixed numeric constants to scripts. The CONFIG_ values match the keys that loadBanner
 * and loadInterstitial read from their config table, and the ERROR_ values are numbered error
 * codes. The static block registers the class, defines every value, then creates the single
 * instance and finishes the class with it.
 */
package com.jallador.m2active.client.custom;

import com.jallador.m2active.client.bridge.ScriptModule;

/*
 * Constants class.
 */
public class M2AGadConstants extends ScriptModule {
    private static String TAG = M2AGadConstants.class.getSimpleName();

    private static M2AGadConstants instance;

    static {
        registerClass(TAG, M2AGadConstants.class);
        defineValue("CONFIG_TESTDEVICES", 0);
        defineValue("CONFIG_GENDER", 1);
        defineValue("CONFIG_LOCATION", 2);
        defineValue("CONFIG_LOCATIONDESCRIPTION", 3);
        defineValue("CONFIG_BIRTHDAY", 4);
        defineValue("CONFIG_ADDITIONAL_PARAMS", 5);

        defineValue("ERROR_INVALID_REQUEST", 0);
        defineValue("ERROR_NO_FILL", 1);
        defineValue("ERROR_NETWORK_ERROR", 2);
        defineValue("ERROR_SERVER_ERROR", 3);
        defineValue("ERROR_OSVERSION_TOO_LOW", 4);
        defineValue("ERROR_TIMEOUT", 5);
        defineValue("ERROR_INTERSTITIAL_ALREADY_USED", 6);
        defineValue("ERROR_MEDIATION_ERROR", 7);
        instance = new M2AGadConstants();
        finishClassValue(instance);
    }

    @Override
    protected String getModuleName() {
        return TAG;
    }
}
