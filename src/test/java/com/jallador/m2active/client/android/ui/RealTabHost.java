package com.jallador.m2active.client.android.ui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Runs Android's own TabHost and TabSpec code in place of Robolectric's fake ShadowTabHost, which
 * keeps tabs in a list of its own and finds the TabWidget only through the Activity. Installed for all tests and runs in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Empty, so every TabSpec method runs Android's real code instead of a shadow's.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
