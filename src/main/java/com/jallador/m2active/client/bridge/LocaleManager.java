/*
 * Exposes the current default locale to scripts as the Locale module through three names. Each
 * lookup of languageCode, countryCode or deviceLanguageCode recomputes its value from
 * Locale.getDefault in lookupSpecial, so a change of default locale shows on the next read. Other
 * names go to the superclass.
 */
package com.jallador.m2active.client.bridge;

import java.util.Locale;

public class LocaleManager extends ScriptModule {
    /* private members */
    private static volatile LocaleManager instance;

    public static final void register() {
        registerClass("Locale", LocaleManager.class);

        registerName("languageCode");
        registerName("countryCode");
        registerName("deviceLanguageCode");

        instance = new LocaleManager();
        finishClassValue(instance);
    }

    @Override
    protected String getModuleName() {
        return "Locale";
    }

    @Override
    protected Object lookupSpecial(String name) {
        if ("languageCode" == name)
            return getLanguageCode();

        if ("countryCode" == name)
            return getCountryCode();

        if ("deviceLanguageCode" == name)
            return getDeviceLanguageCode();

        return super.lookupSpecial(name);
    }

    /**
     * static accessor for language code
     * 
     * @return language code of the default locale
     */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * static accessor for country code
     * 
     * @return country code of the default locale
     */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Returns the same value as getLanguageCode, the default locale's language code.
     */
    public static String getDeviceLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
