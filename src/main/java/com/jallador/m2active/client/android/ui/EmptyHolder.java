/*
 * An empty class with only a no-argument constructor and no state.
 */
package com.jallador.m2active.client.android.ui;

class EmptyHolder {
    EmptyHolder() {
    }
}
