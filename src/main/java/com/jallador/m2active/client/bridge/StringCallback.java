/*
 * Declares a callback that receives a single String value through onValue.
 */
package com.jallador.m2active.client.bridge;

public interface StringCallback {
    public void onValue(String v);
}
