package com.jallador.m2active.client.push;

import a.a.a.b.g;

/**
 * Runs on the main thread and hands a buffered table to the notification handler with a further 1
 * ms delay.
 */
class DelayedInvoke implements Runnable {

    final PushBridge bridge;
    final g table;

    DelayedInvoke(PushBridge bridge, g table) {
        this.bridge = bridge;
        this.table = table;
    }

    public void run() {
        this.bridge.postClosureDelayed(this.bridge.notificationHandler, this.table, 1);
    }

}
