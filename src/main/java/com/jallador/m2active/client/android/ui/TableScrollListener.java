package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.client.android.d.widgets.ScrollListener;
import com.jallador.m2active.client.bridge.ScriptModule;

/**
 * Forwards vertical scrolling to the script as scrollPositionChanged.
 */
class TableScrollListener extends ScrollListener {
    final TableView owner;

    TableScrollListener(TableView owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollChanged(int scrollX0, int scrollY0, int scrollX1, int scrollY1) {
        TableView tableView = this.owner;
        Object[] args = new Object[2];
        args[0] = this.owner;
        // The starting Y scroll is scaled to script units before being passed.
        args[1] = ScriptModule.toScaledDouble(scrollY0);
        TableView.invokeScriptFunction(tableView.scrollPositionListener, "scrollPositionChanged", args);
    }
}
