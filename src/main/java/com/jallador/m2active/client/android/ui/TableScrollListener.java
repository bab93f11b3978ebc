/*
 * Forwards each scroll change of the table to the script's scrollPositionChanged function with the
 * table and the new vertical offset; the horizontal and old offsets are dropped.
 */
package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.client.android.d.widgets.ScrollListener;
import com.jallador.m2active.client.bridge.ScriptModule;

class TableScrollListener extends ScrollListener {
    final TableView owner;

    TableScrollListener(TableView owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        Object[] args = new Object[2];
        args[0] = this.owner;
        // The new top offset is scaled to script units before being passed.
        args[1] = ScriptModule.toScaledDouble(t);
        TableView.invokeScriptFunction(this.owner.scrollPositionListener, "scrollPositionChanged", args);
    }
}
