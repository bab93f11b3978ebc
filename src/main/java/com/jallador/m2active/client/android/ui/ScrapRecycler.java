/*
 * Hands each row view that the list moves to its scrap heap back to the table for recycling,
 * except while the table is reloading.
 */
package com.jallador.m2active.client.android.ui;

import android.view.View;
import android.widget.AbsListView;

import com.jallador.m2active.client.android.d.widgets.TableListView;

class ScrapRecycler implements AbsListView.RecyclerListener {
    final TableView owner;

    ScrapRecycler(TableView owner) {
        this.owner = owner;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (!this.owner.reloading) {
            this.owner.recycleRow(view);
        }
    }
}
