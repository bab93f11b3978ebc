package com.jallador.m2active.client.push;

import a.a.a.b.g;

/**
 * Same delivery as DelayedInvoke, used when the handler was already set at queue time.
 */
class DelayedInvokeRetry implements Runnable {
    final PushBridge bridge;
    final g table;

    DelayedInvokeRetry(PushBridge bridge, g table) {
        this.bridge = bridge;
        this.table = table;
    }

    @Override
    public void run() {
        this.bridge.postClosureDelayed(this.bridge.notificationHandler, this.table, 1);
    }
}
