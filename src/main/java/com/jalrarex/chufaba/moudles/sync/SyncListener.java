/*
 * Callbacks reporting a sync's start, finish with refresh flag, failure or cancellation.
 */
package com.jalrarex.chufaba.moudles.sync;

public interface SyncListener {
    public void onSyncStart();
    public void onSyncFinished(boolean refresh);
    public void onSyncFailed();
    void onSyncCancelled();
}
