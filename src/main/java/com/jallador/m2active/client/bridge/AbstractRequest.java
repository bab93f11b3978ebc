/*
 * Tracks a busy flag and a start time (-1 when unset); reset clears both, then notifies
 * NavigationController.
 */
package com.jallador.m2active.client.bridge;

public abstract class AbstractRequest {
    protected boolean busy = false;
    protected long startTime = -1;
    
    public void reset() {
        this.busy = false;
        this.startTime = -1;
        
        NavigationController.onRequestReset(this);
    }
}
