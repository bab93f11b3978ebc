/*
 * Supplies a tab's content: the view of the tab's widget, or a new blank view on the client
 * activity when the tab was added without a widget.
 */
package com.jallador.m2active.client.android.ui;

import android.view.View;
import android.widget.TabHost;

import com.jallador.m2active.client.android.M2ActiveClient;

class TabContentFactoryImpl implements TabHost.TabContentFactory {
    final TabControllerView owner;
    final ViewWidget item;

    TabContentFactoryImpl(TabControllerView owner, ViewWidget item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public View createTabContent(String tag) {
        if (this.item != null) {
            return this.item.view;
        }
        return new View(M2ActiveClient.initializedClient);
    }
}
