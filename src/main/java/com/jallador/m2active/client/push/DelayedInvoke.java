/*
 * Runnable that, when run, hands postClosureDelayed the bridge's notificationHandler as read at
 * that moment, together with the Lua table it holds.
 */
package com.jallador.m2active.client.push;

import se.krka.kahlua.vm.LuaTable;

class DelayedInvoke implements Runnable {

    final PushBridge bridge;
    final LuaTable table;

    DelayedInvoke(PushBridge bridge, LuaTable table) {
        this.bridge = bridge;
        this.table = table;
    }

    public void run() {
        this.bridge.postClosureDelayed(this.bridge.notificationHandler, this.table, 1);
    }

}
