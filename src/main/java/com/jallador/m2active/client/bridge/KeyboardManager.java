/*
 * Publishes keyboard-type constants 1 to 10 to scripts under the KeyboardManager name as Lua
 * numbers. It defines no functions or dynamic values, and it commits the class without creating an
 * instance.
 */
package com.jallador.m2active.client.bridge;

public class KeyboardManager extends ScriptModule {

    public final static void register() {
        registerClass("KeyboardManager", KeyboardManager.class);

        defineValue("KEYBOARD_NORMAL", new Double(1.0));
        defineValue("KEYBOARD_EMAIL", new Double(2.0));
        defineValue("KEYBOARD_URL", new Double(3.0));
        defineValue("KEYBOARD_PHONE", new Double(4.0));
        defineValue("KEYBOARD_NUMBER", new Double(5.0));
        defineValue("KEYBOARD_NUMBER_AND_PUNCTUATION", new Double(6.0));
        defineValue("KEYBOARD_NAME_PHONE", new Double(7.0));
        defineValue("KEYBOARD_DECIMAL", new Double(8.0));
        defineValue("KEYBOARD_ASCII", new Double(9.0));
        defineValue("KEYBOARD_TWITTER", new Double(10.0));

        commitClass();
    }

    @Override
    protected String getModuleName() {
        return "KeyboardManager";
    }

}
