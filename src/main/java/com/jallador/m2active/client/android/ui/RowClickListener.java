/*
 * Reports a tapped table row to script code. When the table has a didSelectRow callback, the
 * delegate gets just the row and section; otherwise the listener also gets the table as its first
 * argument.
 */
package com.jallador.m2active.client.android.ui;

import android.view.View;

class RowClickListener implements View.OnClickListener {
    final TableView owner;
    final int row;
    final int section;

    RowClickListener(TableView owner, int row, int section) {
        this.owner = owner;
        this.row = row;
        this.section = section;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.didSelectRowCallback != null) {
            Object[] args = new Object[2];
            // Row and section are zero-based here and sent 1-based, so row 0 in section 2 is
            // reported as 1.0, 3.0.
            args[0] = Double.valueOf(((double) this.row) + 1.0d);
            args[1] = Double.valueOf(((double) this.section) + 1.0d);
            TableView.invokeScriptFunction(this.owner.tableViewDelegate, "didSelectRow", args);
            return;
        }
        Object[] args = new Object[3];
        args[0] = this.owner;
        args[1] = Double.valueOf(((double) this.row) + 1.0d);
        args[2] = Double.valueOf(((double) this.section) + 1.0d);
        TableView.invokeScriptFunction(this.owner.tableViewListener, "didSelectRow", args);
    }
}
