/*
 * Does the same work as DelayedInvoke; queueCallback posts it when a handler is already set, and
 * it reads notificationHandler only when it runs.
 */
package com.jallador.m2active.client.push;

import se.krka.kahlua.vm.LuaTable;

class DelayedInvokeRetry implements Runnable {
    final PushBridge bridge;
    final LuaTable table;

    DelayedInvokeRetry(PushBridge bridge, LuaTable table) {
        this.bridge = bridge;
        this.table = table;
    }

    @Override
    public void run() {
        this.bridge.postClosureDelayed(this.bridge.notificationHandler, this.table, 1);
    }
}
